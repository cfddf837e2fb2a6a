/*
 * Shows and edits one waypoint row from a map database whose file path and row id come from the
 * launching intent, and hands a result code and position extras back to the caller. onCreate opens
 * the database, copies the row into the form through setWayPoint, and wires buttons for the symbol
 * grid, the camera, viewing the stored photo and choosing the coordinate format. A camera photo
 * goes through onActivityResult, convertImageUriToFile, an optional deleteDuplicateImage, the
 * naming dialog, checkPictureDuplicate and renameImageCaptured, and ends in saveWaypointPicture,
 * which stores its path. The picturePath field is shared by all of these steps, and saveWayPoint
 * writes it back with the other fields when the form is saved from the options menu.
 */
package com.garnevik.backcountrynavigator.waypoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.InputKeyType;
import com.garnevik.backcountrynavigator.utils.LRUBitmapCaching;
import com.garnevik.backcountrynavigator.utils.TipsViewer;
import com.garnevik.backcountrynavigator.view.EditCoordinate;
import com.garnevik.firebase.analytics.FirebaseAnalyticsHelper;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides a view with all relevant information held in a specific waypoint. It is
 * launched with an intent specifying the waypoint ID.
 */
public class WaypointActivity extends Activity {

	/**
	 * Request and result codes that callers can use when they launch this screen; the menu
	 * handlers below report the chosen menu item id as the result code.
	 */
	public static final int REQUEST_WAYPOINT = 2000;
	public static final int RESULT_WAYPOINT_CANCELLED = 2001;
	public static final int RESULT_WAYPOINT_SAVED = 2002;
	public static final int RESULT_WAYPOINT_GOTO = 2003;
	public static final int RESULT_WAYPOINT_CENTER = 2004;
	/**
	 * Feet per meter. Elevation is stored in meters and converted only for display and input when
	 * metric display is off, e.g. 100 m is shown as 328.
	 */
	private static final double FEETFROMMETERS = 3.2808399;

	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
	 */
	private static final int CAMERA_REQUEST = 2020;
	private static final int REQUEST_GALLERY = 2021;

	EditCoordinate mCoord;
	EditText mName;
	EditText mDescription;
	EditText mElevation;
	EditText mNotes;
	TextView mLink;
	ViewGroup mLinkRow;
	ImageButton mSymbolButton;

	WebView mWebView;
	private WaypointSymbolFactory mSymbolFactory;
	/**
	 * Row id read from the PointID column in setWayPoint; saveWayPoint and the symbol button treat
	 * -1, which clear() sets, as "no waypoint loaded".
	 */
	long mWayPointID;
	private Button b_goto;
	private Button b_waypoint_delete;
	private ImageButton b_waypoint_symbol;
	private ImageButton btn_waypoint_camera;
	private ImageButton btn_waypoint_gallery;
	private BCNMapDatabase bdb;
	/**
	 * Row id taken from the "WaypointId" intent extra; -1 when the extra is absent, which makes
	 * onCreate finish at once.
	 */
	private long mWaypointId;
	private ImageButton optionsBtn;
	/**
	 * MediaStore row created before the camera is launched and passed to it as the output target;
	 * it is saved and restored through the instance state so a recreated activity can still
	 * resolve the camera result.
	 */
	private Uri imageUri = null;// location for image file
	/**
	 * Absolute path of the waypoint's current photo. It is set from the stored row, then replaced
	 * by camera, gallery and rename results, and written to the PictureFile column.
	 */
	private String picturePath = null;// location for compressed image file
	/**
	 * File name the captured image is renamed to: a timestamp from getToday until the user
	 * confirms a name in showDialogPhotoName, which then adds ".jpg".
	 */
	private String pictureName = null;
	private String strImageName;
	private NumberFormat degreeFormat;
	private String dbPath;
	private ImageButton mGalleryButton;
	private SharedPreferences sharedPref;
	/**
	 * Index into the coordinate format entries, parsed from the "coord_preference" preference; -1
	 * when that preference is unset, so the dialog preselects nothing and setCoordinateInputType
	 * keeps the editor's current type.
	 */
	private int presentIndex = 0;

	/**
	 * MIME type and charset passed to WebView.loadDataWithBaseURL for the stored long description.
	 */
	final String mimeType = "text/html";
	final String encoding = "utf-8";

