package com.garnevik.specimen.rootstorage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.StorageOptions;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.fragment.FolderChooserDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provides storage path selection. Users can select from a
 * list of suggested directories or browse for a location. The new path must be confirmed.
 */
 public class StoragePathChooser extends AppCompatActivity implements FolderChooserDialogFragment.FolderChooserDialogListener {

	/**
	 * Holds the chosen root directory only; the data folder actually used is this path plus
	 * "/bcnav".
	 */
	static final String PREFERENCE_KEY = "storage_path_preference";
	static final String STATE_SELECTED_SUGGESTION_INDEX = "selectedSuggestionIndex";
	static final String STATE_PROPOSED_PATH = "proposedPath";
	private File current;
	private String proposedPath;
    private RadioButton rdBtnDefault;
    private List<RadioButton> suggestionsRadioButtons = new ArrayList<>();
    /**
     * Index into suggestionsRadioButtons, or -1 while the proposal came from the default button,
     * the folder browser or nothing.
     */
    private int selectedSuggestionIndex = -1;
	private Button saveButton;
	private Context context;

	final ArrayList<String> externalStorage = new ArrayList<>();

	final ArrayList<String> internalStorage = new ArrayList<>();

    /*
     * This method is called automatically by Android when performing a
     * orientation change or other reconfigurations.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // save proposed path 
        savedInstanceState.putString(STATE_PROPOSED_PATH, proposedPath);
        // save selected suggestion
        savedInstanceState.putInt(STATE_SELECTED_SUGGESTION_INDEX, selectedSuggestionIndex);
        
        super.onSaveInstanceState(savedInstanceState);
    }
    
    /*
     * This method is called automatically by Android when performing a
     * orientation change or other reconfigurations.
     */
    @Override
    protected void  onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Set proposed path
        proposedPath = savedInstanceState.getString(STATE_PROPOSED_PATH);
        // Set selected suggestion
        selectedSuggestionIndex = savedInstanceState.getInt(STATE_SELECTED_SUGGESTION_INDEX);
        
        // This redraws the proposed-path panel and can show the app-files warning dialog again
        // after recreation.
        if (proposedPath != null){
        	setProposedStoragePath(proposedPath);
        }
        
        // onRestoreInstanceState runs after onCreate, so suggestionsRadioButtons has already been
        // rebuilt in the same order and the saved index names the same button.
        if (selectedSuggestionIndex != -1){
        	suggestionsRadioButtons.get(selectedSuggestionIndex).setChecked(true);
        }
    }
    
	@Override
	protected void onCreate(Bundle state) {
		// Called before super.onCreate and setContentView so the layout is inflated under this
		// theme.
		ThemeHelper.getInstance().setThemeNoActionBar(this);
		super.onCreate(state);
        context = this;
		setContentView(R.layout.storage_path_chooser);

		// get default file path
		File defaultFile = Environment.getExternalStorageDirectory();
		// With no saved preference, the external storage directory counts as the current path.
		String current_path = PreferenceManager
				.getDefaultSharedPreferences(this).getString(PREFERENCE_KEY,
						defaultFile.getAbsolutePath());
		current = new File(current_path);

        List<HashMap<String, String>> list = StorageOptions
                .getStorageOptionsWithSpaceInformation(this);

		// Add suggested path
		String absPath = defaultFile.getAbsolutePath();
		// Environment.isExternalStorageRemovable(File) exists from API 21 and throws
		// IllegalArgumentException when the path is not on a known storage device. In that case
		// the full suggestion list is shown.
		if (Build.VERSION.SDK_INT >= 21) { // if SDK is 21 or greater
			try {
				// check if the current_path represents a removable storage
				final boolean isCurrentRemovable = Environment.isExternalStorageRemovable(new File(current_path));

				// When the current root is removable storage, the only suggestion is the external
				// storage directory.
				if (isCurrentRemovable) {
					// current_path represents a removable storage
					// only the external storage directory is suggested
					addRadioButtonOnSuggestion(absPath, getSpaceInformation(defaultFile));
				} else {
					// current_path represents a non removable storage
					setSuggestionInternalAndExternal(list, current_path);
				}
			} catch (IllegalArgumentException illegalArgumentException){
				setSuggestionInternalAndExternal(list, current_path);
			}

		} else { // SDK below 21
			setSuggestionInternalAndExternal(list, current_path);
		}
		// Added after every inflated suggestion, so the default button always holds the last index
		// in the list.
		final RadioButton radioButtonDefaultOption = rdBtnDefault = (RadioButton) this
				.findViewById(R.id.rdbtn_set_default);

        // Add the default radio button to the
        // suggestions radio buttons list
        suggestionsRadioButtons.add(radioButtonDefaultOption);

		// add a listener to the group
		makeRadioGroup(suggestionsRadioButtons);

		saveButton = (Button) findViewById(R.id.storage_path_chooser_save);
		TextView current_path_text = (TextView) findViewById(R.id.current_storage_path);
		current_path_text.setText(current_path);

        // File.getFreeSpace and getTotalSpace need API 9.
        if (Build.VERSION.SDK_INT > 8){
            TextView current_space_info = (TextView) findViewById(R.id.current_space_info);
            current_space_info.setText(getSpaceInformation(current));
            current_space_info.setVisibility(View.VISIBLE);
        }

		TextView tv_storage_path_current_title = (TextView) findViewById(R.id.tv_storage_path_current_title);
		ImageView img_storage_path_current = (ImageView) findViewById(R.id.img_storage_path_current);

		if (Build.VERSION.SDK_INT >= 21) {
			try {
				// check if the current path represents a removable storage
				final boolean isCurrentRemovable = Environment.isExternalStorageRemovable(current);

				if (isCurrentRemovable) {
					// current path represents a removable storage
					tv_storage_path_current_title.setText(getString(R.string.external_storage_card));
					img_storage_path_current.setImageResource(
							ThemeHelper.getInstance().getStyleAttributeResourceId(this, R.attr.icon_sd_card));
				} else {
					// current path does not represent a removable storage
					tv_storage_path_current_title.setText(getString(R.string.internal_storage));
					img_storage_path_current.setImageResource(
							ThemeHelper.getInstance().getStyleAttributeResourceId(this, R.attr.icon_phone_memory));
				}
			} catch (IllegalArgumentException illegalArgumentException){
				tv_storage_path_current_title.setText("");
				img_storage_path_current.setImageResource(
						ThemeHelper.getInstance().getStyleAttributeResourceId(this, R.attr.icon_generic_memory));
			}
		} else { // Android SDK lower than 21
			// Below API 21 the storage kind is guessed from keywords in the path.
			checkPathForStorage(img_storage_path_current, tv_storage_path_current_title, current.getAbsolutePath());
		}


		TextView showFolderChooser = (TextView) findViewById(R.id.show_folder_chooser_dialog);
		showFolderChooser.setOnClickListener(browseButtonListener );

		Button cancel = (Button) findViewById(R.id.storage_path_chooser_cancel);
		cancel.setOnClickListener(cancelButtonListener);

		saveButton.setOnClickListener(saveButtonListener);

		// A CompoundButton keeps one OnCheckedChangeListener, so this replaces the group listener
		// from makeRadioGroup. It therefore unchecks the previous suggestion itself.
		rdBtnDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    String default_path = Environment.getExternalStorageDirectory().toString();
                    // While the default is chosen the index stays -1. After recreation that choice
                    // survives only through proposedPath.
                    if (selectedSuggestionIndex != -1){
                        suggestionsRadioButtons.get(selectedSuggestionIndex).setChecked(false);
                        selectedSuggestionIndex = -1;
                    }
                    setProposedStoragePath(default_path);
                }
            }
        });
	}


    /**
     * The warning comes first. The chosen folder returns through onDialogPositiveClick.
     */
    View.OnClickListener browseButtonListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			final AlertDialog.Builder warning = new AlertDialog.Builder(StoragePathChooser.this);
			warning.setTitle(StoragePathChooser.this.getString(R.string.str_warning))
					.setMessage(StoragePathChooser.this.getString(R.string.unrecommended_msg_storage));
			warning.setPositiveButton(StoragePathChooser.this.getString(R.string.default_continue),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// confirms that the user has understood the warning message
							FolderChooserDialogFragment myFragment = new FolderChooserDialogFragment();
							myFragment.show(getSupportFragmentManager(), "ROOT_STORAGE_FOLDER_CHOOSER");
						}
                    }).setNegativeButton(StoragePathChooser.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
                    });
			AlertDialog alertDialog = warning.create();
			alertDialog.show();
        }
    };

	private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	StoragePathChooser.this.finish();
        }
    };


    private View.OnClickListener saveButtonListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// Save path to shared preferences
    		File proposedStorageDir = new File(proposedPath);

			// An unwritable folder only gets a notice. Nothing is saved and the activity stays
			// open.
			if (!proposedStorageDir.canWrite()) {
				// cannot write to proposed path

				// show alert
				AlertDialog.Builder confirm = new AlertDialog.Builder(context);
				confirm.setTitle(proposedPath + getString(R.string.is_read_only))
						.setMessage(getResources().getString(R.string.storage_path_chooser_storage_read_only_notice))
						.setNegativeButton(getResources().getString(R.string.default_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// dismiss the dialog
									}
								});
				AlertDialog alertDialog = confirm.create();
				alertDialog.show();
			}

			else { // proposed directory has write permissions

				AlertDialog.Builder confirm = new AlertDialog.Builder(context);
				confirm.setTitle(
						getResources().getString(R.string.storage_path_chooser_storage_confirm_save)
						)
						.setMessage(
								getResources().getString(R.string.storage_path_chooser_storage_confirm_save_message)
										+ proposedPath + "/bcnav"
						)
						.setPositiveButton(getResources().getString( R.string.default_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										SharedPreferences settings = PreferenceManager
												.getDefaultSharedPreferences(context);
										SharedPreferences.Editor settingsEditor = settings.edit();

										settingsEditor.putString(PREFERENCE_KEY, proposedPath);
										// commit writes synchronously, so the value is stored
										// before finish closes the activity.
										settingsEditor.commit();
										// The preference keeps the bare root, while
										// BCNSettings.FileBase gets the "/bcnav" subfolder.
										BCNSettings.FileBase.set(proposedPath + "/bcnav");

										// close activity upon successful save
										StoragePathChooser.this.finish();
									}
								})
						.setNegativeButton(getResources().getString(R.string.default_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// dismiss the dialog
									}
								});
				AlertDialog alertDialog = confirm.create();
				alertDialog.show();
			}
    	}
    };


	@Override
	public void onDialogPositiveClick(String path) {
		// Null or empty means nothing usable was chosen. The user is told, and nothing changes.
		if (path == null || path.isEmpty()) {
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(StoragePathChooser.this);
			alertDialog.setTitle(StoragePathChooser.this.getString(R.string.error))
					.setMessage(StoragePathChooser.this.getString(R.string.invalid_path))
					.setNegativeButton(StoragePathChooser.this.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
			return;
		}
		// Parent of the chosen folder, e.g. "/storage/emulated/0/Maps" gives
		// "/storage/emulated/0". It is used to reopen the chooser one level up.
		String strPath = path.substring(0, path.lastIndexOf("/"));
		final File selectedFolder = new File(path);
		// Any capitalisation is refused. Because "/bcnav" is appended on save, picking that folder
		// would give ".../bcnav/bcnav".
		if (selectedFolder.getName().equalsIgnoreCase("bcnav")) {
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(StoragePathChooser.this);
			alertDialog.setTitle(StoragePathChooser.this.getString(R.string.str_warning))
					.setMessage(StoragePathChooser.this.getString(R.string.cannot_select_folder))
					.setNegativeButton(StoragePathChooser.this.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
			return;
		}
		// A writable pick clears any checked suggestion, so the radio state matches the browsed
		// path.
		if (selectedFolder.canWrite()) {
			if (selectedSuggestionIndex != -1) {
				suggestionsRadioButtons.get(selectedSuggestionIndex).setChecked(false);
				selectedSuggestionIndex = -1;
			}
			rdBtnDefault.setChecked(false);
			setProposedStoragePath(path);
			return;
		}
		// Captured by the listener below.
		String finalStrPath = strPath;
		new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.str_warning))
				.setMessage(this.getString(R.string.folder_not_writeable))
				.setNegativeButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// reopen the chooser at the parent folder
						FolderChooserDialogFragment myFragment = new FolderChooserDialogFragment(finalStrPath);
						myFragment.show(StoragePathChooser.this.getSupportFragmentManager(), "ROOT_STORAGE_FOLDER_CHOOSER");
					}
				}).create().show();
	}


    /*
     * Creates a radio button behavior on the group of specified radio buttons
     */
    private void makeRadioGroup(final List<RadioButton> rbs){
		// Gives radio-group behaviour to buttons in separate layouts. Unchecking the others fires
		// their listeners with false, which does nothing. Re-checking buttonView inside its own
		// listener is not broadcast again by CompoundButton, so this does not recurse.
		for (final RadioButton rb : rbs) {
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						// uncheck all other radio buttons
						for (RadioButton radioButton : rbs) {
							radioButton.setChecked(false);
						}
						buttonView.setChecked(true);
					}
				}
			});
		}
	}

	/*
	 * sets the proposed storage path to the specified path.
	 */
	private void setProposedStoragePath(String path){

		TextView tv_storage_path_proposed_title = (TextView) findViewById(R.id.tv_storage_path_proposed_title);
		ImageView img_storage_path_proposed = (ImageView) findViewById(R.id.img_storage_path_proposed);

		// Set before the dialog and the storage checks. Save and onSaveInstanceState read this
		// field.
		proposedPath = path;
		TextView proposed = (TextView) findViewById(R.id.proposed_path);
		proposed.setText(proposedPath);

        // File space queries need API 9.
        if (Build.VERSION.SDK_INT > 8){
            TextView proposed_path_space_info = (TextView) findViewById(R.id.proposed_path_space_info);
            proposed_path_space_info.setVisibility(View.VISIBLE);
            proposed_path_space_info.setText(getSpaceInformation(new File(proposedPath)));

        }
		findViewById(R.id.proposed).setVisibility(View.VISIBLE);

		// Returns null when shared storage is unavailable. In that case the warning is skipped and
		// save is enabled.
		final File ext = getExternalFilesDir(null);

		// Warn when the path lies inside the app's external files directory
		if (ext != null
				&& (path.equals(ext.getAbsolutePath()) || path
						.startsWith(ext.getAbsolutePath(), 0))) {
			// Matches any path whose text starts with the app's external files directory,
			// including that directory itself. Such files are removed when the app is uninstalled.
			// Until the dialog is answered, the save button keeps its previous state.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.str_warning));
			builder.setMessage(getString(R.string.external_storage));
			builder.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Continue
							saveButton.setEnabled(true);
						}
					});
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Do not continue
							saveButton.setEnabled(false);
						}
					});
			builder.create().show();
		} else {
			// Enable the save button
			saveButton.setEnabled(true);
		}

		// Same API 21 check as for the current path. An unknown device gives a blank title and the
		// generic icon.
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				// check if the current path represents a removable storage
				final boolean isCurrentRemovable = Environment.isExternalStorageRemovable(new File(proposedPath));

				if (isCurrentRemovable) {
					// current path represents a removable storage
					tv_storage_path_proposed_title.setText(getString(R.string.external_storage_card));
					img_storage_path_proposed.setImageResource(
							ThemeHelper.getInstance().getStyleAttributeResourceId(this, R.attr.icon_sd_card));
				} else {
					// current path does not represent a removable storage
					tv_storage_path_proposed_title.setText(getString(R.string.internal_storage));
					img_storage_path_proposed.setImageResource(
							ThemeHelper.getInstance().getStyleAttributeResourceId(this, R.attr.icon_phone_memory));
				}
			} catch (IllegalArgumentException illegalArgumentException){
				tv_storage_path_proposed_title.setText("");
				img_storage_path_proposed.setImageResource(
						ThemeHelper.getInstance().getStyleAttributeResourceId(this, R.attr.icon_generic_memory));
			}
		} else { // Android SDK lower than 21
			checkPathForStorage(img_storage_path_proposed, tv_storage_path_proposed_title, proposedPath);
		}
	}

    /*
     * Returns space information formated to readable format.
     */
    private String getSpaceInformation(File file){

        // For a path not on any partition, getFreeSpace and getTotalSpace return 0, so both sizes
        // show as zero.
        String freeSpace = Formatter.formatShortFileSize(this, file.getFreeSpace());
        String totalSpace = Formatter.formatShortFileSize(this, file.getTotalSpace());
        return freeSpace
                + getResources().getString(R.string.storage_space_info_free)
                + totalSpace
                + getResources().getString(R.string.storage_space_info_total);
    }
    
	/*
	 * Dynamically add a Radio Button to the Suggestion List Layout
	 * with specified path
	 */
	private void addRadioButtonOnSuggestion(final String path, String spaceInformation){

		// get the suggestion container
		LinearLayout suggestionsLayout = (LinearLayout)this.findViewById(R.id.suggestions);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String pathTextTitle = "";
		int icon_attr = 0;
		// Inflated without a parent, so layout params on the root of storage_suggestion are not
		// applied.
		final View addView = inflater.inflate(R.layout.storage_suggestion, null);
		LinearLayout linearLayout = (LinearLayout) addView.findViewById(R.id.browse_path);
		final RadioButton radio = (RadioButton) addView.findViewById(R.id.radio_button);

		TextView textView = (TextView) addView.findViewById(R.id.path);
		TextView titleTextView = (TextView) addView.findViewById(R.id.tv_storage_suggestion_title);
		ImageView img_icon = (ImageView) addView.findViewById(R.id.img_icon);


		// Add the new radio button to the radio buttons list
		// so that we can keep track of radio buttons to include in radio
		// groups.
		suggestionsRadioButtons.add(radio);

		pathTextTitle = isExternalStorageText(path);
		icon_attr = isExternalStorageIcon(path);

		textView.setText(path);
		titleTextView.setText(pathTextTitle);
		img_icon.setImageResource(ThemeHelper.getInstance().
				getStyleAttributeResourceId(this, icon_attr));

		// With null space text, the space_info view keeps its visibility from the layout.
		if (spaceInformation != null){
            TextView freeSpace = (TextView) addView.findViewById(R.id.space_info);
            freeSpace.setVisibility(View.VISIBLE);
            freeSpace.setText(spaceInformation);
		}

		// A row click must check the radio itself. A direct radio click is already checked by the
		// radio, so that listener only records the index.
		linearLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setProposedStoragePath(path);
                selectedSuggestionIndex = suggestionsRadioButtons.indexOf(radio);
                radio.setChecked(true);
            }
        });

		radio.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setProposedStoragePath(path);
                // retrieve the index of the selected radio button from the list of known suggestions radio buttons
                selectedSuggestionIndex = suggestionsRadioButtons.indexOf(v);
            }
        });

		// Add the button to the layout
		suggestionsLayout.addView(addView);
		// Add the divider
		suggestionsLayout.addView(inflater.inflate(R.layout.divider, null));
	}

	private void checkPathForStorage(ImageView img_storage_navigator,
									 TextView tv_storage_title,
									 String path){
		String pathTextTitle = "";
		int icon_int = 0;

		// 0 is internal, 1 is removable card, and 2 is unknown, which gets a blank title and the
		// generic icon.
		switch(isInternalStorage(path)) {
			case 0:
				pathTextTitle = getString(R.string.internal_storage);
				icon_int = R.attr.icon_phone_memory;
				tv_storage_title.setText(pathTextTitle);
				img_storage_navigator.setImageResource(ThemeHelper.getInstance().
						getStyleAttributeResourceId(this, icon_int));
				break;

			case 1:
				pathTextTitle = getString(R.string.external_storage_card);
				icon_int = R.attr.icon_sd_card;
				tv_storage_title.setText(pathTextTitle);
				img_storage_navigator.setImageResource(ThemeHelper.getInstance().
						getStyleAttributeResourceId(this, icon_int));
				break;

			case 2:
				tv_storage_title.setText("");
				icon_int = R.attr.icon_generic_memory;
				img_storage_navigator.setImageResource(ThemeHelper.getInstance().
						getStyleAttributeResourceId(this, icon_int));
				break;
		}
	}

	/*
	 * Utility method that will
	 * check if specific path is containing
	 * the keyword of external storage card.
	 * @return 1 if the path contains an external storage keyword,
	 * 0 if it contains an internal storage keyword, else 2
	 */
	private int isInternalStorage(String path) {
		// change to all lowercase Letter
		path = path.toLowerCase();

		// check if path contains keywords to external sd card
		if (path.contains("extsdcard") ||
				path.contains("sdcard1") ||
				path.contains("sdcard2") ||
				path.contains("ext_sd") ||
				path.contains("microsd")
				) {
			// it is external
			return 1; // it is external
		} else if (path.contains("emulated") ||
				// checks if it is not the internal path just to be sure
				path.contains("sdcard0")
				) {
			// Reached only when no card keyword matched, so a path holding both kinds counts as
			// external. "/mnt/extSdCard" gives 1, "/storage/emulated/0" gives 0, and "/mnt/sdcard"
			// gives 2.
			return 0; // it is internal
		}

		// unable to determine the path, return 2
		return 2;
	}

	/*
	 * sets the internal and external storage path
	 */
	private void setSuggestionInternalAndExternal(List<HashMap<String, String>> list, String current_path) {
		// show internal path first

		boolean flag_show_internal_storage = true;
		// Paths in the list are compared to this to avoid proposing the current root.
		String default_storage_path = Environment.getExternalStorageDirectory().
				getAbsolutePath();

		// An empty list adds no suggestions. Each map holds a path under KEY_PRIMARY_TEXT and its
		// space text under KEY_SECONDARY_TEXT.
		for (HashMap<String, String> storage_info : list) {
			String key_primary = "KEY_PRIMARY_TEXT";
			String key_secondary = "KEY_SECONDARY_TEXT";

			// From API 19 the first entry is never read. The external storage directory takes its
			// place, and it is skipped when it already is the current path.
			if (flag_show_internal_storage && Build.VERSION.SDK_INT >= 19) {
				// get the external storage path
				String internal_storage_path =
						Environment.getExternalStorageDirectory().
								getAbsolutePath();

				// get the internal space information
				String internal_space_info = getSpaceInformation(
						new File(internal_storage_path));

				// the current storage path is not added
				if (!internal_storage_path.equals(current_path)) {
					addRadioButtonOnSuggestion(
							internal_storage_path,
							internal_space_info
					);
				}
			} else {
				String path = storage_info.get(key_primary);
				String path_space_info = storage_info.get(key_secondary);

				// An entry equal to the current root is swapped for the default directory, unless
				// the current root is that directory. From API 19 the default directory was
				// already added from the first entry, so such an entry is skipped.
				if (path.equals(current_path) && !path.equals(default_storage_path)) {
					if (Build.VERSION.SDK_INT >= 19) {
						continue;
					}
					// current path matches this path
					// replace with default storage path
					path = default_storage_path;
					path_space_info = getSpaceInformation(
							new File(path));
				}

				addRadioButtonOnSuggestion(path, path_space_info);
			}
			// Only the first iteration can take the internal branch.
			flag_show_internal_storage = false;
		}
	}

	/**
	 * The title is blank when the device is unknown (exception on API 21+, code 2 below it).
	 */
	private String isExternalStorageText(String path) {
		String pathTextTitle = "";
			if (Build.VERSION.SDK_INT >= 21) {
				try {
					// check if the selected_path path represents a removable storage
					final boolean isSelectedRemovable = Environment.isExternalStorageRemovable(new File(path));

					if (isSelectedRemovable) {
						// current path represents a removable storage
						pathTextTitle = getString(R.string.external_storage_card);
					} else {
						// current path does not represent a removable storage
						pathTextTitle = getString(R.string.internal_storage);
					}
				} catch (IllegalArgumentException illegalArgumentException){
					// do nothing
				}
			} else { // Android SDK lower than 21
				switch (isInternalStorage(path)) {
					case 0:
						pathTextTitle = getString(R.string.internal_storage);
						break;
					case 1:
						pathTextTitle = getString(R.string.external_storage_card);
						break;
					case 2:
						break;
					// isInternalStorage returns only 0, 1 or 2, so this branch is never taken.
					default:
						pathTextTitle = null;
						break;
				}
			}
		return pathTextTitle;
	}

	/*
	 * return the icon resource for the suggestion item
	 */
	private int isExternalStorageIcon(String path){
		// On API 21+ an unknown device gets the generic icon. Below API 21 the keyword codes
		// decide.
		int icon_attr = 0;
			if (Build.VERSION.SDK_INT >= 21) {
				try {
					// check if the selected_path path represents a removable storage
					final boolean isSelectedRemovable = Environment.isExternalStorageRemovable(new File(path));

					if (isSelectedRemovable) {
						// current path represents a removable storage
						icon_attr = R.attr.icon_sd_card;
					} else {
						// current path does not represent a removable storage
						icon_attr = R.attr.icon_phone_memory;
					}
				} catch (IllegalArgumentException illegalArgumentException){
					icon_attr = R.attr.icon_generic_memory;
				}
			} else { // Android SDK lower than 21
				switch (isInternalStorage(path)) {
					case 0:
						icon_attr = R.attr.icon_phone_memory;
						break;
					case 1:
						icon_attr = R.attr.icon_sd_card;
						break;
					case 2:
						icon_attr = R.attr.icon_generic_memory;
						break;
				}
			}
			return icon_attr;
	}


}
