/*
 * Lists the XML map-source definitions kept in the "custom" folder under the app's file base and
 * lets the user use, edit or delete one. onCreate sets up the list and an add button that opens
 * the form activity. onResume rescans the folder, so files added or changed in the form show up on
 * return. Tapping an entry opens a three-choice dialog: "Use" sends the entry's name to the map
 * activity and closes this screen, "Edit / View" opens the form with the name passed as the
 * "filename" extra, and "Delete" asks for confirmation, removes the file and rescans.
 */
package com.garnevik.backcountrynavigator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.CustomMapSource;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class CustomMapSourceListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private String custompath = null;
	private CustomMapSource customMapSource = null;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.getInstance().setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custommapsource_list_layout);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// The path ends with a slash so a bare file name can be appended directly, as in
		// custompath + "trail" + ".xml".
		custompath = BCNSettings.FileBase.get() + "/custom/";
		listView = (ListView) findViewById(R.id.list_custommapsource);
		listView.setOnItemClickListener(this);

		customMapSource = new CustomMapSource(this, true);
		
		Button btn_addcustommapsearch = (Button) findViewById(R.id.btn_addcustommapsearch);
		btn_addcustommapsearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CustomMapSourceListActivity.this, CustomMapSourceFormActivity.class);
				startActivity(intent);
			}
		});
		
	}

	/**
	 * Rebuilds the list adapter from the folder contents; if storage is not mounted it returns and
	 * leaves the current list as it is.
	 */
	private void getXMLFile() {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return;
		}else {
			
			File directory = new File(custompath);
			// When the folder is missing it is created and the list is not filled, so the first
			// visit shows an empty list.
			if (!directory.exists()) 
				directory.mkdir();
			else {
				
				FileFilter fileFilter = new FileFilter() {
					
					@Override
					public boolean accept(File file) {
						if (file.isFile() && file.getName().toLowerCase().endsWith(".xml"))
							return true;
						
						return false;
					}
				};
				
				File[] files = new File(custompath).listFiles(fileFilter);
				// listFiles gives null when the path cannot be read as a directory; the previous
				// adapter then stays in place.
				if (files == null)
					return;
				List<String> list = new ArrayList<String>();
				
				// strip the ".xml" extension for display
				for (File file : files) {
					// Cutting the last four characters drops the extension, so "trail.xml" is
					// shown as "trail"; because the filter ignores case, "TRAIL.XML" is shown as
					// "TRAIL".
					list.add(file.getName().substring(0, file.getName().length() - 4));
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, list);
				
				listView.setAdapter(adapter);
			}

		}

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, View view, final int position, long arg) {
		// The position of each label sets the which value, 0 to 2, that the switch below handles.
		String[] items = { "Use", "Edit / View", "Delete" };
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (customMapSource != null) {
						// The list entry is the name without extension, and that name is what the
						// map activity receives.
						String filename = String.valueOf(parent
								.getItemAtPosition(position));
						
						startMapActivity(filename);
					}
					break;
				case 1:
					Intent intent = new Intent(CustomMapSourceListActivity.this,
							CustomMapSourceFormActivity.class);
					intent.putExtra("filename", String.valueOf(parent.getItemAtPosition(position)));
					startActivity(intent);					
					break; 
				case 2:
					AlertDialog alertDialog = confirmDeleteFile(String.valueOf(parent.getAdapter().getItem(position)));
					alertDialog.show();
					break;
				}
			}
		}).create().show();
	}

	private AlertDialog confirmDeleteFile(final String filename) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.confirm).setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false).setMessage(getString(R.string.str_custommapsource_msgdelete) + " " + filename + " ? ")
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Adds back the ".xml" that getXMLFile removed for display.
						File file = new File(custompath + filename + ".xml");
						if (file.exists() && file.isFile()) {
							if (file.delete()) {
								// The folder is rescanned only after a successful delete, so the
								// list drops the entry.
								getXMLFile();
							}
						} 

					}

				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		return alertDialog.create();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Scanning on every resume keeps the list in step with edits made in the form activity.
		getXMLFile();
	}

	private void startMapActivity(String mapPath) {
		Intent intent = new Intent();
		intent.setClass(this, BackCountryActivity.class);
		intent.setAction(BackCountryActivity.OPEN_LOCATION);
		intent.putExtra("Custom.Server", mapPath);
		startActivity(intent);
		// Finishing here removes this list from the back stack, so leaving the map does not return
		// to it.
		finish();

	}  
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:			
			NavUtils.navigateUpFromSameTask(this);
			return true;			
		}
		// Returning false leaves every other menu item to default handling.
		return false;
	}
	
}
