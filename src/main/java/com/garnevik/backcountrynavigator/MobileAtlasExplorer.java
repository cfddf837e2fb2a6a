/*
 * Lets the user browse folders and pick a file-based atlas to open on the map. Each directory
 * listing is built by MobileAtlasAdapter, which tests every non-hidden subfolder and every
 * .sqlitedb or .map file with the matching atlas server. It keeps all such folders, but only the
 * files that open as an atlas. Rows that resolve to an atlas carry its Uri as the tag of the row's
 * text view and are coloured green. Tapping one of those rows saves its folder and starts
 * BackCountryActivity with that Uri. The path label also serves as state: the Up button parses it
 * back, so getDir must keep writing the location prefix followed by the path.
 */
package com.garnevik.backcountrynavigator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.DBAtlasServer;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.map.MobileAtlasServer;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.utils.StorageOptions;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File-manager-like list used to open a file-based atlas.
 */
public class MobileAtlasExplorer extends AppCompatActivity implements AdapterView.OnItemClickListener{
	
	private ListView listExplorer;
	private MobileAtlasAdapter mAdapter;
	private TextView myPath;  	
	private Button btnHome,btnExternal,btnUp;	
	private SharedPreferences mPref;
	public static final String PREV_FOLDER_MOBILE_ATLAS_KEY="prev_folder_mobile_atlas";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.getInstance().setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer_main);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The same preferences file is written in onItemClick, which stores the last folder and
		// the storage type read back here.
		mPref=getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences",MODE_PRIVATE);
		
		TextView tvBanner=findViewById(R.id.tv_file_browsing);
		tvBanner.setVisibility(View.GONE);
		
		myPath = (TextView)findViewById(R.id.path);
    	btnUp=(Button)findViewById(R.id.btn_up_folder);
    	btnHome=(Button)findViewById(R.id.btn_root_folder);
    	btnExternal=(Button)findViewById(R.id.btn_external_folder); 
    	
    	listExplorer=(ListView) findViewById(R.id.list_file_explorer);
    	
    	// With no saved folder, browsing starts in the public Downloads directory. After an atlas
    	// has been opened, browsing starts in the folder that held it.
    	String lastUsedPath = mPref.getString(PREV_FOLDER_MOBILE_ATLAS_KEY,Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
		File file = new File(lastUsedPath);
		// A failed mkdirs is ignored; listFiles then returns null and the list is simply empty.
		if(!file.exists())
			file.mkdirs();
		loadDir(file.getPath());
		listExplorer.setOnItemClickListener(this);
		
		btnUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current folder is recovered by removing the location prefix from the label
				// text. For example, prefix plus "/storage/emulated/0/Download" yields that path,
				// and its parent "/storage/emulated/0" is loaded next.
				String currentPath = String.valueOf(myPath.getText());
				if(currentPath!=null){					
					currentPath = currentPath.replace(getString(R.string.location_colon), "");					
					File mCurFile = new File(currentPath);								
					// At the filesystem root getParent would return null, so Up does nothing
					// there.
					if(!(mCurFile.getAbsolutePath().equalsIgnoreCase("/"))){
						loadDir(mCurFile.getParent());	
					}
				}
			}
		});

		// Goto Internal Storage
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDir(StorageOptions.INTERNAL_ROOT);
				// The toast appears only when the external button is visible, that is, when a
				// second storage exists to tell apart.
				if(btnExternal.getVisibility()==View.VISIBLE)
					Toast.makeText(MobileAtlasExplorer.this, "Internal Storage", Toast.LENGTH_SHORT).show();
			}
		});
		
		// The external button is made visible only here, on API 19 or later when an external path
		// is found.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			final String extPath = StorageOptions.getExternalStoragePath(this);
			if (extPath!=null) {
				btnExternal.setVisibility(View.VISIBLE);
				// Goto External Storage
				btnExternal.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(MobileAtlasExplorer.this, "External Storage", Toast.LENGTH_SHORT).show();
						loadDir(extPath);
					}
				});
			}
		}
	}

	
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		MobileAtlasAdapter.FileRecord mData = (MobileAtlasAdapter.FileRecord) mAdapter.getItem(position);
		Log.e("LLLLNNNN---->>>>", "Path: "+mData.path);				
		File selectedFile = new File(mData.path);
		
		// getView sets this tag only for records with an atlas Uri, so a non-null tag means the
		// row is a recognised atlas. This holds even for folders that are atlases.
		TextView tView = (TextView)v.findViewById(R.id.rowtext);
		if (tView.getTag()!=null) {
			// Marks the storage type as a prebuilt map. It also remembers the atlas's parent
			// folder so the next visit opens where this atlas lives.
			SharedPreferences.Editor edit = getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", MODE_PRIVATE).edit();
			edit.putString("cmapstorage", "prebuilt_map");
			edit.commit();
			
			edit.putString(PREV_FOLDER_MOBILE_ATLAS_KEY, selectedFile.getParent());
			edit.commit();
			
			Uri look = (Uri) tView.getTag();
			Intent intent = new Intent();
	    	intent.setClass(this,BackCountryActivity.class);
	    	intent.setAction(BackCountryActivity.OPEN_LOCATION);
	    	intent.setData(look);
	    	// The center may be null, in which case the coordinate extras are not added.
	    	Position pos = mData.center;
	    	if (pos != null) {
	    		intent.putExtra("com.garnevik.backcountrynavigator.Longitude", pos.lon);
	    		intent.putExtra("com.garnevik.backcountrynavigator.Latitude", pos.lat);
	    	}
	    	
	    	if (intent.getData() != null) {
	    		// The explorer finishes after starting the map, so Back from the map does not
	    		// return to this list.
	    		startActivity(intent);
	    		finish();
	    	}else {
	    		Toast.makeText(this, R.string.filetype_not_recognized, Toast.LENGTH_SHORT);
	    	}
		}else{
			// Non-atlas rows are folders. Only readable ones are entered; an unreadable one shows
			// a dialog.
			if(selectedFile.isDirectory()){
				if(selectedFile.canRead())
					mAdapter.getDir(selectedFile.getPath());
				else{
					// The OK button has an empty handler; it only dismisses the dialog.
					new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle("[" + selectedFile.getName() + "] " + getString(R.string.folder_cannot_be_read))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
				}
			}		
		}

	}	
	
	/**
	 * Each call builds a new adapter, whose constructor lists the folder and sets the path label.
	 */
	private void loadDir(String path) {
		mAdapter = new MobileAtlasAdapter(path);
		listExplorer.setAdapter(mAdapter);
	}

	
	class MobileAtlasAdapter extends BaseAdapter {
	  	    private String root= "/";
	  		/**
	  		 * Stays null until getDir runs from the constructor. Each getDir call replaces the
	  		 * list rather than appending to it.
	  		 */
	  		List<FileRecord> records=null;	   
	        private LayoutInflater mLayoutInflater=getLayoutInflater();          
	        
	        /**
	         * Constructor. Load the file list of specified directory.
	         * @param mDirPath full path of the directory to load
	         */
	        MobileAtlasAdapter(String mDirPath){
				super(); 
				getDir(mDirPath);
			}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int i) {
			return records.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
					
		/**
		 * Load the file list of the specified directory
		 * @param mDirPath full path of the folder to be loaded
		 */
		private void getDir(String mDirPath){
		    
			// The Up button depends on this exact format of prefix followed by full path.
			myPath.setText(getString(R.string.location_colon)+mDirPath);
			
			records=new ArrayList<FileRecord>();
								
			File mFile=new File(mDirPath);
			// listFiles returns null for a missing or unreadable folder, leaving the list empty.
			File[] mFileList = mFile.listFiles();
			mFile.listFiles((FileFilter) null);
			
			if (mFileList != null) {
				for (int i = 0; i < mFileList.length; i++) {

					// Only folders are skipped for a leading dot; hidden files with a matching
					// extension are still tested.
					if (mFileList[i].isDirectory()
							&& !mFileList[i].getName().startsWith(".")) {

						// A folder that opens as an atlas keeps isDirectory true but also gets a
						// Uri. It is shown with a folder icon in green, and tapping it opens the
						// atlas instead of entering the folder.
						MobileAtlasServer server= MobileAtlasServer.create(mFileList[i].getPath());

						if (server != null) {
							records.add(new FileRecord(mFileList[i].getName(),mFileList[i].getPath(),server.getUri(),server.getCenter(),true));
						}
						else {
							records.add(new FileRecord(mFileList[i].getName(),mFileList[i].getPath(),true));
						}
					} else if (mFileList[i].getName().toLowerCase()
							.endsWith(".sqlitedb")) {

						DBAtlasServer server = DBAtlasServer.create(mFileList[i].getPath());
						if (server!=null) {
							records.add(new FileRecord(mFileList[i].getName(),mFileList[i].getPath(),server.getUri(),server.getCenter(),false));
						}

					} else if (mFileList[i].getName().toLowerCase().endsWith(".map")) {
						MapsForgeAtlasServer server = MapsForgeAtlasServer.create(mFileList[i].getPath(),MobileAtlasExplorer.this.getApplicationContext());
						if (server!=null) {
							records.add(new FileRecord(mFileList[i].getName(),mFileList[i].getPath(),server.getUri(),server.getCenter(),false));
						}
					}					
				}
			}	
			
			// Sorting is by name only, ignoring case, so folders and atlas files are interleaved
			// rather than grouped.
			Collections.sort(records, new Comparator<FileRecord>() {

				@Override
				public int compare(FileRecord o1, FileRecord o2) {
					
					return o1.name.compareToIgnoreCase(o2.name);
				}
			});
			// Needed when getDir reloads an adapter already attached to the ListView.
			notifyDataSetChanged();
		}
		
		public boolean isAtlas(int postion){
			return false;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			ViewHolder mHolder;
			View mView;
			
			// Rows are recycled through ViewHolder. The default text colours are captured at first
			// inflation so a recycled row can be restored after being painted green.
			if(convertView==null){
				mHolder = new ViewHolder();											
				mView = mLayoutInflater.inflate(R.layout.row, null);				
				mHolder.tvContent = (TextView) mView.findViewById(R.id.rowtext);
				mHolder.defaultTextColors = mHolder.tvContent.getTextColors();
				mHolder.imgIcon = (ImageView) mView.findViewById(R.id.img_row_icon);
				
				mView.setTag(mHolder);							
			}
			else{
				mHolder=(ViewHolder)convertView.getTag();						
				mView=convertView;
			}			
		
			FileRecord mFileRecord = records.get(pos);
			
			if(mFileRecord.name.equalsIgnoreCase(root)){
				mHolder.imgIcon.setImageResource(R.drawable.icn_folder_home_dark);
				mHolder.tvContent.setText(getString(R.string.root_folder));
				
			}else if(mFileRecord.name.equalsIgnoreCase("../")){
				mHolder.imgIcon.setImageResource(R.drawable.icn_folder_up_dark);
				mHolder.tvContent.setText(getString(R.string.up_folder));
			}else if (mFileRecord.isDirectory) {

				// The folder icon is resolved from a theme attribute so it follows the active
				// theme.
				mHolder.imgIcon.setImageDrawable(getResources().getDrawable(
						ThemeHelper.getInstance().getStyleAttributeResourceId(MobileAtlasExplorer.this,
								R.attr.icon_folder)));
				mHolder.tvContent.setText(mFileRecord.name);
			} else {
				mHolder.imgIcon.setImageResource(android.R.color.transparent);
				mHolder.tvContent.setText(mFileRecord.name);
			}
			
			// Both branches reset the tag and colour because rows are recycled. Otherwise a reused
			// row would keep a previous atlas's Uri, and onItemClick would open that atlas.
			if (mFileRecord.uri!= null) {
				mHolder.tvContent.setTag(mFileRecord.uri);
				mHolder.tvContent.setTextColor(getResources().getColor(R.color.solid_green));
			}
			else {
				mHolder.tvContent.setTag(null);
				mHolder.tvContent.setTextColor(mHolder.defaultTextColors);
			}
									
			return mView;
		}
	
		/**
		 * A null uri marks a record that is not an atlas; center can be null even when uri is set.
		 */
		class FileRecord {
			FileRecord(String aName, String aPath, Uri aUri) {
				name = aName;
				path = aPath;
				uri = aUri;
			}
			FileRecord(String aName, String aPath, Uri aUri, Position aCenter, boolean aDirectory ) {
				name = aName;
				path = aPath;
				uri = aUri;
				center = aCenter;
				    isDirectory = aDirectory;
			}

			FileRecord(String aName, String aPath, boolean aDirectory) {
				name = aName;
				path = aPath;
				isDirectory = aDirectory;
			}
			
			String name;
			String path;
			Uri uri = null;
			Position center;
			boolean isDirectory;
		}
	}

	public static class ViewHolder {
		public ImageView imgIcon;
		public TextView tvContent;
		public ColorStateList defaultTextColors;
	}
	
}
