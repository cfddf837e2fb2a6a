/*
 * Shows and edits one waypoint row from a trip database, taking its waypoint id, database name,
 * dual-pane flag and new-waypoint flag from the arguments bundle. onCreate reads the id,
 * onCreateView opens the database and binds the views, and setContent fills the fields through
 * setWayPoint while keeping snapshots of the loaded values that doHaveChanges compares against.
 * The save, delete, center, goto, cancel and copy actions come from both an action-mode callback
 * and the options menu. In single-pane mode they set an activity result and finish; in dual-pane
 * mode they blank the pane with setContent(-1) and tell the listener. The same waypoint id also
 * keys an attached photo (camera or gallery, with a rename step through the media store) and audio
 * recordings kept in the database's media table.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.InputKeyType;
import com.garnevik.backcountrynavigator.utils.HelpActivityLauncher;
import com.garnevik.backcountrynavigator.utils.LRUBitmapCaching;
import com.garnevik.backcountrynavigator.utils.TipsViewer;
import com.garnevik.backcountrynavigator.view.EditCoordinate;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolAdapter;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolFactory;
import com.garnevik.firebase.analytics.FirebaseAnalyticsHelper;
import com.garnevik.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WaypointDetailFragment extends Fragment {

	/**
	 * Result code for leaving without a save. The home action uses it for a new waypoint with no
	 * edits, delete uses it for a new waypoint, and the no-change cancel path uses it for any
	 * waypoint.
	 */
	public static final int BACKTO_HOME_SCREEN = 100001;
	TextView mLink;
	ViewGroup mLinkRow;
	/**
	 * The editable fields. doHaveChanges compares their text against the temp snapshots taken in
	 * setWayPoint, and saveWayPoint writes them back to the row.
	 */
	EditText mName, mNotes, mElevation, mDescription;
	EditCoordinate mCoord;
	WebView mWebView;
	ImageButton mSymbolButton;
	private ImageButton mShowOption;
	private WaypointSymbolFactory mSymbolFactory;
	private LRUBitmapCaching lruBitmapCaching;
	private Context mContext;
	private static final String LOG_TAG = WaypointDetailFragment.class
			.getSimpleName();
	/**
	 * Media type keys passed with the waypoint id to the database media calls (getWaypointMedia,
	 * saveWaypointMedia, deleteMedia).
	 */
	private static final int PHOTO_TYPE = 0, AUDIO_TYPE = 1;
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on REQUEST_GALLERY and
	 * REQUEST_TAKE_PHOTO.
	 */
	private static final int REQUEST_TAKE_PHOTO = 10000, CAMERA_REQUEST = 2020,
			REQUEST_GALLERY = 2021;
	/**
	 * Codes passed to requestPermissions and matched again in onRequestPermissionsResult to resume
	 * the camera or the recording.
	 */
	private static final int REQUEST_PERMISSION_CAMERA = 4;
	private static final int REQUEST_PERMISSION_MICROPHONE = 5;

	View rootView;

	private ImageView imageThumbnail;
	/**
	 * File path of the picture attached to this waypoint, written to PictureFile on save.
	 * setWayPoint, createImageFile (before the camera starts), a gallery pick and
	 * renameImageCaptured all set it.
	 */
	private String mCurrentPhotoPath;
	/**
	 * Path held before a camera launch, restored when the camera returns RESULT_CANCELED so the
	 * old picture stays attached.
	 */
	private String mPathBeforeCamera;
	/**
	 * MIME type and charset used when the stored LongDescription HTML is loaded into the WebView.
	 */
	private final String mimeType = "text/html";
	private final String encoding = "utf-8";
	/**
	 * Id of the loaded row; -1 means none. saveWayPoint writes nothing while it is negative, and
	 * the symbol button ignores taps at -1.
	 */
	private long dWayPointID = -1;

	private SharedPreferences sharedPref;

	/**
	 * Set by delete and by a confirmed discard so that onDestroyActionMode does not write the
	 * fields back; reset each time action mode starts.
	 */
	boolean isCancelled = false;
	/**
	 * Action-mode version of the waypoint menu. Each item either finishes the mode itself or
	 * leaves it open (copy). Ending the mode by any route runs onDestroyActionMode, which saves
	 * unless isCancelled is set.
	 */
	private ActionMode.Callback mActionModeCallbackDetail = new ActionMode.Callback() {

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Leaving action mode, including the close control, counts as a save unless delete or
			// discard set isCancelled first.
			if (!isCancelled) {
				saveWayPoint(bdb, mCurrentPhotoPath);
			}
			if (!isDualPane()) {
				getActivity().finish();
			} else {
				// In dual-pane mode, loads id -1; when that cursor has no rows, setWayPoint blanks
				// the text fields.
				setContent(-1);
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getActivity().getMenuInflater().inflate(R.menu.waypointactioncontextmenu, menu);
			// Cleared here so a discard from an earlier action mode cannot suppress saving in this
			// one.
			isCancelled = false;
			return true;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			// Saves, reports the save to the caller in single-pane mode, then finishes the mode;
			// onDestroyActionMode then finishes the activity or clears the pane.
			if (item.getItemId() == R.id.itemListCtxSave) {
				saveWayPoint(bdb, mCurrentPhotoPath);
				if (!isDualPane()) {
					Intent data = new Intent();
					getActivity().setResult(R.id.itemListCtxSave, data);
				}
				mode.finish();
				return true;
			} else if (item.getItemId() == R.id.itemListCtxDelete) {
				new AlertDialog.Builder(mContext)
						.setIcon(R.drawable.sculpt)
						.setMessage(R.string.d_deletewaypoint_explanation)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Deletes the row and sets isCancelled so
										// onDestroyActionMode does not write the edited fields
										// back under the deleted id.
										long wayPointID = getWayPointID();
										bdb.deleteWayPoint(wayPointID);
										isCancelled = true;
										if (!isDualPane()) {
											Intent data = new Intent();
											getActivity().setResult(R.id.itemListCtxDelete, data);
										} else {
											dWayPointID = -1;
											setContent(dWayPointID);
											noWaypointMessage();
										}
										mode.finish();
									}
								}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
				return true;
			} else if (item.getItemId() == R.id.itemListCtxCenter) {
				saveWayPoint(bdb, mCurrentPhotoPath);
				if (!isDualPane()) {
					Intent data = new Intent();
					data.putExtra("wpid", dWayPointID);
					getActivity().setResult(R.id.itemListCtxCenter, data);
				} else {
					Position position = getPosition(dWayPointID);
					Intent data = new Intent();
					data.putExtra("Longitude", position.lon);
					data.putExtra("Latitude", position.lat);
					getActivity().setResult(R.id.itemListCtxCenter, data);
					getActivity().finish();
				}
				mode.finish();
				return true;
			} else if (item.getItemId() == R.id.itemListCtxGoto) {
				// Same as center, but dual-pane mode also passes the stored name as "Destination".
				saveWayPoint(bdb, mCurrentPhotoPath);
				if (!isDualPane()) {
					Intent data = new Intent();
					data.putExtra("wpid", dWayPointID);
					getActivity().setResult(R.id.itemListCtxGoto, data);
				} else {
					Position position = getPosition(dWayPointID);
					Intent data = new Intent();
					data.putExtra("Longitude", position.lon);
					data.putExtra("Latitude", position.lat);
					data.putExtra("Destination", getWaypointName(dWayPointID));
					getActivity().setResult(R.id.itemListCtxGoto, data);
					getActivity().finish();
				}
				mode.finish();
				return true;
			} else if (item.getItemId() == R.id.itemListCtxCancel) {
				// Yes discards: isCancelled stops the save on destroy. No saves, and in
				// single-pane mode reports the save result before finishing the mode.
				AlertDialog.Builder alertDiscard = new AlertDialog.Builder(getActivity());
				alertDiscard.setMessage(getString(R.string.discard_changes))
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isCancelled = true;
								dialog.dismiss();
								mode.finish();
							}
						});
				alertDiscard.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveWayPoint(bdb, mCurrentPhotoPath);
						isCancelled = false;
						if (!isDualPane()) {
							Intent data = new Intent();
							getActivity().setResult(R.id.itemListCtxSave, data);
						}
						mode.finish();
					}
				});
				alertDiscard.create().show();
				return true;
			} else if (item.getItemId() == R.id.itemListCtxCopy) {
				Cursor wayPoint = bdb.getWayPoint(dWayPointID);
				// On a freshly returned cursor, moveToNext lands on the first row and returns
				// false when the query found nothing.
				if (wayPoint != null && wayPoint.moveToNext()) {
					String wpName = wayPoint.getString(wayPoint.getColumnIndexOrThrow("Name"));
					String wpDescription = wayPoint.getString(wayPoint.getColumnIndexOrThrow("Description"));
					String wpComment = wayPoint.getString(wayPoint.getColumnIndexOrThrow("Comment"));
					String wpLinkName = wayPoint.getString(wayPoint.getColumnIndexOrThrow("LinkName"));
					String wpLinkURL = wayPoint.getString(wayPoint.getColumnIndexOrThrow("LinkUrl"));
					String wpHasGeoCache = wayPoint.getString(wayPoint.getColumnIndexOrThrow("HasGeocache"));
					String wpType = wayPoint.getString(wayPoint.getColumnIndexOrThrow("WayPointType"));
					String wpSymbol = wayPoint.getString(wayPoint.getColumnIndexOrThrow("SymbolName"));
					String wpPicture = wayPoint.getString(wayPoint.getColumnIndexOrThrow("PictureFile"));
					String wpLongDescription = wayPoint.getString(wayPoint.getColumnIndexOrThrow("LongDescription"));
					String wpDescriptionFormat = wayPoint.getString(wayPoint.getColumnIndexOrThrow("DescriptionFormat"));
					String wpEncodedHint = wayPoint.getString(wayPoint.getColumnIndexOrThrow("EncodedHint"));
					double wpLongitude = wayPoint.getDouble(wayPoint.getColumnIndexOrThrow("Longitude"));
					double wpLatitude = wayPoint.getDouble(wayPoint.getColumnIndexOrThrow("Latitude"));
					double wpElevation = wayPoint.getDouble(wayPoint.getColumnIndexOrThrow("Elevation"));

					ContentValues cv = new ContentValues();
					cv.put("Name", wpName);
					if (wpDescription != null) {
						cv.put("Description", wpDescription);
					}
					if (wpComment != null) {
						cv.put("Comment", wpComment);
					}
					cv.put("Longitude", wpLongitude);
					cv.put("Latitude", wpLatitude);
					cv.put("Elevation", wpElevation);
					if (wpSymbol != null) {
						cv.put("SymbolName", wpSymbol);
					} else {
						cv.put("SymbolName", BCNSettings.DefaultSymbol.get());
					}
					if (wpLinkName != null) {
						cv.put("LinkName", wpLinkName);
					}
					if (wpLinkURL != null) {
						cv.put("LinkUrl", wpLinkURL);
					}
					if (wpHasGeoCache != null) {
						// HasGeocache is read as text. "1" becomes true and any other integer
						// false; non-numeric text makes parseInt throw NumberFormatException.
						cv.put("HasGeocache", Integer.parseInt(wpHasGeoCache) == 1);
					}
					if (wpType != null) {
						cv.put("WayPointType", wpType);
					}
					if (wpPicture != null) {
						cv.put("PictureFile", wpPicture);
					}
					if (wpLongDescription != null) {
						cv.put("LongDescription", wpLongDescription);
					}
					if (wpDescriptionFormat != null) {
						cv.put("DescriptionFormat", wpDescriptionFormat);
					}
					if (wpEncodedHint != null) {
						cv.put("EncodedHint", wpEncodedHint);
					}
					loadTrip(cv);
				}
				if (wayPoint != null) {
					wayPoint.close();
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}
	};

	/**
	 * These accessors read the arguments bundle directly, so the fragment must be created with one
	 * containing waypointId, dbname, isdualpane and isnewwaypoint.
	 */
	public long getArgumentWaypointId() {
		return getArguments().getLong("waypointId");
	}
	public String getDbName() {
		return getArguments().getString("dbname");
	}
	public  boolean isDualPane() {
		return getArguments().getBoolean("isdualpane");
	}

	public  boolean isNewWayPoint() {
		return getArguments().getBoolean("isnewwaypoint");
	}

	private WaypointDetailFragmentListener mListener;


	/**
	 * Host callback. Save and the home action call clearIdListener(-1), and dual-pane delete also
	 * calls refreshView(true).
	 */
	public void setListener(WaypointDetailFragmentListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Returns the typed name only when it differs from the name loaded from the row, and null when
	 * it is unchanged. For example, loaded "Camp" and typed "Camp" gives null; typed "Camp 2"
	 * gives "Camp 2".
	 */
	public String getWaypointName() {
		String strName = String.valueOf(mName.getText());
		if (mName != null) {
			if (!strName.equals(tempWPName))
				return strName;
			else
				return null;
		}
		return null;

	}

	/**
	 * Same rule as getWaypointName, applied to the description and its snapshot.
	 */
	public String getDescription() {
		String strDesc = String.valueOf(mDescription.getText());
		if (mDescription != null) {
			if (!strDesc.equals(tempWPDescription))
				return strDesc;
			else
				return null;
		}
		return null;

	}

	/**
	 * Builds the view, opens the trip database, binds every widget and listener, and loads the
	 * waypoint. It returns null without a container, so none of the fields exist in that case.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		if (container == null)
			return null;
		rootView = inflater.inflate(R.layout.waypoint, container, false);
		// The database is opened only here, so setContent, saveWayPoint and getPosition do nothing
		// until the view has been created.
		bdb = BCNMapDatabase.openTrip(this.getDbName());

		lruBitmapCaching = LRUBitmapCaching.getINSTANCE(mContext);

		mShowOption = (ImageButton) rootView
				.findViewById(R.id.waypoint_show_options);
		mName = (EditText) rootView.findViewById(R.id.waypoint_name_edit);
		mDescription = (EditText) rootView
				.findViewById(R.id.waypoint_description_edit);
		mCoord = (EditCoordinate) rootView
				.findViewById(R.id.waypoint_coord_edit);
        mNotes = (EditText) rootView.findViewById(R.id.waypoint_notes_edit);
        mLink = (TextView) rootView.findViewById(R.id.waypoint_link_view);
        mElevation = (EditText) rootView
                .findViewById(R.id.waypoint_elevation_edit);
	    mLinkRow = (ViewGroup)rootView.findViewById(R.id.waypoint_link_row);
		mSymbolButton = (ImageButton) rootView
				.findViewById(R.id.waypoint_symbol_button);

		mWebView = (WebView) rootView.findViewById(R.id.waypoint_webview);
		mSymbolFactory = new WaypointSymbolFactory(this.getActivity());
		imageThumbnail = (ImageView) rootView
				.findViewById(R.id.img_waypoint_thumbnail);

		// Whole-number format used both to show and to parse elevation. A locale with grouping
		// turns 1234.6 into "1,235", and parse reads "1,235" back as 1235.
		degreeFormat = NumberFormat.getInstance();
		degreeFormat.setMaximumFractionDigits(0);
		// Picks the coordinate keyboard from the current presentIndex, which starts at 0 (decimal
		// degrees).
		setCoordinateInputType();
		Bundle args = this.getArguments();
		if (args != null) {
			// Optional preset name and description. setWayPoint keeps a non-empty name field, so a
			// preset name survives loading. The description is always replaced when the row
			// exists.
			if(args.containsKey("wp_new_name")){
				mName.setText(args.getString("wp_new_name"));
			}
			if(args.containsKey("wp_new_description")){
				mDescription.setText(args.getString("wp_new_description"));
			}
		}
		setContent(dWayPointID);

		// Opens the symbol picker only for a loaded waypoint with the database open, because the
		// picker writes the symbol to the row straight away.
		mSymbolButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final long wayPointID = getWayPointID();

				if (wayPointID != -1) {
					if( bdb != null ) {
						showSymbolChooser(wayPointID, bdb);
					}
				}
			}
		});

		Button b = (Button) rootView.findViewById(R.id.btn_coordinate_format);

		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				Resources res = getResources();

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.dialog_title_coord_preference);
				// The list is preselected at presentIndex. The chosen entry value is committed to
				// coord_preference, then read back through getPresentIndex and applied to the
				// keyboard. sharedPref is assigned by getPresentIndex, which setContent calls once
				// the database is open.
				builder.setSingleChoiceItems(
						res.getStringArray(R.array.entries_coord_preference),
						presentIndex, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								String[] entryvalues = getResources()
										.getStringArray(
												R.array.entryvalues_coord_preference);
								SharedPreferences.Editor editor = sharedPref
										.edit();
								editor.putString("coord_preference",
										entryvalues[which]);
								editor.commit();
								getPresentIndex();
								setCoordinateInputType();
								dialog.dismiss();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		mShowOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
        setHasOptionsMenu(true);

		rootView.findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// API 23 and later need the runtime camera permission first; older versions launch
				// directly.
				if(Build.VERSION.SDK_INT > 22)
					permissionCamera();
				else
					launchCamera();
			}

		});
		rootView.findViewById(R.id.btn_choose_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchGallery();
			}
		});
		imageThumbnail.setClickable(true);
		// Tapping the thumbnail opens the attached picture in an external viewer, and does so only
		// when a path is set.
		imageThumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mCurrentPhotoPath != null) {
					viewPhoto(mCurrentPhotoPath);
				}

			}
		});

		btnAudioStart = (Button) rootView.findViewById(R.id.btn_record_audio);
		btnPlayAudio = (Button) rootView.findViewById(R.id.btn_play_audio);
		btnAudioStop = (Button) rootView.findViewById(R.id.btn_waypoint_stop_audio);
		// Recording also needs the runtime microphone permission on API 23 and later.
		btnAudioStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(Build.VERSION.SDK_INT > 22)
					permissionMicrophone();
				else
					startRecordAudio();
			}
		});
		// Swaps the buttons back before stopRecordingAndSave stores the file.
		btnAudioStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnAudioStart.setVisibility(View.VISIBLE);
				btnAudioStop.setVisibility(View.GONE);
				stopRecordingAndSave();
			}
		});
		btnPlayAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playAudio();
			}
		});
		// Shows the play button only if this waypoint already has a recording.
		showPlayAudioButton();
		return rootView;
	}

	/**
	 * Maps presentIndex 0, 1 and 2 to decimal degrees, degrees-minutes and
	 * degrees-minutes-seconds. -1 (no preference) or any other value leaves the input type as it
	 * was.
	 */
	private void setCoordinateInputType() {
		if (presentIndex == 0) {
			mCoord.setInputType(InputKeyType.KEY_DD);
		} else if (presentIndex == 1) {
			mCoord.setInputType(InputKeyType.KEY_DM);
		} else if (presentIndex == 2) {
			mCoord.setInputType(InputKeyType.KEY_DMS);
		}
	}

	/**
	 * Picks from external images; the chosen content URI returns through onActivityResult with
	 * REQUEST_GALLERY.
	 */
	private void launchGallery() {
		Intent mIntent  = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(mIntent , REQUEST_GALLERY);
	}

	/**
	 * Snapshots of the loaded values, as shown text, compared by doHaveChanges. tempWPLink is set
	 * only when the row has both a link URL and a link name.
	 */
	private String tempWPName = null;
	private String tempWPCoordinate = null;
	private String tempWPElevation = null;
	private String tempWPDescription = null;
	private String tempWPLink;
	private String tempWPNote = null;
	private String symbol = null;
	private NumberFormat degreeFormat;

	/**
	 * Fills the fields from the cursor's first row, records the snapshots, loads the thumbnail,
	 * symbol, link and HTML description, and takes dWayPointID from PointID last. An empty cursor
	 * blanks the text fields and hides the WebView but leaves dWayPointID, the snapshots, the
	 * thumbnail and the symbol as they were.
	 */
	public void setWayPoint(Cursor cursor) {

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			tempWPName = cursor.getString(cursor
					.getColumnIndex("Name"));
			tempWPDescription = cursor.getString(cursor
					.getColumnIndex("Description"));
			// Fills the name only when the field is empty. tempWPName still holds the stored name,
			// so a preset name counts as a change.
			if(String.valueOf(mName.getText()).length()==0){
				mName.setText(tempWPName);
			}

			mDescription.setText(tempWPDescription);

			// An existing file becomes the baseline mPrevPhotoPath, so doHaveChanges sees no photo
			// change. A missing file hides the thumbnail and clears the baseline.
			// mCurrentPhotoPath keeps the missing path, so doHaveChanges reports a change.
			mCurrentPhotoPath = cursor.getString(cursor.getColumnIndex("PictureFile"));
			if (mCurrentPhotoPath != null) {
				File file = new File(mCurrentPhotoPath);
				if (file.exists()) {
					mPrevPhotoPath = mCurrentPhotoPath;
					setPic();
				} else {
					imageThumbnail.setVisibility(View.GONE);
					Toast toast = Toast.makeText(getActivity(), getString(R.string.str_picture_missing), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 15);
					toast.show();
					mPrevPhotoPath = null;
				}
			}else{
				mPrevPhotoPath = null;
				imageThumbnail.setVisibility(View.GONE);
			}
			// Elevation is stored in meters and shown in feet when metric display is off. For
			// example, 100 m times 3.2808399 is 328.08, shown as "328". The snapshot is that
			// formatted text.
			if (BCNSettings.MetricDisplay.get()) {
				tempWPElevation = degreeFormat.format(cursor.getDouble(cursor
						.getColumnIndex("Elevation")));
				mElevation.setText(tempWPElevation);
			} else {
				double elevation = FEETFROMMETERS
						* cursor.getDouble(cursor
								.getColumnIndex("Elevation"));
				tempWPElevation = degreeFormat.format(elevation);
				mElevation.setText(tempWPElevation);
			}
			tempWPNote = cursor.getString(cursor
					.getColumnIndex("Comment"));
			mNotes.setText(tempWPNote);
			double longitude = cursor.getDouble(cursor
					.getColumnIndex("Longitude"));
			double latitude = cursor.getDouble(cursor
					.getColumnIndex("Latitude"));
			mCoord.setPosition(new Position(longitude, latitude));
			// The coordinate snapshot is formatted from the control's own position, the same
			// source its displayed text comes from.
			tempWPCoordinate = EditCoordinate
					.formatPosition(mCoord.getPosition());

			symbol = cursor.getString(cursor
					.getColumnIndex("SymbolName"));
			Log.e(LOG_TAG, "Symbol : " + symbol);

			// A stored symbol name is turned into an image file through the factory. A null symbol
			// shows a fixed red triangle image.
			if (symbol != null) {
				String itemString = mSymbolFactory.getSymbol(symbol);
				mSymbolButton.setImageBitmap(lruBitmapCaching
						.getSymbolNoneScale(itemString));

			} else {
				mSymbolButton.setImageBitmap(lruBitmapCaching.getSymbolNoneScale("s_triangle_red.svg"));
			}
			String linkURI = cursor.getString(cursor
					.getColumnIndex("LinkUrl"));
			String linkName = cursor.getString(cursor
					.getColumnIndex("LinkName"));

			// The link is shown as a clickable anchor only when both URL and name exist. Its
			// snapshot is the rendered text, which is the link name.
			if (linkURI != null && linkName != null) {

				mLink.setText(Html.fromHtml("<a href=\"" + linkURI + "\">" + linkName
						+ "</a>"));
				mLink.setMovementMethod(LinkMovementMethod.getInstance());

				mLink.setVisibility(View.VISIBLE);
                tempWPLink = String.valueOf(mLink.getText());
			}

			// JavaScript is turned off before loading, and the HTML loads with a null base URL. An
			// empty or missing description hides the WebView.
			mWebView.getSettings().setJavaScriptEnabled(false);
			mWebView.clearView();
			String data = cursor.getString(cursor
					.getColumnIndex("LongDescription"));
			if (data != null && data.length() > 0) {
				mWebView.loadDataWithBaseURL(null, data, mimeType, encoding, null);
				mWebView.setVisibility(View.VISIBLE);
			} else {
				mWebView.setVisibility(View.GONE);
			}
			dWayPointID = cursor.getLong(cursor
					.getColumnIndex("PointID"));

		}  else {
			mName.setText("");
			mDescription.setText("");
			mElevation.setText("");
			mNotes.setText("");
			mCoord.setText("");
			mWebView.setVisibility(View.GONE);
			mWebView.clearView();
		}
	}

	public long getWayPointID() {
		return dWayPointID;
	}

	/**
	 * Shows the symbol grid while a background task caches the symbol bitmaps. Choosing a symbol
	 * writes it to the row at once, without waiting for a save. It also stores the choice as
	 * LastIcon and at the front of the '#'-separated recent list, which keeps at most four unique
	 * keys.
	 */
	public void showSymbolChooser(final long wayPointId,
			final BCNMapDatabase bdb) {

		final WaypointSymbolAdapter mAdapter = new WaypointSymbolAdapter(
				mSymbolFactory, getActivity());

		GridView mGrid = (GridView) View.inflate(getActivity(),
				R.layout.grid_1, null);
		new PreloadBitmapDrawableIcons(mAdapter, mContext)
				.execute(new WaypointSymbolFactory[] { mSymbolFactory });
		mGrid.setAdapter(mAdapter);
		final AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setView(mGrid)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						}).create();
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The key "empty" is ignored, so tapping such a cell leaves the dialog open with
				// nothing written.
				WaypointSymbolAdapter a = (WaypointSymbolAdapter) parent
						.getAdapter();
				String key = a.getItemKeyString(position);
				if (!key.equals("empty")) {
					bdb.setWayPointSymbol(wayPointId, key);
					mSymbolButton.setImageBitmap(lruBitmapCaching
							.getSymbolNoneScale(a
									.getItemString(position)));
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("LastIcon", key);

					String recent_symbols = prefs.getString(
							"pref_recent_symbol", null);

					StringBuilder sb = new StringBuilder();
					sb.append("#");
					sb.append(key);

					// Rebuilds the recent list with the new key first and without duplicates, then
					// keeps the first four. For example, "#a#b#c#d" after picking c becomes
					// "#c#a#b#d"; after picking e, "#e#a#b#c#d" is cut to "#e#a#b#c". With no
					// stored list the result is "#key".
					if (recent_symbols != null) {
						String[] array = recent_symbols.split("\\#");
						for (String s : array) {

							if (!s.equals(key) && s.length() > 0) {
								sb.append("#");
								sb.append(s);

							}
						}
						array = String.valueOf(sb).split("\\#");
						sb = new StringBuilder();
						int count = 0;
						for (String s : array) {
							if (count < 4 && s.length() > 0) {
								sb.append("#");
								sb.append(s);
								count++;
							}
						}

					}
					editor.putString("pref_recent_symbol",
							String.valueOf(sb));
					editor.commit();
					dlg.dismiss();
				}
			}

		});
		dlg.show();

	}

	/**
	 * Caches each symbol's bitmap by file name in doInBackground and always returns null.
	 * onPostExecute then refreshes the adapter so the grid redraws from the filled cache.
	 */
	private class PreloadBitmapDrawableIcons extends
			AsyncTask<WaypointSymbolFactory, Void, BitmapDrawable> {

		private WaypointSymbolAdapter mAdapter;
		private final LRUBitmapCaching lruBitmapCaching;

		public PreloadBitmapDrawableIcons(WaypointSymbolAdapter adapter,
				Context context) {
			lruBitmapCaching = LRUBitmapCaching.getINSTANCE(context);
			mAdapter = adapter;
		}

		@Override
		protected BitmapDrawable doInBackground(WaypointSymbolFactory... arg0) {
			WaypointSymbolFactory f = arg0[0];
			WaypointSymbolFactory.SymbolEntry[] entries = f.getSymbolList();
			for (int i = 0; entries.length > i; i++) {
				String fileName = entries[i].value;
				lruBitmapCaching.cacheBitmapId(fileName);
			}

			return null;
		}

		@Override
		protected void onPostExecute(BitmapDrawable result) {
			super.onPostExecute(result);
			mAdapter.notifyDataSetChanged();

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Index into the coordinate format arrays: 0, 1 or 2, or -1 when no preference is stored.
	 */
	private int presentIndex = 0;
	// To get the present coordinate index
	private void getPresentIndex() {
		// Also assigns sharedPref, which the coordinate format dialog edits. The stored value must
		// be integer text; for example "2" gives index 2 and parseInt throws on anything else.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this
				.getActivity());
		String cPreference = sharedPref.getString("coord_preference", null);
		if (cPreference != null && cPreference.length() > 0)
			presentIndex = Integer.parseInt(cPreference);
		else
			presentIndex = -1;
	}

	/**
	 * Builds the photo file name stamp as year-month-day-hhmmss. Month and day are not padded, and
	 * h/m/s use the 12-hour HOUR field padded to two digits, so 14:05:09 gives "020509".
	 */
	private String getToday() {
		Calendar now = Calendar.getInstance();
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumIntegerDigits(2);
		nf.setMinimumIntegerDigits(2);

		String h = nf.format(now.get(Calendar.HOUR));
		String m = nf.format(now.get(Calendar.MINUTE));
		String s = nf.format(now.get(Calendar.SECOND));

		String today = now.get(Calendar.YEAR) + "-"
				+ (now.get(Calendar.MONTH) + 1) + "-"
				+ now.get(Calendar.DAY_OF_MONTH) + "-" + h + m + s;
		return String.valueOf(today);
	}



	/**
	 * A gallery result turns the content URI into a file path through the media store's DATA
	 * column and shows it. A camera result uses the path createImageFile set before launch,
	 * registers it with the media scanner, and proposes its base name in the rename dialog. A
	 * cancelled camera restores the earlier path.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == REQUEST_GALLERY){
				if (data != null) {
					Uri filePath = data.getData();
					mCurrentPhotoPath = getRealPathFromURI(filePath);
					Log.w("ZZZ@WDF", "URI :" + filePath.toString());
					Log.w("ZZZ@WDF", "Path :" + mCurrentPhotoPath);
					setPic();
				}
			}else if (requestCode == REQUEST_TAKE_PHOTO) {
				if (mCurrentPhotoPath != null) {
					galleryAddPic();
					// Takes the name after the last '/' and cuts it at the first '.'. For example,
					// "/p/x/img1.jpg" gives "img1".
					String picName = mCurrentPhotoPath.substring(
							mCurrentPhotoPath.lastIndexOf("/") + 1,
							mCurrentPhotoPath.length());
					String actualPicName = picName.substring(0,
							picName.indexOf("."));
					setPic();
					showDialogPhotoName(actualPicName);
				}
			}
		}else if(resultCode == Activity.RESULT_CANCELED){
			if(requestCode == REQUEST_TAKE_PHOTO){
				mCurrentPhotoPath = mPathBeforeCamera;
				Toast.makeText(getActivity(), getString(R.string.picture_was_not_taken), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        mContext = getActivity();
	}

	private Uri imageUri = null;
	private String strImageName;
	/**
	 * Asks for a picture name. It must be 1 to 50 characters long and use only letters, digits,
	 * '_' and '-' (any case). A valid name gets ".jpg" and goes on to checkPictureDuplicate. A
	 * too-long or invalid name offers Rename, which reopens this dialog with the typed text. For
	 * example, "trail_head-2" becomes "trail_head-2.jpg" and "my photo" is rejected.
	 */
	private void showDialogPhotoName(final String filename) {
		View pictureView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edittext_layout, null);
		final EditText edImageName = (EditText) pictureView.findViewById(R.id.ed_dialog_edittext);
		edImageName.setText(filename);
		final androidx.appcompat.app.AlertDialog builder = new androidx.appcompat.app.AlertDialog.Builder( mContext)
				.setTitle(getString(R.string.str_photo_name))
				.setView( pictureView)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						strImageName = String.valueOf(edImageName.getText());
						Pattern pattern = Pattern.compile("[^a-z0-9_-]", Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(strImageName);
						boolean checkSymbols = matcher.find();
						if(!checkSymbols && strImageName.length() <= 50
								&& strImageName.length() > 0){

							// The pattern rejects '.', so a valid name never ends in .jpg at this
							// point and the suffix is added.
							if(!strImageName.endsWith(".jpg")){
								strImageName +=".jpg";
							}
							pictureName = strImageName;
							checkPictureDuplicate(strImageName);
						}else{
							if(strImageName.length() > 50){
								new AlertDialog.Builder(mContext)
										.setTitle(getString(R.string.str_photo_name_too_long))
										.setMessage(getString(R.string.str_photo_name_not_exceed))
										.setCancelable(false)
										.setPositiveButton(getString(R.string.str_rename), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												showDialogPhotoName(strImageName);
											}
										}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();
							}else{
								new AlertDialog.Builder(mContext)
										.setCancelable(false)
										.setTitle(getString(R.string.str_invalid_photo_name))
										.setMessage(getString(R.string.str_invalid_photo_name_msg))
										.setPositiveButton(getString(R.string.str_rename), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												showDialogPhotoName(strImageName);
											}
										}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();
							}
						}

					}
				}).create();
		builder.show();
	}

	private String pictureName;
	int captureLastId = 0;
	String capturePath = null;
	/**
	 * Works from the pictureName field set just before the call, in the folder of the current
	 * photo. If no such file exists, the new photo is renamed. If another file already has that
	 * name, it is deleted along with its media-store row first and a toast reports the overwrite.
	 * If the name already points at the current photo, nothing changes.
	 */
	private void checkPictureDuplicate(String strImageName) {
		String path = mCurrentPhotoPath.substring(0, mCurrentPhotoPath.lastIndexOf("/")+1);
		File image = new File(path+pictureName);
		if(!image.exists()){
			mCurrentPhotoPath = renameImageCaptured(imageUri);
		}else{

			pictureName = image.getName();
			if (!image.getAbsolutePath().equals(mCurrentPhotoPath)) {

				String picturePath = image.getAbsolutePath();
				if (image.delete()) {
					deleteInMedia(picturePath);
				}
				mCurrentPhotoPath = renameImageCaptured(imageUri);
				Toast.makeText(mContext, getString(R.string.str_exist_overwrite),
						Toast.LENGTH_LONG).show();
			}
		}

	}
	/**
	 * Queries the media store for image rows with _ID above captureLastId, newest first, and looks
	 * at no more than two. The newest row is renamed to pictureName in its own folder, and so is
	 * the second one when its path equals capturePath, the previous rename result. Each DATA
	 * column is updated to match. For example, /p/IMG.jpg with pictureName "trail.jpg" becomes
	 * /p/trail.jpg.
	 */
	private String renameImageCaptured(Uri mImageUri) {
		Cursor cursor = null;
		String resultPath = null;
		try {
			String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID };
			String condition = MediaStore.Images.Media._ID + ">?";
			// With captureLastId at its initial 0, every image row passes this condition.
			String[] args = { Integer.toString(captureLastId) };
			String sorted = MediaStore.Images.Media._ID + " DESC";
			if (mContext != null) {
				cursor = mContext.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, condition, args, sorted);
				int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				if( cursor.getCount() > 0)
				{
					int count = 1;
					while( cursor.moveToNext() )
					{
						String path = cursor.getString (pathColumn);
						String displayName, picturePath;
						long   rowId = cursor.getLong   (idColumn);
						if(count > 2)
							break;
						File images = new File(path);
						picturePath = images.getAbsolutePath();
						if (count == 1 || (picturePath != null && picturePath.equals(capturePath))) {
							displayName = picturePath.substring(0,picturePath.lastIndexOf("/")+1)+ pictureName;
							File newName = new File(displayName);
							images.renameTo(newName);

							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA,newName.getAbsolutePath());
							mContext.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
									MediaStore.Images.Media._ID + "=?", new String[] {
											Long.toString(rowId)});
							resultPath = newName.getAbsolutePath();
							mCurrentPhotoPath = resultPath;
						}
						count++;
					}
				}
			} else
				resultPath = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// The result is remembered as capturePath so a later rename can also match that earlier
		// file. It is null when no row matched or there was no context.
		capturePath = resultPath;
		return resultPath;
	}

	/**
	 * Stores the given picture path on the row through savePictureOnly. If a different picture was
	 * stored before, it asks whether to overwrite; Yes deletes the earlier file and its
	 * media-store row.
	 */
	private void saveWaypointPicture(final String strPicturePath, final boolean isImageCapture) {
		final String strPicture = getPicturePathQ(bdb, dWayPointID);
		if (strPicturePath != null) {
			boolean isSuccess = savePictureOnly(bdb, strPicturePath,
					dWayPointID);
			if (isSuccess && strPicture != null ) {

				if(!strPicture.equals(strPicturePath)) {
					AlertDialog alertOverWritePicture = new AlertDialog.Builder(
							mContext).setTitle(getString(R.string.str_overwrite))
							.setMessage(
									getString(R.string.str_overwrite_msg))
							.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {

											File preFile = new File(strPicture);

											if (preFile.exists() && !strPicture.equals(strPicturePath)) {
												preFile.delete();
												deleteInMedia(strPicture);
												String preFolder = strPicture.substring(0, strPicture.lastIndexOf("/"));
												String newFolder = strPicture.substring(0, strPicture.lastIndexOf("/"));
												if(isImageCapture && !preFolder.equals(newFolder)){

													File currentFile = new File(strPicturePath);
													String fileName = currentFile.getName();

													String newPicturePath = preFolder+fileName;
													File newFile = new File(newPicturePath);
													currentFile.renameTo(newFile);
												}
											}
										}
									})
							.setNegativeButton(getString(R.string.no),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create();
					alertOverWritePicture.show();
				}

			}
		} else {
			Toast.makeText(mContext, getString(R.string.str_wrong),
					Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Deletes media-store image rows whose DATA equals the path and reports whether any row was
	 * removed. It returns false without a context.
	 */
	private boolean deleteInMedia(String mOptionPicture) {
		if (mContext != null) {
			 int i =mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					 MediaStore.Images.Media.DATA + "=?", new String[]{mOptionPicture});
			 return  i > 0;
		}
		return false;
	}

	private BCNMapDatabase bdb;
	private String mPrevPhotoPath = null;
	public String getPicturePath() {
		return mCurrentPhotoPath;
	}
	public String getPicturePathQ(BCNMapDatabase bdb, long ID){
		return bdb.queryPicturePath(ID);
	}
	/**
	 * Resolves a content URI to a file path from the DATA column of the first row. It returns null
	 * when there are no rows or no context.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		if( mContext != null ) {
			String result = null;
			String[] proj = {MediaStore.Images.Media.DATA};
			Cursor cursor = mContext.getContentResolver().
					query(contentURI, proj, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				result = cursor.getString(column_index);
			}
			if (cursor != null) {
				cursor.close();
			}
			return result;
		}
		return null;
	}
	/**
	 * Always sets mCurrentPhotoPath first, even on the false paths. It returns false for a null
	 * path or id -1. Otherwise it writes PictureFile for that PointID and returns true once the
	 * update has run, whatever row count it reports.
	 */
	public boolean savePictureOnly(BCNMapDatabase bdb, String strPicturePath, long lastId){
		this.mCurrentPhotoPath = strPicturePath;
		if(strPicturePath != null) {
			if(lastId == -1)
				return false;
			String[] wayPointIDs = { String.valueOf(lastId) };
			boolean isSuccess = true;
			ContentValues cv = new ContentValues();
			cv.put("PictureFile", mCurrentPhotoPath);
			int result = bdb.getDb().update("WayPoints", cv, "PointID"
					+ "= ?" , wayPointIDs);
			if (result > 0) {
			}
			return isSuccess;
		}
		return false;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(rootView);
	}

	/**
	 * Writes the edited fields to the row keyed by dWayPointID. It returns early without writing
	 * when the database is closed, the coordinate text gives no position, or no waypoint is
	 * loaded. The symbol is not written here, because the symbol picker stores it directly.
	 */
	public void saveWayPoint(final BCNMapDatabase bdb, String strPicturePath) {

		if (bdb == null)
			return;

		final Position mPosition = mCoord.getPosition();
		if (mPosition == null)
			return;

		if (dWayPointID < 0)
			return;

		String[] wayPointIDs = {String.valueOf(dWayPointID)};
		// A null argument keeps the current path. A null current path is still put into the
		// values, so PictureFile is written as NULL.
		if(strPicturePath != null)
			mCurrentPhotoPath = strPicturePath;
		ContentValues cv = new ContentValues();
		cv.put("Name", mName.getText().toString());
		cv.put("Description", mDescription.getText().toString());
		cv.put("Comment", mNotes.getText().toString());
		cv.put("PictureFile", mCurrentPhotoPath );
		try {
			// In feet mode the text is converted back to meters; "328" divided by 3.2808399 is
			// about 99.97. Unparsable text leaves Elevation out of the update, so the stored
			// elevation is kept.
			double elev = degreeFormat.parse(mElevation.getText().toString()).doubleValue();
			if (!BCNSettings.MetricDisplay.get())
				elev = elev / FEETFROMMETERS;
			cv.put("Elevation", elev);
		} catch (ParseException e) {
			// Do nothing
		}
		cv.put("Longitude", mPosition.lon);
		cv.put("Latitude", mPosition.lat);
		// Failures from the update, the tip bookkeeping or the listener are logged and not thrown,
		// so a failed save gives the user no message.
		try {
			bdb.getDb().update("WayPoints", cv,
					"PointID" + "= ?", wayPointIDs);
			FirebaseAnalyticsHelper fh = FirebaseAnalyticsHelper.getInstance(getContext());
			TipsViewer tip = TipsViewer.getInstance(getActivity(),fh);
			tip.accomplish("savewaypoint");

			if (mListener != null) {
				mListener.clearIdListener(-1);
			}

		} catch (Exception e) {

			Log.e("WayPointView", "Writing waypoint to database", e);
		}

	}


	/**
	 * Sets the content of this fragment to the waypoint pointed to by the
	 * wayPointID.
	 *
	 * @param wayPointID
	 *            The waypoint to be viewed/edited by the user.
	 */
	public void setContent(long wayPointID) {
		// Does nothing until onCreateView has opened the database. After filling the fields it
		// re-reads the coordinate preference into presentIndex.
		if (bdb != null) {
			Cursor cursor = bdb.getWayPoint(wayPointID);

			setWayPoint(cursor);
			cursor.close();
			getPresentIndex();

		}

	}

	/**
	 * Reads the stored coordinates, not the edited ones. It returns null when the database is
	 * closed or no row matches.
	 */
	private Position getPosition(long wayPointID) {
		Position p = null;

		if (bdb != null) {
			Cursor cursor = bdb.getWayPoint(wayPointID);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				double dLongitude = cursor.getDouble(cursor
						.getColumnIndex("Longitude"));
				double dLatitude = cursor.getDouble(cursor
						.getColumnIndex("Latitude"));
				p = new Position(dLongitude, dLatitude);
			}
			cursor.close();
		}

		return p;
	}

	/**
	 * The finally block closes the cursor on the early return as well.
	 */
	private String getWaypointName(long wayPointID) {

		if (bdb != null) {
			Cursor cursor = bdb.getWayPoint(wayPointID);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					return cursor.getString(cursor
							.getColumnIndexOrThrow("Name"));
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	public interface WaypointDetailFragmentListener {
		void clearIdListener(long wayPointID);
		void refreshView(boolean isUpdate);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigns dWayPointID from the arguments. Help is considered only for an existing waypoint
		// (id 0 or more) when disable_help_screen is off.
		if ((dWayPointID = getArgumentWaypointId()) >= 0) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getActivity());

			boolean helpDisabled = sp.getBoolean("disable_help_screen", false);
			if (!helpDisabled) {
				isFirstCheck();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.w(WaypointDetailFragment.LOG_TAG, "onSaveInstanceState");
		// Only a set imageUri is saved; nothing else about the edit survives a recreation through
		// this method.
		if(imageUri!=null){
			outState.putString("imageuri",imageUri.toString());
		}
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Lists the other trips by name. Tapping one opens that trip and inserts the prepared values,
	 * and an insert result of 0 shows the failure toast while any other value shows success. Index
	 * 0 is only highlighted; nothing is inserted until a tap.
	 */
	private void loadTrip(final ContentValues cv) {
		final String[] bcnavfiles = BCNMapDatabase.findOtherExistingTrip(this.getDbName());
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setTitle(getString(R.string.str_copy_title))
				.setSingleChoiceItems(bcnavfiles, 0,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								BCNMapDatabase db = BCNMapDatabase
										.openTrip(bcnavfiles[which]);
								long value = db.insertWayPoint(cv);

								String success = getString(R.string.str_copying_success);
								String failed = getString(R.string.str_copying_failed);

								String result = value == 0 ? failed : success;

								Toast.makeText(getActivity(), result,
										Toast.LENGTH_LONG).show();

								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancel,

						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}

						}).create();

		builder.show();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The options menu gets the waypoint items only in single-pane mode.
		if( !isDualPane() )
			inflater.inflate(R.menu.waypointactioncontextmenu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        // Saves, then sets the id to -1 so later saves write nothing. With a listener the host is
        // told; without one the activity finishes with the save result.
        if (item.getItemId() == R.id.itemListCtxSave) {

			saveWayPoint(bdb,mCurrentPhotoPath);
			dWayPointID=-1;
            if( mListener != null )
            {
				mListener.clearIdListener(-1);
			}
			else {
				Intent data = new Intent();

				getActivity().setResult(R.id.itemListCtxSave, data);
				getActivity().finish();
			}
            getActivity().supportInvalidateOptionsMenu();

		    return true;

        }else if (item.getItemId() == R.id.itemListCtxDelete) {
            deleteConfirmationDialog();
		    return true;
        }else if (item.getItemId() == R.id.itemListCtxCenter) {
	        // Unlike the dual-pane action-mode path, these options only return the id under "wpid"
	        // after saving.
	        saveWayPoint(bdb,mCurrentPhotoPath);

	        Intent data = new Intent();
	        data.putExtra("wpid", dWayPointID);
	        getActivity().setResult(R.id.itemListCtxCenter, data);
	        getActivity().finish();
	        return true;
        }else if (item.getItemId() == R.id.itemListCtxGoto) {
	        saveWayPoint(bdb,mCurrentPhotoPath);
	        Intent data2 = new Intent();
	        data2.putExtra("wpid", dWayPointID);
	        getActivity().setResult(R.id.itemListCtxGoto, data2);
	        getActivity().finish();
	        return true;
        }else if (item.getItemId() == R.id.itemListCtxCancel) {
			cancelDiscardChangesDialog();
            return true;
        }else if (item.getItemId() == R.id.itemListCtxCopy) {
           copyWaypointToOtherTrip();
            return true;
        } else if (item.getItemId() == android.R.id.home) {

            if( doHaveChanges())
            {
				cancelDiscardChangesDialog();
            }
            else {
                if( !isDualPane())
                {
					if (isNewWayPoint()) {
						getActivity().setResult(BACKTO_HOME_SCREEN);
					}
                    getActivity().finish();
                }
            }
	        if( mListener != null )
		        mListener.clearIdListener(-1);
	        return true;
        }else if (item.getItemId() == R.id.menu_help) {

            // Help is launched, and the method still falls through to return false.
            HelpActivityLauncher.launchHelp(getActivity(), new String[] { "help_waypoint" },
                    10005);
        }
        return false;
	}

	/**
	 * After confirmation the row is deleted. Single-pane mode finishes with the delete result, or
	 * with BACKTO_HOME_SCREEN for a new waypoint. Dual-pane mode blanks the pane and calls the
	 * listener, which must be set.
	 */
	public void deleteConfirmationDialog() {

		new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.sculpt)
				.setMessage(
						R.string.d_deletewaypoint_explanation)
				.setPositiveButton(R.string.ok,

						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								long wayPointID = getWayPointID();
								bdb.deleteWayPoint(wayPointID);
								if( !isDualPane() ) {

									Intent data = new Intent();
									int result = R.id.itemListCtxDelete;
									if(isNewWayPoint())
										result = BACKTO_HOME_SCREEN;
									getActivity().setResult(result, data);
									getActivity().finish();
								}else{
									dWayPointID = -1;
									setContent(dWayPointID);
									mListener.refreshView(true);
									mListener.clearIdListener(dWayPointID);
									getActivity().supportInvalidateOptionsMenu();
								}
							}
						}).setNegativeButton(R.string.cancel,

				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).create().show();

	}

	/**
	 * With changes, Yes drops them and No saves them; either way single-pane mode finishes and
	 * dual-pane mode blanks the pane. The save result is set only for a new waypoint. With no
	 * changes, dual-pane mode blanks the pane and single-pane mode finishes with
	 * BACKTO_HOME_SCREEN.
	 */
	public void cancelDiscardChangesDialog() {

		if( doHaveChanges() ) // Check changes has been made or not
		{
			AlertDialog.Builder alertDiscard = new AlertDialog.Builder( getActivity() );
			alertDiscard.setMessage( getString(R.string.discard_changes))
					.setPositiveButton( getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which)
						{
							dialog.dismiss();
							if( !isDualPane() ) // If it is not Dual Pane, then finish itself
							{
								getActivity().finish();
							}else{

									dWayPointID=-1;
									setContent(dWayPointID);
									getActivity().supportInvalidateOptionsMenu();
							}
						}
					}
					);
			alertDiscard.setNegativeButton( getString(R.string.no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					saveWayPoint(bdb,mCurrentPhotoPath);

					Intent data = new Intent();
					if( !isDualPane() ) {
						if(isNewWayPoint())
							getActivity().setResult(R.id.itemListCtxSave, data);
						getActivity().finish();
					}else{
						dWayPointID=-1;
						setContent(dWayPointID);
						getActivity().supportInvalidateOptionsMenu();
					}

				}
			} );
			alertDiscard.create().show();
		}else {
			if(isDualPane()) {
				dWayPointID=-1;
				setContent(-1);
			}else {
				getActivity().setResult(BACKTO_HOME_SCREEN);
				getActivity().finish();
			}
		}
	}

	/**
	 * Same copy as the action-mode item. It copies the stored row rather than unsaved edits, and
	 * PictureFile is copied as a path, so both trips point at the same image file.
	 */
	public void copyWaypointToOtherTrip() {
		Cursor wayPoint = bdb.getWayPoint(dWayPointID);
		if (wayPoint != null) {
			if (wayPoint.moveToNext()) {

				String wpName = wayPoint.getString(wayPoint
						.getColumnIndexOrThrow("Name"));
				String wpDescription = wayPoint.getString(wayPoint
						.getColumnIndexOrThrow("Description"));

				String wpComment = wayPoint.getString(wayPoint
						.getColumnIndexOrThrow("Comment"));

				String wpLinkName = wayPoint.getString(wayPoint
						.getColumnIndexOrThrow("LinkName"));

				String wpLinkURL = wayPoint.getString(wayPoint
						.getColumnIndexOrThrow("LinkUrl"));

				String wpHasGeoCache = wayPoint.getString(wayPoint
						.getColumnIndexOrThrow("HasGeocache"));

				String wpType = wayPoint.getString(wayPoint
						.getColumnIndexOrThrow("WayPointType"));

				String wpSymbol = wayPoint.getString(wayPoint
						.getColumnIndexOrThrow("SymbolName"));

				String wpPicture = wayPoint.getString(wayPoint
						.getColumnIndexOrThrow("PictureFile"));

				String wpLongDescription = wayPoint.getString(wayPoint
						.getColumnIndexOrThrow("LongDescription"));

				String wpDescriptionFormat = wayPoint.getString(wayPoint
						.getColumnIndexOrThrow("DescriptionFormat"));

				String wpEncodedHint = wayPoint.getString(wayPoint
						.getColumnIndexOrThrow("EncodedHint"));

				double wpLongitude = wayPoint.getDouble(wayPoint
						.getColumnIndexOrThrow("Longitude"));
				double wpLatitude = wayPoint.getDouble(wayPoint
						.getColumnIndexOrThrow("Latitude"));
				double wpElevation = wayPoint.getDouble(wayPoint
						.getColumnIndexOrThrow("Elevation"));

				ContentValues cv = new ContentValues();

				cv.put("Name", wpName);
				if( wpDescription != null ) {
					cv.put("Description", wpDescription);
				}

				if( wpComment != null ) {
					cv.put("Comment", wpComment);
				}

				cv.put("Longitude", wpLongitude);
				cv.put("Latitude", wpLatitude);
				cv.put("Elevation", wpElevation);
				if (wpSymbol != null ) {
					cv.put("SymbolName", wpSymbol);
				} else {
					cv.put("SymbolName",
							BCNSettings.DefaultSymbol.get());
				}
				if( wpLinkName != null ) {
					cv.put("LinkName", wpLinkName);
				}

				if( wpLinkURL != null ) {
					cv.put("LinkUrl", wpLinkURL);
				}

				if( wpHasGeoCache != null) {
					cv.put("HasGeocache", Integer.parseInt(wpHasGeoCache) == 1);
				}

				if( wpType != null ) {
					cv.put("WayPointType", wpType);
				}

				if(wpPicture != null  )
				{
					cv.put( "PictureFile", wpPicture );
				}

				if( wpLongDescription != null ) {
					cv.put("LongDescription", wpLongDescription);
				}

				if( wpDescriptionFormat != null ) {
					cv.put("DescriptionFormat", wpDescriptionFormat);
				}

				if( wpEncodedHint != null ) {
					cv.put("EncodedHint", wpEncodedHint);
				}

				loadTrip(cv);

			}

		}
		if(wayPoint!=null)
			wayPoint.close();

	}

	/**
	 * Saves, then closes the activity in single-pane mode. In dual-pane mode it blanks the pane
	 * and also closes the activity for a new waypoint.
	 */
	public void saveWaypoint() {
		saveWayPoint(bdb,mCurrentPhotoPath);
		if (!isDualPane()) {
			getActivity().finish();
		} else {
			dWayPointID = -1;
			setContent(-1);
			if (isNewWayPoint())
				getActivity().finish();
		}
	}

	public void saveAndExitOnly() {
		saveWayPoint(bdb,mCurrentPhotoPath);
	}

	/**
	 * Sends the stored coordinates, adding the extras only when the row exists, and always
	 * finishes the activity with the center result.
	 */
	public void centerWaypoint() {
		Position position = getPosition(dWayPointID);
		Intent data = new Intent();
		if (position != null) {
			data.putExtra("Longitude", position.lon);
			data.putExtra("Latitude", position.lat);
		}
		getActivity().setResult(R.id.itemListCtxCenter, data);
		getActivity().finish();

	}

	/**
	 * As centerWaypoint, and also adds the stored name as "Destination" when there is one.
	 */
	public void gotoWaypoint() {
		Position position = getPosition(dWayPointID);
		Intent data = new Intent();

		if (position != null) {
			data.putExtra("Longitude", position.lon);
			data.putExtra("Latitude", position.lat);
		}
		String name = getWaypointName(dWayPointID);
		if (name != null) {
			data.putExtra("Destination", name);
		}
		getActivity().setResult(R.id.itemListCtxGoto, data);
		getActivity().finish();
	}

	/**
	 * Compares the fields with the snapshot taken in setWayPoint. Coordinate and link compare
	 * case-insensitively; name, description, notes and elevation compare exactly. A null snapshot
	 * for the notes means any typed text counts as a change. As a side effect, a null name or
	 * description snapshot becomes "".
	 */
	public boolean doHaveChanges() {
		if (tempWPName == null)
			tempWPName = "";
		if (tempWPDescription == null)
			tempWPDescription = "";

		boolean hasChange = !String.valueOf(mName.getText()).equals(
				tempWPName)
				|| !String.valueOf(mDescription.getText())
						.equals(
								tempWPDescription);

			// Elevation and coordinate compare as displayed text. A null snapshot, as when no row
			// was ever loaded, makes any text count as a change, because equals(null) is false.
			hasChange = !String.valueOf(mElevation.getText()).equals(tempWPElevation) ? true: hasChange;
			hasChange = !String.valueOf(mCoord.getText()).equalsIgnoreCase(
					tempWPCoordinate)?true:hasChange;

			// The link counts only when a link snapshot exists.
			if( String.valueOf(mLink.getText()) != null
					&& tempWPLink != null
					&& !String.valueOf(mLink.getText()).equalsIgnoreCase(tempWPLink))
				hasChange = true;

			String temp = String.valueOf(mNotes.getText());
			if(tempWPNote != null) {
				hasChange = !temp.equals(tempWPNote) ? true
						: hasChange;
			}else{
				if( temp.length() > 0)
					hasChange = true;
			}

		// A photo counts as changed when its path differs, ignoring case, from the baseline
		// mPrevPhotoPath. A null current path never counts.
		if(mCurrentPhotoPath != null){
			if(!mCurrentPhotoPath.equalsIgnoreCase(mPrevPhotoPath)){
				hasChange = true;
			}
		}
		return hasChange;
	}

	/**
	 * Blanks the pane and tells the listener, which must be set.
	 */
	public void clearFields() {
		dWayPointID = -1;
		setContent(dWayPointID);
		mListener.clearIdListener(dWayPointID);

	}

	/**
	 * Launches waypoint help when the help_waypoint flag in the help_preference file is false or
	 * absent. This method does not set the flag.
	 */
	public void isFirstCheck() {

		SharedPreferences settings = getActivity().getSharedPreferences(
				"help_preference",
				Context.MODE_PRIVATE);

		boolean isFirstAccess = settings.getBoolean("help_waypoint", false);

		if (isFirstAccess == false) {

			HelpActivityLauncher.launchHelp(getActivity(), new String[] { "help_waypoint" },
					10005);

		}

	}

	/**
	 * Feet per meter, used to show and to parse elevation when metric display is off.
	 */
	private static final double FEETFROMMETERS = 3.2808399;

	/**
	 * Does nothing unless some app handles ACTION_IMAGE_CAPTURE. createImageFile sets
	 * mCurrentPhotoPath before launch, so the result handler knows where the photo went. If the
	 * file cannot be created, nothing launches.
	 */
	private void launchCamera() {
		if (mContext != null) {
			//Open the camera action to take photo
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File photoFile = null;
			if (cameraIntent.resolveActivity(mContext.getPackageManager()) != null) {
				try {
					photoFile = createImageFile();
				} catch (IOException e) {
					Log.e(LOG_TAG, e.getMessage());
				}
				if (photoFile != null) {
					String authorities = getActivity().getPackageName() + ".provider";
					Uri photoURI = FileProvider.getUriForFile(getContext(),
							authorities ,photoFile);
					// Below API 20 the camera gets a plain file URI; otherwise it gets a
					// FileProvider URI under the package name plus ".provider".
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT < 20 ? Uri.fromFile(photoFile): photoURI);
					startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
				}
			}
		}
	}

	/**
	 * Names a file in a subfolder of the public Pictures directory, using the getToday stamp. Only
	 * the final folder level is created, and the image file itself is left for the camera to
	 * write. The previous path is kept for a cancelled capture.
	 */
	private File createImageFile() throws IOException {
		File photoFolder = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "BackCountry Navigator");
		if (!photoFolder.exists()) {
			photoFolder.mkdir();
		}
		String imageFileName = photoFolder.getAbsolutePath() + "/"   + getToday() + ".jpg";
		File image = new File(imageFileName) ;
		mPathBeforeCamera = mCurrentPhotoPath;
		mCurrentPhotoPath = image.getAbsolutePath();

		return image;
	}

	/**
	 * Asks the media scanner to index the new photo. renameImageCaptured later finds the photo by
	 * querying the media store.
	 */
	private void galleryAddPic() {
		if(mCurrentPhotoPath != null) {
			if(mContext != null) {
				Intent mediaScanIntent = new Intent( "android.intent.action.MEDIA_SCANNER_SCAN_FILE" );
				File f = new File( mCurrentPhotoPath );
				String authorities = getActivity().getPackageName() + ".provider";
				Uri contentUri = Uri.fromFile(f);
				mediaScanIntent.setData( contentUri );
				mContext.getApplicationContext().sendBroadcast( mediaScanIntent );
			}
		}
	}

	/**
	 * Decodes the picture in two passes: bounds only, then subsampled to roughly the thumbnail
	 * size. For example, a 4000×3000 photo with a 200-pixel target gives min(20, 15) = 15, which
	 * the decoder rounds down to 8. A photo smaller than the target gives 0, which decodes at full
	 * size.
	 */
	private void setPic() {

		if(mContext != null) {
			// Get the dimensions of the View
			int targetW = (int)mContext.getResources().getDimension( R.dimen.bcn_thumbnail_size
			);
			int targetH = (int)getActivity().getResources().getDimension(R.dimen.bcn_thumbnail_size);

			// Get the dimensions of the bitmap
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile( mCurrentPhotoPath, bmOptions );
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			// Determine how much to scale down the image
			int scaleFactor = Math.min( photoW / targetW, photoH / targetH );

			// Decode the image file into a Bitmap sized to fill the view
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			Bitmap bitmap = BitmapFactory.decodeFile( mCurrentPhotoPath, bmOptions );
			try {
				ExifInterface ei = new ExifInterface(mCurrentPhotoPath);
				int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				int rotation = 0;
				// Turns the EXIF orientation into a rotation, then redraws the thumbnail upright
				// with a filtered rotation matrix.
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					default:
						break;
				}
				if(rotation > 0) {
					Matrix m = new Matrix();
					m.postRotate(rotation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
			imageThumbnail.setImageBitmap(bitmap);
			imageThumbnail.setVisibility(View.VISIBLE);
		}
	}

	private void viewPhoto(String filePath)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri fileURI;
		if(Build.VERSION.SDK_INT > 23){
			String authorities = getActivity().getPackageName() + ".provider";
			fileURI = FileProvider.getUriForFile(getContext(),
				authorities ,new File(filePath));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}else{
			fileURI = Uri.parse("file://"+filePath);
		}
		intent.setDataAndType(fileURI, "image/*");
		startActivity(intent);
	}

	/** AUDIO RECORDING AND PLAYING **/
	private Button btnAudioStart, btnPlayAudio, btnAudioStop;
	private MediaRecorder audioRecorder;
	private String audioOutput = null;
	private boolean isRecording = false;
	/**
	 * Needs the audio folder. If a recording already exists, Yes replaces it and No keeps it; if
	 * the folder cannot be made, an error is shown.
	 */
	private void startRecordAudio() {
		if(isCreatedAudioDirectory()) {
			String strAudio = getMediaPath(dWayPointID, AUDIO_TYPE);
			if(strAudio == null){
				newRecordAudio();
			}else{
				new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.str_overwrite))
						.setMessage(getString(R.string.overwrite_audio))
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								newRecordAudio();
							}
						}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			}
		}else{
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.error_title))
					.setMessage(getString(R.string.error_audio_start))
					.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
					.create().show();
		}

	}
	private void newRecordAudio(){
		btnAudioStart.setVisibility(View.GONE);
		btnAudioStop.setVisibility(View.VISIBLE);
		Calendar now = Calendar.getInstance();
		// The file name uses the raw zero-based Calendar month, so July gives 6, and 24-hour time,
		// for example "…_6_3_14_5_9.3gp".
		String audioFileName = now.get(Calendar.YEAR) + "_"
				+ (now.get(Calendar.MONTH) + "_"
				+now.get(Calendar.DAY_OF_MONTH)+"_"
				+now.get(Calendar.HOUR_OF_DAY) + "_"+ now.get(Calendar.MINUTE)
				+ "_" + now.get(Calendar.SECOND)) + ".3gp";
		String rootPath = BCNSettings.FileBase.get()
				+ "/audio/";
		audioOutput = rootPath+audioFileName;
		audioRecorder = new MediaRecorder();
		audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		audioRecorder.setOutputFile(audioOutput);
		try {
			audioRecorder.prepare();
			audioRecorder.start();
			isRecording = true;
			Toast.makeText(getActivity(), "Record starting...", Toast.LENGTH_SHORT)
					.show();
			btnPlayAudio.setVisibility(View.GONE);
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Stops and releases the recorder. The earlier recording's file is deleted only if its media
	 * row was deleted, and then the new path is stored for this waypoint.
	 */
	public void stopRecordingAndSave() {
		if(isRecording) {
			audioRecorder.stop();
			audioRecorder.release();
			audioRecorder = null;
			isRecording = false;
			if (audioOutput != null) {
				String strAudio = getMediaPath(dWayPointID, AUDIO_TYPE);
				if(strAudio != null){
					if(bdb.deleteMedia(dWayPointID, AUDIO_TYPE)){
						File pre = new File(strAudio);
						pre.delete();
					}

				}
				bdb.saveWaypointMedia(dWayPointID, AUDIO_TYPE, audioOutput);
				Toast.makeText(getActivity(), "Recording Stop...", Toast.LENGTH_SHORT)
						.show();

				showPlayAudioButton();
			}
		}
	}

	/**
	 * True when the audio folder already exists or mkdirs creates it.
	 */
	private boolean isCreatedAudioDirectory() {
		String audioFolder = BCNSettings.FileBase.get() + "/audio";
		File rootDirectory = new File(audioFolder);
		if(!rootDirectory.exists()){
			return rootDirectory.mkdirs();
		}
		return true;
	}

	/**
	 * Plays this waypoint's recording and releases the player when playback completes. A missing
	 * file shows an error, and no stored path does nothing.
	 */
	private void playAudio() {
			String strAudioPath = getMediaPath(dWayPointID, AUDIO_TYPE);
		if(strAudioPath != null) {
			File audio = new File(strAudioPath);
			if(audio.exists()) {
				MediaPlayer mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				try {
					mediaPlayer.setDataSource(strAudioPath);
				} catch (IOException e) {
					Log.e(LOG_TAG, e.getMessage());
				}
				try {
					mediaPlayer.prepare();
				} catch (IOException e) {
					Log.e(LOG_TAG, e.getMessage());
				}
				mediaPlayer.start();
			}else{
				new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.error_title))
						.setMessage(getString(R.string.file_missing_msg))
						.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
		}

	}
	/**
	 * Returns media_path from the cursor's last row, or null when there is no row.
	 */
	private String getMediaPath(long key, int type){
		String strPath = null;
		Cursor cursor = bdb.getWaypointMedia(key, type);
		if(cursor != null){
			if( cursor.getCount() > 0){
				cursor.moveToLast();
				strPath = cursor.getString( cursor.getColumnIndexOrThrow("media_path"));
			}
			cursor.close();
		}
		return strPath;
	}

	private void showPlayAudioButton() {
		btnPlayAudio.setVisibility(View.GONE);
		String strPath = getMediaPath(dWayPointID, AUDIO_TYPE);
		if(strPath != null)
			btnPlayAudio.setVisibility(View.VISIBLE);
	}

	private void permissionCamera() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// Camera permission has not been granted.
			requestPermissions(new String[]{Manifest.permission.CAMERA},
					REQUEST_PERMISSION_CAMERA);
		} else {
			launchCamera();
		}
	}
	private void permissionMicrophone() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			// Microphone permission has not been granted.
			requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
					REQUEST_PERMISSION_MICROPHONE);
		} else {
			startRecordAudio();
		}
	}
	/**
	 * A grant continues the camera or the recording. A denial with a rationale offers Retry. A
	 * denial without one, such as after "don't ask again", opens the app's settings page. An empty
	 * result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			case REQUEST_PERMISSION_CAMERA:
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// Camera permission was not granted.
					if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
							Manifest.permission.CAMERA)) {
						new AlertDialog.Builder(getActivity())
								.setTitle(getString(R.string.permission_denied))
								.setMessage(getString(R.string.permission_camera_explanation))
								.setNegativeButton(getString(R.string.im_sure), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Toast.makeText(getActivity(), getString(R.string.permission_denied_camera),
												Toast.LENGTH_SHORT).show();
									}
								})
								.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										permissionCamera();
									}
								}).create().show();
					}else{
						Toast.makeText(getActivity(), getString(R.string.permission_denied_camera),
								Toast.LENGTH_SHORT).show();
						Intent intent = new    Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}

				} else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchCamera();
				}
				break;
			case REQUEST_PERMISSION_MICROPHONE:
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// Microphone permission was not granted.
					if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
							Manifest.permission.RECORD_AUDIO)) {
						new AlertDialog.Builder(getActivity())
								.setTitle(getString(R.string.permission_denied))
								.setMessage(getString(R.string.permission_microphone_explanation))
								.setNegativeButton(getString(R.string.im_sure), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Toast.makeText(getActivity(), getString(R.string.permission_denied_microphone),
												Toast.LENGTH_SHORT).show();
									}
								})
								.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										permissionMicrophone();
									}
								}).create().show();
					}else{
						Toast.makeText(getActivity(), getString(R.string.permission_denied_microphone),
								Toast.LENGTH_SHORT).show();
						Intent intent = new    Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}

				} else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRecordAudio();
				}
				break;
		}
	}

	private void noWaypointMessage()
		{

		}
}