	private ImageButton chooseBtn;

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		Log.v("WaypointActivity", "RESUME HERE : " + mWaypointId);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waypoint);

		mName = findViewById(R.id.waypoint_name_edit);
		mDescription = findViewById(R.id.waypoint_description_edit);
		mCoord = findViewById(R.id.waypoint_coord_edit);
		mNotes = findViewById(R.id.waypoint_notes_edit);
		mLink = findViewById(R.id.waypoint_link_view);

		mElevation = findViewById(R.id.waypoint_elevation_edit);

		mLinkRow = findViewById(R.id.waypoint_link_row);
		mWebView = findViewById(R.id.waypoint_webview);
		mSymbolButton = findViewById(R.id.waypoint_symbol_button);
		btn_waypoint_camera = findViewById(R.id.btn_take_photo);
		btn_waypoint_gallery = mGalleryButton = findViewById(R.id.btn_choose_photo);
		mSymbolFactory = new WaypointSymbolFactory(this);
		degreeFormat = NumberFormat.getInstance();
		// Zero fraction digits make elevations display as whole numbers, e.g. 1234.6 formats as
		// 1,235 in an English locale, and the same formatter parses the user's input back.
		degreeFormat.setMaximumFractionDigits(0);

		// The database file path comes from the intent and must name an existing database, because
		// openExisting is used rather than a create call.
		dbPath = getIntent().getStringExtra("DBFileName");

		// check which coordinate is being used currently
		getPresentIndex();
		bdb = BCNMapDatabase.openExisting(dbPath);
		mWaypointId = getIntent().getLongExtra("WaypointId", -1);

		// With no id there is no row to show, so the activity finishes before any listeners are
		// wired.
		if (mWaypointId < 0) {
			Log.w("WayPointActivity", "Waypoint intent was launched w/o id.");
			finish();
			return;
		}

		// The cursor can be closed right after setWayPoint because every value has been copied
		// into the views.
		Cursor c = bdb.getWayPoint(mWaypointId);
		setWayPoint(c);
		c.close();

		optionsBtn = findViewById(R.id.waypoint_show_options);
		// A plain click is turned into a long click so the context menu from contextMenuListener
		// opens on a single tap.
		optionsBtn.setOnCreateContextMenuListener(contextMenuListener);
		optionsBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				optionsBtn.performLongClick();
			}
		});

		b_waypoint_symbol = findViewById(R.id.waypoint_symbol_button);
		b_waypoint_symbol.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The chooser needs both a loaded row id and an open database; it does nothing
				// after clear().
				long wid = getWayPointID();
				if (wid == -1)
					return;
				if (bdb == null)
					return;
				showSymbolChooser(wid, bdb);

			}
		});

		// launch camera to take new picture
		btn_waypoint_camera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent cIntent;
				// An empty MediaStore row is inserted first so the camera has a target URI to
				// write into; the title and display name are a getToday timestamp. If the insert
				// returns null, a toast is shown and the camera does not start.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, getToday());
				values.put(MediaStore.Images.Media.DISPLAY_NAME, getToday());
				values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture from backcountrynavigation app.");
				imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				if (imageUri != null) {
					cIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					cIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

					startActivityForResult(cIntent, CAMERA_REQUEST);
					// Default rename target, kept until the user picks a name in
					// showDialogPhotoName.
					pictureName = getToday();
				} else
					Toast.makeText(WaypointActivity.this, getString(R.string.str_camera_unlaunch), Toast.LENGTH_SHORT).show();
			}

		});
		// Runs after setWayPoint, so this holds the path stored in the database row.
		picturePath = getPicturePath();
		// view the waypoint picture in gallery
		btn_waypoint_gallery.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The path is re-read from the database on each click, so it includes photos saved
				// after the screen loaded; the viewer starts only if that file exists on disk.
				String path = getPicturePathQ(bdb, mWaypointId);

				if (path != null && new File(path).exists()) {

					// using intent to view the waypoint image in image viewer
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(new File(path)), "image/*");
					startActivity(i);

				} else {
					Toast toast = Toast.makeText(WaypointActivity.this, getString(R.string.str_picture_missing), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 10);
					toast.show();
				}
			}

		});

		/**
		 * coordinate input type must be set after using option menu
		 */
		setCoordinateInputType();

		// Opens a single-choice dialog with the current format preselected through presentIndex.
		final Button confirm_coordinate_format = (Button) findViewById(R.id.btn_coordinate_format);
		confirm_coordinate_format.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				final Resources res = getResources();
				AlertDialog.Builder builder_coord = new AlertDialog.Builder(
						WaypointActivity.this);
				builder_coord.setTitle(R.string.dialog_title_coord_preference);
				builder_coord.setSingleChoiceItems(res
						.getStringArray(R.array.entries_coord_preference),
						presentIndex, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// The entries and entryvalues arrays are parallel, so "which"
								// indexes both. The stored value is later parsed as an integer by
								// getPresentIndex, so each value must be an integer string.
								String[] array = getResources()
										.getStringArray(
												R.array.entryvalues_coord_preference);
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putString("coord_preference", array[which]);
								editor.commit();

								// check which coordinate is being selected
								// currently
								getPresentIndex();
								// Re-reading the index and reapplying the input type switches the
								// coordinate editor at once, without restarting the activity.
								setCoordinateInputType();

								dialog.dismiss();

							}
						});
				builder_coord.create().show();
			}
		});
	}


	/**
	 * configure coordinate format according to user selection in the coordinate format dialog
	 *
	 */
	private void setCoordinateInputType() {
		// Maps 0, 1 and 2 to KEY_DD, KEY_DM and KEY_DMS; any other index, including -1, leaves the
		// editor unchanged.
		if (presentIndex == 0) {
			mCoord.setInputType(InputKeyType.KEY_DD);
		} else if (presentIndex == 1) {
			mCoord.setInputType(InputKeyType.KEY_DM);
		} else if (presentIndex == 2) {
			mCoord.setInputType(InputKeyType.KEY_DMS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only successful results are processed; a cancelled camera shows a toast, and a cancelled
		// gallery pick is ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CAMERA_REQUEST) {
				// Resolves the camera's MediaStore row to a file path and also records it in
				// capturePath, which the duplicate and rename queries match against.
				picturePath = convertImageUriToFile(imageUri);// by calling this we have the image ready
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WaypointActivity.this);
				// The "camera_roll" preference defaults to true; only when it is false is the
				// second copy of the capture removed.
				boolean saveInCameraRoll = prefs.getBoolean("camera_roll", true);
				if (!saveInCameraRoll)// save in on other location
				{

					// then we have to delete the image copied in the default location of camera
					// because we create duplicate
					deleteDuplicateImage();

				}
				// Suggests the file name without its extension, e.g. "/storage/pics/photo_12.jpg"
				// becomes "photo_12.jpg" and then "photo_12". The cut is at the first dot, so
				// "a.b.jpg" becomes "a".
				String tempName = picturePath.substring(picturePath.lastIndexOf("/") + 1, picturePath.length());
				tempName = tempName.substring(0, tempName.indexOf("."));

				showDialogPhotoName(tempName);
			} else if (requestCode == REQUEST_GALLERY) {

				if (data != null) {
					Uri selectedImageUri = data.getData();
					// A gallery pick is resolved to a file path through the MediaStore DATA column
					// and saved with isCameraPicture false, so it skips the naming and rename
					// steps.
					picturePath = getRealPathFromURI(selectedImageUri);
					saveWaypointPicture(picturePath, false);

				}
			}

		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (requestCode == CAMERA_REQUEST) {

				Toast.makeText(WaypointActivity.this, getString(R.string.picture_was_not_taken), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Asks for a photo name that contains only letters, digits, underscores or hyphens and is at
	 * most 50 characters long.
	 */
	private void showDialogPhotoName(String tempName) {

		final EditText edImageName = new EditText(WaypointActivity.this);
		edImageName.setText(tempName);
		AlertDialog dialogPhotoName = new AlertDialog.Builder(WaypointActivity.this).setTitle(getString(R.string.str_photo_name)).setView(edImageName).setCancelable(true).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				strImageName = String.valueOf(edImageName.getText());

				Pattern patternSpecialChar = Pattern.compile("[^a-z0-9_-]", Pattern.CASE_INSENSITIVE);
				Matcher matchSpecial = patternSpecialChar.matcher(strImageName);

				// Length is tested first, so a name that is too long and also has bad characters
				// gets the "too long" message. Rename reopens this dialog with the rejected text.
				if (matchSpecial.find() || strImageName.length() > 50) {
					if (strImageName.length() > 50) {

						String sTitle = getString(R.string.str_photo_name_too_long);
						String sMsg = getString(R.string.str_photo_name_not_exceed);

						AlertDialog dTitle = new AlertDialog.Builder(WaypointActivity.this).setTitle(sTitle).setMessage(sMsg)
								.setCancelable(false).setPositiveButton(getString(R.string.str_rename), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface thisDialog, int which) {
										showDialogPhotoName(strImageName);
									}
								})
								.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface thisDialog, int which) {
										thisDialog.dismiss();
									}
								}).create();
						dTitle.show();
					} else {
						String sTitle = getString(R.string.str_invalid_photo_name);
						String sMsg = getString(R.string.str_invalid_photo_name_msg);
						AlertDialog dTitle = new AlertDialog.Builder(WaypointActivity.this).setCancelable(false).setTitle(sTitle).setMessage(sMsg)
								.setPositiveButton(getString(R.string.str_rename), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface thisDialog, int which) {
										showDialogPhotoName(strImageName);
									}
								})
								.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface thisDialog, int which) {
										thisDialog.dismiss();
									}
								}).create();
						dTitle.show();

					}
				} else {
					// An accepted name such as "camp_2" becomes "camp_2.jpg" before the duplicate
					// check and rename.
					if (!strImageName.endsWith(".jpg"))
						strImageName = strImageName + ".jpg";
					pictureName = strImageName;
					checkPictureDuplicate(strImageName);
				}
			}
		}).create();
		dialogPhotoName.show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first press of Back opens the options menu instead of leaving, so the user picks
		// save, cancel or another action; key repeats fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			optionsBtn.performLongClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
										ContextMenu.ContextMenuInfo menuInfo) {

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.waypointactioncontextmenu, menu);
			return;
		}
	};

	/**
	 * Handles menu items only when the superclass did not. Each action returns the selected menu
	 * item id as the result code. Save, Center and Goto store the form first; Center adds
	 * Longitude and Latitude; Goto also adds a Destination label built by getLabel.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (!super.onMenuItemSelected(featureId, item)) {
			final int itemId = item.getItemId();
			if (item.getItemId() == R.id.itemListCtxCancel) {
				Intent intent = new Intent();
				setResult(itemId, intent);
				finish();
				return true;
			}
			if (item.getItemId() == R.id.itemListCtxSave) {

				saveWayPoint(bdb, picturePath);
				Intent intent = new Intent();
				setResult(itemId, intent);
				finish();
				return true;
			}
			if (item.getItemId() == R.id.itemListCtxCenter) {
				saveWayPoint(bdb, picturePath);
				String title = getLabel();
				Position p = getPosition();
				Intent intent = new Intent();
				intent.putExtra("Longitude", p.lon);
				intent.putExtra("Latitude", p.lat);

				setResult(itemId, intent);
				finish();
				return true;
			}
			if (item.getItemId() == R.id.itemListCtxGoto) {
				saveWayPoint(bdb, picturePath);
				String title = getLabel();
				Position p = getPosition();
				Intent intent = new Intent();
				intent.putExtra("Longitude", p.lon);
				intent.putExtra("Latitude", p.lat);
				intent.putExtra("Destination", title);
				setResult(itemId, intent);
				finish();
				return true;
			}
			// Deletion waits for confirmation; only the OK button deletes the row and closes the
			// screen.
			if (item.getItemId() == R.id.itemListCtxDelete) {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.sculpt)
						.setMessage(R.string.d_deletewaypoint_explanation)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										long id = getWayPointID();
										bdb.deleteWayPoint(id);
										Intent intent = new Intent();
										setResult(itemId, intent);
										finish();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.dismiss();
									}
								}).create();
				dialog.show();
				return true;
			}
			// Items not matched above are still reported as handled.
			return true;
		}
		return false;
	}

	/**
	 * Reads the DATA column of the given MediaStore URI and returns the absolute path of its first
	 * row, or null when the query has no rows.
	 */
	private String convertImageUriToFile(Uri imageUri) {
		Cursor cursor = null;

		try {

			String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION };
			cursor = managedQuery(imageUri, proj, // Which columns to return
					null, // WHERE clause; which rows to return (all rows)
					null, // WHERE clause selection arguments (none)
					null); // Order-by clause (ascending by name)

			int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {

				String mImagePath = cursor.getString(file_ColumnIndex);

				File fileNew = new File(mImagePath);
				mImagePath = fileNew.getAbsolutePath();
				// Recorded so that deleteDuplicateImage and renameImageCaptured can tell which
				// MediaStore row belongs to this capture.
				capturePath = mImagePath;
				return mImagePath;
			}
			return null;
		} finally {

			if (cursor != null) {
				cursor.isClosed();
			}
		}
	}

	/**
	 * Never assigned in this class, so the "_id>?" queries below cover every image row, newest
	 * first.
	 */
	int captureLastId = 0;
	String capturePath = null;// used to rename the image captured in sdcard
	/**
	 * Id of the newest image row, recorded by deleteDuplicateImage.
	 */
	int captureSaveId = 0;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the camera target so a result that arrives after the activity was recreated can
		// still be resolved.
		imageUri = Uri.parse(savedInstanceState.getString("imageuri"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("imageuri", String.valueOf(imageUri));
		super.onSaveInstanceState(outState);
	}

	/**
	 * Looks at the two newest image rows and needs at least two. The first row's id and path
	 * become captureSaveId and picturePath. If the second row's path equals capturePath, that row
	 * is deleted from MediaStore. Example: ids 51 (path A) and 50 (capturePath) delete row 50 and
	 * leave picturePath as A.
	 */
	private void deleteDuplicateImage() {
		String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA, // fully qualified file path name
				MediaStore.Images.ImageColumns.DATE_TAKEN, // date the image was taken
				MediaStore.Images.ImageColumns.SIZE, // the file size in bytes
				MediaStore.Images.ImageColumns._ID };
		String selection = "_id>?";

		String[] selectionArgs = new String[] { Integer.toString(captureLastId) };
		String sortOrder = "_id DESC";
		String path = "";

		Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		if (cursor.getCount() > 1) {

			int count = 0;

			while (cursor.moveToNext()) {
				int imgId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				count++;

				if (path.contentEquals(capturePath) && count == 2) {
					getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[] { Long.toString(imgId) });
					return;

				} else if (count == 1) {

					captureSaveId = imgId;
					picturePath = path;
				} else
					return;

			}
		}

	}

	/**
	 * Also caches the default preferences in sharedPref, which the format dialog writes through. A
	 * stored "2" gives index 2; an unset or empty value gives -1.
	 */
	private void getPresentIndex() {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String coord_format = sharedPref.getString("coord_preference", null);
		if (coord_format != null && coord_format.length() > 0) {
			presentIndex = Integer.parseInt(coord_format);
		} else
			presentIndex = -1;
	}

	/**
	 * Renames the newest image, and the second newest only if its path equals capturePath, to the
	 * same directory plus pictureName, e.g. "/a/b/x.jpg" becomes "/a/b/camp.jpg". The DATA column
	 * is updated to match. Returns the last renamed path, or null if nothing matched, and stores
	 * it in capturePath.
	 */
	private String renameImageCaptured(Uri imageUri2) {

		Cursor cursor = null;
		int count = 0;
		File fileNew = null;
		String newPath = null;
		String path = null;
		String renamedPath = null;

		try {
			// renames the newest captured image to the chosen picture name
			String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns._ID };
			String selection = "_id>?";

			String[] selectionArgs = new String[] { Integer.toString(captureLastId) };

			String sortOrder = "_id DESC";
			cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
			int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int id_column = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
			if (cursor.getCount() > 0) {
				count = 0;

				while (cursor.moveToNext()) {

					path = cursor.getString(file_ColumnIndex);
					long id = cursor.getLong(id_column);
					count++;
					// Only the two newest rows are considered.
					if (count > 2)
						break;

					File file = new File(path);
					path = file.getAbsolutePath();
					if (count == 1 || path.contentEquals(capturePath)) {

						newPath = path.substring(0, path.lastIndexOf("/") + 1);

						newPath += pictureName;

						fileNew = new File(newPath);

						file.renameTo(fileNew);

						ContentValues contentValues = new ContentValues();

						contentValues.put(MediaStore.Images.Media.DATA, fileNew.getAbsolutePath());

						getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues, MediaStore.Images.Media._ID + "=?", new String[] { Long.toString(id) });

						renamedPath = fileNew.getAbsolutePath();
					}
				}

			}
		} finally {

			if (cursor != null) {
				cursor.isClosed();
			}
		}
		capturePath = renamedPath;
		return renamedPath;
	}

	/**
	 * Reduces the path to its file name and finds MediaStore rows whose DATA contains it. Because
	 * LIKE with "%name%" also matches names such as "mycamp.jpg", a row is deleted, along with its
	 * file, only when its file exists and its name is exactly equal.
	 */
	private void getOtherImageToDelete(String path) {

		String dataPath = null;
		String selection;

		path = path.substring(path.lastIndexOf("/") + 1, path.length());
		String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns._ID };

		String[] selectionArgs = new String[] { "%" + path + "%" };
		String sortOrder = "_id DESC";
		selection = "_data LIKE ?";
		Cursor ca = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);

		if (ca.getCount() > 0) {

			while (ca.moveToNext()) {

				int column_index = ca.getColumnIndex(MediaStore.Images.Media.DATA);
				int id_column = ca.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				dataPath = ca.getString(column_index);
				long id2 = ca.getLong(id_column);

				File file = new File(dataPath);
				String fName = file.getName();

				if (file.exists() && fName.equals(path)) {

					getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[] { Long.toString(id2) });

					file.delete();

				}

			}
		}

	}

	/**
	 * The previously stored path is read before the new one overwrites it. The new path is saved
	 * at once, and the dialog only decides whether the old, different file is deleted along with
	 * its MediaStore entries. A null path shows an error toast instead.
	 */
	private void saveWaypointPicture(String picturePath, boolean isCameraPicture) {

		String oldPath = getPicturePathQ(bdb, mWaypointId);
		if (picturePath != null) {
			if (savePictureOnly(bdb, picturePath, mWaypointId)) {
				btn_waypoint_gallery.setVisibility(View.VISIBLE);
				if (oldPath != null) {

					if (!oldPath.equals(picturePath)) {
						String sTitle = getString(R.string.str_overwrite);
						String sMsg = getString(R.string.str_overwrite_msg);
						AlertDialog dTitle = new AlertDialog.Builder(WaypointActivity.this).setTitle(sTitle).setMessage(sMsg)
								.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface thisDialog, int which) {

										File file = new File(oldPath);
										if (file.exists()) {
											if (!oldPath.equals(picturePath)) {
												file.delete();
												deleteInMedia(oldPath);
												getOtherImageToDelete(oldPath);

												String oldPath2 = oldPath.substring(0, oldPath.lastIndexOf("/"));
												String oldPath3 = oldPath.substring(0, oldPath.lastIndexOf("/"));

												if (isCameraPicture && !oldPath2.equals(oldPath3)) {

													File currentCameraFile = new File(picturePath);
													String currentName = currentCameraFile.getName();
													File renameNewFile = new File(oldPath2 + currentName);

													currentCameraFile.renameTo(renameNewFile);

												}

											}
										}

									}
								})
								.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface thisDialog, int which) {
										thisDialog.dismiss();
									}
								}).create();
						dTitle.show();

					}
				}
			}
		} else {
			Toast.makeText(WaypointActivity.this, getString(R.string.str_wrong), Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Removes MediaStore rows whose DATA equals the exact path; returns true when at least one row
	 * was deleted.
	 */
	private boolean deleteInMedia(String pathToRemove) {
		ContentResolver cr = getContentResolver();
		int rows = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[] { pathToRemove });

		return rows > 0;

	}

	/**
	 * Asks any app that offers openable images to return one; the result arrives in
	 * onActivityResult under REQUEST_GALLERY.
	 */
	private void launchGallery() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * Expects the URI to resolve to at least one row with a DATA column.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * The target is the current picture's directory plus pictureName. If no file exists there, the
	 * newest capture is renamed to it. If a different file already holds the name, that file and
	 * its media entries are deleted first, and the rename happens only when that delete succeeds.
	 * The current picturePath is saved in every case.
	 */
	private void checkPictureDuplicate(String strImageName2) {

		File fileNew = new File(this.picturePath.substring(0, this.picturePath.lastIndexOf("/") + 1) + pictureName);

		if (!fileNew.exists()) {
			picturePath = renameImageCaptured(imageUri);
			saveWaypointPicture(picturePath, true);
		} else {
			pictureName = fileNew.getName();

			if (!pictureName.equals(new File(picturePath).getName())) {

				String path2Del = fileNew.getAbsolutePath();
				if (fileNew.delete()) {
					deleteInMedia(path2Del);
					getOtherImageToDelete(path2Del);
					Toast.makeText(WaypointActivity.this, getString(R.string.str_exist_overwrite), Toast.LENGTH_LONG).show();
					picturePath = renameImageCaptured(imageUri);
				}
			}
			saveWaypointPicture(picturePath, true);
		}
	}

	/**
	 * Builds "Y-M-D-hhmmss.jpg" from the 12-hour HOUR field (0 to 11), a 1-based month, and an
	 * unpadded month and day. For example, 3:07:05 PM on the 9th of the 4th month gives
	 * "Y-4-9-030705.jpg".
	 */
	private String getToday() {
		Calendar mCal = Calendar.getInstance();
		String h = "", m = "", s = "";
		if (mCal.get(Calendar.HOUR) > 9)
			h = String.valueOf(mCal.get(Calendar.HOUR));
		else
			h = "0" + mCal.get(Calendar.HOUR);

		if (mCal.get(Calendar.MINUTE) > 9)
			m = String.valueOf(mCal.get(Calendar.MINUTE));
		else
			m = "0" + mCal.get(Calendar.MINUTE);

		if (mCal.get(Calendar.SECOND) > 9)
			s = String.valueOf(mCal.get(Calendar.SECOND));
		else
			s = "0" + mCal.get(Calendar.SECOND);

		return String.valueOf(mCal.get(Calendar.YEAR) + "-" + (mCal.get(Calendar.MONTH) + 1) + "-" + mCal.get(Calendar.DAY_OF_MONTH) + "-" + h + m + s + ".jpg");
	}

	/**
	 * Saves the contents of the view back into the database
	 * 
	 * @param db
	 *            the database we are using
	 */
	public void saveWayPoint(BCNMapDatabase db, String lastPicturePath) {
		// Skipped when there is no database or after clear(). A non-null lastPicturePath replaces
		// picturePath, and null keeps the current one.
		if (db == null)
			return;
		if (mWayPointID == -1)
			return;
		String whereClause = "PointID= ?";
		String[] whereArgs = { String.valueOf(mWayPointID) };
		if (lastPicturePath != null)
			picturePath = lastPicturePath;

		ContentValues values = new ContentValues();
		values.put("Name", mName.getText().toString());
		values.put("Description", mDescription.getText().toString());
		values.put("Comment", mNotes.getText().toString());

		values.put("PictureFile", picturePath);
		try {
			// The field holds display units, so in non-metric mode 1000 ft is stored as about
			// 304.8 m. NumberFormat.parse reads a leading number, so "12m" gives 12; text with no
			// leading number leaves the Elevation column unchanged because the value is left out.
			double e = degreeFormat.parse(mElevation.getText().toString()).doubleValue();
			e = BCNSettings.MetricDisplay.get() ? e : e / FEETFROMMETERS;
			values.put("Elevation", e);
		} catch (ParseException nfe) {
		}

		// Coordinates are read from the editor in whatever format is active and always stored as
		// decimal longitude and latitude.
		Position p = mCoord.getPosition();
		values.put("Longitude", p.lon);
		values.put("Latitude", p.lat);

		try {
			db.getDb().update("WayPoints", values, whereClause,
					whereArgs);
			// The tip is marked done only when the update did not throw; write errors are only
			// logged.
			TipsViewer.getInstance(this, FirebaseAnalyticsHelper.getInstance(this)).accomplish("savewaypoint");
		} catch (Exception ex) {
			Log.e("WayPointView", "Writing waypoint to database", ex);
		}

	}

	/**
	 * Sets picturePath as a side effect, even to null. Returns true whenever a path and a valid id
	 * are given, even if the update matched no row.
	 */
	public boolean savePictureOnly(BCNMapDatabase db, String lastPicturePath, long wayId) {

		picturePath = lastPicturePath;
		if (picturePath != null) {
			if (wayId == -1)
				return false;
			String whereClause = "PointID= ?";
			String[] whereArgs = { String.valueOf(wayId) };

			ContentValues values = new ContentValues();

			values.put("PictureFile", picturePath);

			int result = db.getDb().update("WayPoints", values, whereClause, whereArgs);
			if (result > 0) {

			}
			return true;
		} else
			return false;
	}

	/**
	 * Initializes the layout from the data in the cursor
	 *
	 * @param cursor
	 *            database cursor to fetch values from
	 */
	public void setWayPoint(Cursor cursor) {
		// Assumes the cursor holds the waypoint row; every field is read by column name.
		cursor.moveToFirst();
		mName.setText(cursor.getString(cursor.getColumnIndex("Name")));
		mDescription.setText(cursor.getString(cursor.getColumnIndex("Description")));

		picturePath = cursor.getString(cursor.getColumnIndex("PictureFile"));

		// The gallery button is shown only when the stored file still exists; a stored path with
		// no file gives a toast instead.
		if (picturePath != null) {
			File temp = new File(picturePath);
			if (temp.exists())
				mGalleryButton.setVisibility(View.VISIBLE);
			else {
				Toast toast = Toast.makeText(WaypointActivity.this, getString(R.string.str_picture_missing), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 15);
				toast.show();
			}
		}

		// Elevation is stored in meters and shown in feet when metric display is off, e.g. 100 m
		// times 3.2808399 is 328.08, shown as 328.
		if (BCNSettings.MetricDisplay.get()) {
			mElevation.setText(degreeFormat.format(cursor.getDouble(cursor.getColumnIndex("Elevation"))));
		} else {
			double d = cursor.getDouble(cursor.getColumnIndex("Elevation")) * FEETFROMMETERS;
			mElevation.setText(degreeFormat.format(d));
		}
		mNotes.setText(cursor.getString(cursor.getColumnIndex("Comment")));
		double lon = cursor.getDouble(cursor.getColumnIndex("Longitude"));
		double lat = cursor.getDouble(cursor.getColumnIndex("Latitude"));
		mCoord.setPosition(new Position(lon, lat));

		String symbol = cursor.getString(cursor.getColumnIndex("SymbolName"));
		// The stored symbol name is mapped to an icon through the factory, and the bitmap comes
		// from the shared cache; unknown names keep the button's default image.
		if (symbol != null) {
			String icon = mSymbolFactory.getSymbol(symbol);
			if (icon != null)
				mSymbolButton.setImageBitmap(LRUBitmapCaching.getINSTANCE(
						getApplicationContext()).getSymbolNoneScale(icon));
		}

		String url = cursor.getString(cursor.getColumnIndex("LinkUrl"));
		String link = cursor.getString(cursor.getColumnIndex("LinkName"));
		// The link row is filled only when both URL and name are present, and it is made clickable
		// through LinkMovementMethod.
		if (url != null && link != null) {
			mLink.setText(Html.fromHtml("<a href=\"" + url + "\">" + link
					+ "</a>"));
			mLink.setMovementMethod(LinkMovementMethod.getInstance());
			mLink.setVisibility(View.VISIBLE);
		}

		// The long description is rendered as HTML with JavaScript off and no base URL, and the
		// view is hidden when the text is empty.
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.clearView();

		String html = cursor.getString(cursor.getColumnIndex("LongDescription"));
		if (html != null && html.length() > 0) {

			mWebView.loadDataWithBaseURL(null, html, mimeType, encoding, null);
			mWebView.setVisibility(View.VISIBLE);
		} else
			mWebView.setVisibility(View.GONE);

		// The row id is assigned only after all the views are filled.
		mWayPointID = cursor.getLong(cursor.getColumnIndex("PointID"));

	}

	public long getWayPointID() {
		return mWayPointID;
	}

	/**
	 * Clears the view returning it to a start state
	 */
	public void clear() {
		// Dropping both the database and the id makes saveWayPoint and the symbol button return
		// early.
		bdb = null;
		mWayPointID = -1;

	}

	/**
	 * Returns the label of this way point
	 */
	public String getLabel() {
		// Label such as "Camp: by lake", sent as the Destination extra for Goto.
		return mName.getText().toString() + ": "
				+ mDescription.getText().toString();
	}

	/**
	 * Returns the position of this way point
	 */
	public Position getPosition() {
		return mCoord.getPosition();
	}

	/**
	 * Displays the symbol dialog
	 */
	public void showSymbolChooser(final long wid, final BCNMapDatabase db) {
		// Shows the symbols in a grid inside a dialog. A tap writes the symbol name to the row at
		// once and remembers it as "LastIcon"; Cancel changes nothing.
		WaypointSymbolAdapter adapter = new WaypointSymbolAdapter(
				mSymbolFactory, this);
		GridView g = (GridView) View.inflate(this, R.layout.grid_1, null);
		g.setAdapter(adapter);
		final AlertDialog dlg = new AlertDialog.Builder(this)
				.setView(g)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						}).create();

		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The symbol name travels in each cell's view tag, and the adapter's item id is
				// used directly as a drawable resource for the button.
				String name = (String) v.getTag();
				db.setWayPointSymbol(wid, name);

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WaypointActivity.this).edit();
				editor.putString("LastIcon", name);
				editor.commit();
				mSymbolButton.setImageResource((int) id);

				dlg.dismiss();

			}
		});
		dlg.show();
	}

	public String getPicturePath() {
		return picturePath;
	}

	/**
	 * Reads the stored path from the database instead of the picturePath field, so it reflects
	 * only saved changes.
	 */
	public String getPicturePathQ(BCNMapDatabase db, long wid) {
		return db.queryPicturePath(wid);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
