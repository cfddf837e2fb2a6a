/*
 * Lets the user walk the device's folders in a dialog and pick one, starting from a folder passed
 * to the constructor or from /mnt by default. The dialog lists the readable subfolders of
 * currentPath. Tapping a row enters that folder and selects it, the back icon moves to the parent,
 * and a row's radio button selects a folder without entering it. selectedPath holds the latest
 * choice and is shared by all these handlers. The positive button hands it to the host activity,
 * which onAttach has already cast to FolderChooserDialogListener.
 */
package com.garnevik.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garnevik.backcountrynavigator.library.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderChooserDialogFragment extends DialogFragment {
	
	private ListView listView; 
	private TextView currentPathTextView;
	private ImageView backButton;
	
	/**
	 * Used only when no start directory is supplied; the constructor and the saved arguments
	 * replace it.
	 */
	private File initialPath = new File("/mnt");
	private File currentPath;
	
	/**
	 * Each call to getSubdirectories assigns a new list to this field, and the adapter is rebuilt
	 * around that list.
	 */
	private ArrayList<String> subdirectories;
	/**
	 * Adapter position of the checked radio button, or -1 when no row is checked.
	 */
	private int selectedIndex = -1;
	
	/**
	 * Path returned on confirm: the most recent of an entered folder or a radio-selected row.
	 */
	private String selectedPath = initialPath.getAbsolutePath();;
	
	FolderChooserDialogListener dialogListener;
	
	public interface FolderChooserDialogListener {  
		public void onDialogPositiveClick(String directory) ;
	}

	public FolderChooserDialogFragment(){
	}
	
	public FolderChooserDialogFragment(String startDirectory){
		// Kept in the arguments too, so a dialog that the system recreates opens at the same folder.
		Bundle arguments = new Bundle();
		arguments.putString("startDirectory", startDirectory);
		setArguments(arguments);
		initialPath = new File(startDirectory);
		selectedPath = startDirectory;
	}
		
	@Override
	public void onAttach(Activity activity) {
		// The cast fails at attach time with a readable message, so a host that does not implement
		// the interface is caught before any button is pressed.
		super.onAttach(activity);
		 
	    // Verify that the host activity implements the callback interface
	    try {
	        // Keep the FolderChooserDialogListener so we can send events to the host
	        dialogListener = (FolderChooserDialogListener)activity;
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString()
	                + " must implement FolderChooserDialogListener");
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without arguments the /mnt default and its matching selectedPath remain.
		if (getArguments() != null) {
			initialPath = new File(getArguments().getString("startDirectory"));
			selectedPath = getArguments().getString("startDirectory");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.preference_storage_path_list, null);
		builder.setView(view);
		
		listView = (ListView) view.findViewById(R.id.pathsList);
		currentPathTextView = (TextView) view.findViewById(R.id.current_directory);
		backButton = (ImageView) view.findViewById(R.id.go_up_one_directory);
		
		subdirectories = getSubdirectories(initialPath);
		
		currentPath = initialPath;
		currentPathTextView.setText(currentPath.getAbsolutePath());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The folder name comes from the row's text and is joined to currentPath; with
				// currentPath /mnt and row "sdcard" this gives /mnt/sdcard.
				String directoryName = ((TextView)view.findViewById(R.id.directory_name)).getText().toString();
				File selectedDirectory = new File(currentPath.getAbsoluteFile() + File.separator + directoryName);
				// The comparison ignores case, so "BCNAV" is refused too; the warning leaves
				// selectedPath and the listing unchanged.
				if (!selectedDirectory.getName().equalsIgnoreCase("bcnav")) {
					// Set before changeDirectory, so a folder that cannot be entered still becomes
					// the selection while the list stays where it was.
					selectedPath = selectedDirectory.getAbsolutePath();
					changeDirectory(selectedDirectory);
				} else {
					new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.str_warning))
					.setMessage(getString(R.string.cannot_select_folder))
					.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create().show();
				}
			}
		});
		listView.setAdapter(new DirectoriesArrayAdapter(getActivity(), R.layout.preference_storage_path_list_item, 
				R.id.directory_name, subdirectories));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the filesystem root getParentFile returns null and the tap does nothing.
				if (currentPath.getParentFile() != null) {
					changeDirectory(currentPath.getParentFile());
				}
			}
		});
		// Only the positive button reports back; the negative handler is empty because the dialog
		// closes itself on either button.
		builder.setTitle(getString(R.string.choose_folder))
		.setPositiveButton(getString(R.string.choose_folder), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Send directory path back to calling activity
				dialogListener.onDialogPositiveClick(selectedPath);
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		return builder.create();
	}
	
	/**
	 * For a given path, return the names of the readable subdirectories in that path
	 */
	private ArrayList<String> getSubdirectories(File path) {
		// Also replaces the shared subdirectories field, not just the returned value.
		subdirectories = new ArrayList<>();
		File[] files = path.listFiles();
		// listFiles gives null when the path is not a directory or cannot be listed, which yields
		// an empty list.
		if (files == null) {
			return subdirectories;
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			// Plain files and unreadable folders are skipped; names keep the order listFiles
			// returns.
			if (file.isDirectory() && file.canRead()) {
				subdirectories.add(file.getName());
			}
		}
		return subdirectories;
	}
	
	/**
	 * Given a directory, get the subdirectories, and update the list view.
	 */
	private void changeDirectory(File directory) {
		if (!directory.isDirectory() || !directory.canRead()) {
			return;
		}
		subdirectories = getSubdirectories(directory);
		// A folder with no readable subfolders is not entered, so the list never becomes empty.
		if (subdirectories.size() == 0) {
			return;
		}
		// The old index referred to the previous listing, so no radio button is checked in the new
		// one.
		selectedIndex = -1;
		currentPathTextView.setText(directory.getPath());
		listView.setAdapter(new DirectoriesArrayAdapter(getActivity(), R.layout.preference_storage_path_list_item, 
				R.id.directory_name, subdirectories));
		// Updated last because row clicks and radio selections resolve names against currentPath.
		currentPath = directory;
	}
	
	/**
	 * Binds each folder name to a row that has a text view and a radio button, keeping the views
	 * in a holder stored as the row's tag.
	 */
	private class DirectoriesArrayAdapter extends ArrayAdapter<String> { 
		

		List<String> directories;  

		public DirectoriesArrayAdapter(Context context, int resource, int textViewResourceId,
				List<String> objects) {
			super(context, resource, textViewResourceId, objects);
			directories = objects;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			DirectoryViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.preference_storage_path_list_item, parent, false);
				
				viewHolder = new DirectoryViewHolder();
				viewHolder.directoryNameTextView = (TextView) convertView.findViewById(R.id.directory_name);
				viewHolder.directorySelectCheckbox = (RadioButton) convertView.findViewById(R.id.directory_select);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (DirectoryViewHolder) convertView.getTag();
			}
			viewHolder.directoryNameTextView.setText(directories.get(position));
			// The listener is attached on every bind because a recycled row may now show a
			// different position.
			viewHolder.directorySelectCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getPositionForView gives the adapter position; subtracting the first visible
					// position minus the headers converts it to a child index. With first visible
					// 5, no headers and position 7, the child index is 2.
					selectedIndex = listView.getPositionForView(v);
					
					int offset = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
					
					int visiblePosition = selectedIndex - offset;
					
					if( (listView.getFirstVisiblePosition() < visiblePosition) && 
					        (visiblePosition < listView.getLastVisiblePosition())){
					            Log.i("EUGIE", "Unable to get view for desired index, because it's not being displayed");
					}
					
				    View child = listView.getChildAt(visiblePosition);
				    TextView directoryNameTextView = (TextView) child.findViewById(R.id.directory_name);
				    String directoryName = directoryNameTextView.getText().toString();
				    // notifyDataSetChanged rebinds every visible row, so only the row whose
				    // position equals selectedIndex ends up checked.
				    selectedPath = currentPath.getAbsolutePath() + File.separator + directoryName;
					notifyDataSetChanged();
				}
			});
			
			viewHolder.directorySelectCheckbox.setChecked(selectedIndex == position ? true : false);
			
			return convertView;
		}
		
		private class DirectoryViewHolder {
			TextView directoryNameTextView;
			RadioButton directorySelectCheckbox;
		}
	}
}
