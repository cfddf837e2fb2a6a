/*
 * Builds a trail search from a free-text term, a proximity chosen in a spinner, and a set of
 * activity types, then passes them to SearchResultsActivity together with the latitude and
 * longitude from the launching intent. onCreate starts FetchActivity, which loads the activity
 * types in the background and puts an "All activities" entry with id 0 first. Until that list
 * arrives, the activities button only shows a retry toast. The picker dialog keeps
 * mSelectedActivities in step with the checked rows and rewrites the button label, and the search
 * button reads that list when it builds the intent. Another button opens MyTripsActivity when a
 * username is stored, or LoginActivity otherwise.
 */
package com.garnevik.specimen.everytrail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.os.AsyncTask;
import com.garnevik.specimen.everytrail.objects.ETActivity;
import com.garnevik.specimen.everytrail.util.EveryTrailAPI;
import com.garnevik.specimen.everytrail.util.Utilities;
import com.garnevik.specimen.places.PlacesImporterService;

import java.util.ArrayList;

public class SearchActivity  extends AppCompatActivity {
    /**
     * Used when logging a proximity value that cannot be parsed.
     */
    private static final String LOG_TAG = SearchActivity.class.getSimpleName();
	EditText mSearchTermET = null;
	Button mSearchB = null;
	Spinner mXMilesSP = null;
	Button mActivitiesB = null;
	Button mMyTrailsB = null;
	ArrayAdapter<ETActivity> mActivitiesSpinnerArrayAdapter = null;
	/**
	 * Replaced only by FetchActivity.onPostExecute; it stays empty until then, which is what the
	 * activities button checks.
	 */
	ArrayList<ETActivity> mActivities = new ArrayList<ETActivity>();	
	/**
	 * Ids of the checked activity types. An empty list stands for all activities.
	 */
	ArrayList<Integer> mSelectedActivities = new ArrayList<Integer>();
	Context mContext = this;
	public ProgressBar progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		ThemeHelper.getInstance().setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specimen_search);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Both coordinates fall back to 0 when the launching intent lacks them; they are final so
		// the search click handler can capture them.
		final double longitude = getIntent().getDoubleExtra("longitude", (double) 0);
		final double latitude = getIntent().getDoubleExtra("latitude", (double) 0);		
		mSearchTermET =  findViewById(R.id.searchTermET);
		progress =  findViewById(R.id.progressBar1);
		mSearchB =  findViewById(R.id.searchB);
		mSearchB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Checked first, so no results screen is opened without a connection.
				if(!is_Internet()){
					Toast.makeText(mContext, "No internet.Please check your internet connection and try again", Toast.LENGTH_LONG).show();
					return;
				}
				String search_term = mSearchTermET.getText() + "";
				// mXMilesSP is assigned later in onCreate, but before any click can reach this
				// handler.
				String xmiles = mXMilesSP.getSelectedItem() + "";				
				Intent myintent = new Intent(SearchActivity.this.mContext, SearchResultsActivity.class);
				
				myintent.putExtra("latitude", latitude);
				myintent.putExtra("longitude", longitude);
				myintent.putExtra("searchTerm", search_term);
				
				//get the xmiles
				if (!xmiles.equalsIgnoreCase("unlimited")) {
					int lastIndex = xmiles.indexOf(" m");
					String xmiles_slice = xmiles.substring(xmiles.indexOf("n ") + 1, lastIndex).trim();
					try {
						myintent.putExtra("proximity", Double.parseDouble(xmiles_slice));
					} catch (NumberFormatException e) {
						myintent.putExtra("proximity", 0);
						Log.e(LOG_TAG, e.getMessage());
					}

				} else {
					//add zero as proximity to the intent extra
					myintent.putExtra("proximity", 0);
				}

				//retrieve the selected activities
				if (mSelectedActivities.size() > 0) {
					// Added only when something is selected; a search without this extra covers
					// all activities.
					myintent.putExtra("activities", mSelectedActivities);
				}
				SearchActivity.this.startActivity(myintent);
			}
		});
		//display the list of proximity to search in
		mXMilesSP =  findViewById(R.id.xmilesSP);
		ArrayAdapter<CharSequence> xmilesSP_adapter = ArrayAdapter.createFromResource(
				this, R.array.xMiles, android.R.layout.simple_spinner_item);
		xmilesSP_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mXMilesSP.setAdapter(xmilesSP_adapter);

		//button which launches a list of all the activities
		mActivitiesB = findViewById(R.id.allactivitiesSP);
		mActivitiesB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty list means the fetch has not finished, or failed and left the initial
				// empty list in place.
				if (mActivities != null && mActivities.size() == 0) {
					Toast.makeText(mContext, R.string.loading_please_retry,
							Toast.LENGTH_SHORT).show();
				} else {

					displayActivities();
				}
			}			
		});
		
		//display mytrails
		mMyTrailsB =  findViewById(R.id.mytrailsB);
		mMyTrailsB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A non-empty stored username is taken as being logged in.
				if(!Utilities.getUsername(mContext).equalsIgnoreCase("")){
				startActivity(new Intent(mContext, MyTripsActivity.class));
				}else{
					startActivity(new Intent(mContext, LoginActivity.class));
				}
			}
		});
		
		
		
		
		//calls an asynch task which fetches the activities
		new FetchActivity().execute();
		//Start showing progress bar
		progress.setVisibility(View.VISIBLE);
		
		
	}
	
	//checks whether there is an active internet connection and returns true if there is an active connection, else return false   .
	public boolean is_Internet(){
		// Returns false both when there is no active network and when there is one that is not
		// connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    if (activeNetwork == null){
	    	return false;
	    }
        boolean isConnected = activeNetwork.isConnected();
        if(isConnected){
        	return true;
        }else{
        	return false;
        }
        
    }
	
	/**
	 * Shows the fetched activity types as a multi-choice list, pre-checks the current selection,
	 * and updates the selection and the button label on every row click.
	 */
	private void displayActivities() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.specimen_multichoice);
		dialog.setTitle(getString(R.string.SELECT_ACTIVITIES_BUTTON_TXT));

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		// This separately inflated view replaces the dialog content before show(), so the list and
		// close button found here are the ones on screen.
		View view = LayoutInflater.from(mContext).inflate(R.layout.specimen_multichoice, null);
		final ListView list = (ListView) view.findViewById(R.id.multichoiceList);

		if (mActivities != null && mActivities.size() > 0) {
			list.setAdapter(new ArrayAdapter<ETActivity>(mContext, android.R.layout.simple_list_item_multiple_choice, mActivities));
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		    //update list to show which activities are selected 
			if (mSelectedActivities != null && mSelectedActivities.size() > 0) {
				// Checks every row whose id appears in the selection, comparing each activity with
				// each selected id.
				for (int i=0; i<mActivities.size();i++){
					for(int j=0; j<mSelectedActivities.size();j++){
						if(mActivities.get(i).getId() == mSelectedActivities.get(j)){
							list.setItemChecked(i, true);
						}
					}
				}
			} else {//default Activity --> All Activities
			        // With nothing selected, row 0, the "All activities" entry added by
			        // FetchActivity, is checked.
			        list.setItemChecked(0, true);
			}

		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			//adds the selection to the list of selected Activities 
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				
				// The row's check state has already toggled when this runs, so the id is added
				// when it is now checked and removed when not. Integer.valueOf makes remove()
				// delete by value rather than by index.
				if (list.isItemChecked(position)) {
					mSelectedActivities.add(Integer.valueOf(mActivities.get(position).getId()));
				} else {
					mSelectedActivities.remove(Integer.valueOf(mActivities.get(position).getId()));
				}
				// The label is rebuilt from scratch on each click: this prefix, each selected name
				// followed by ", ", then " ]".
				mActivitiesB.setText(R.string.activities_colon_bracket);
				
				if (mSelectedActivities.size() == 0) {//sets the default Activity
				   mActivitiesB.setText(R.string.activities_brackets_all);
				   mActivitiesB.setTextSize(15.0f);
				   return;
				}
				for (ETActivity eta:mActivities) {
					for (Integer etaID:mSelectedActivities) {
						// Selecting id 0 clears the whole selection and resets the label to all,
						// so a selection of [3, 0] becomes empty.
						if (etaID == 0) {
							mActivitiesB.setText(R.string.activities_brackets_all);
							mActivitiesB.setTextSize(15.0f);
							mSelectedActivities.clear();
							return;
						}
						if (etaID == eta.getId()) {
							// Names are appended in mActivities order, not in the order they were
							// selected.
							mActivitiesB.setText(mActivitiesB.getText() + eta.getName() + ", ");
							mActivitiesB.setTextSize(10.0f);
						}
					}
				}
				mActivitiesB.setText(mActivitiesB.getText() + " ]");
			}
		});
		
		//dismisses the dialog
		 Button closeB = (Button) view.findViewById(R.id.multichoicedismissB);
		 closeB.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
		 dialog.dismiss();
		 }
		 });
		 dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Lists the entries of R.array.countries and takes the text between the first "(" and the
	 * first ")" as the country, so "Norway (NO)" gives "NO". It then starts PlacesImporterService
	 * with that value under "COUNTRY".
	 */
	private void displayCountries() {
		final CharSequence[] items = getResources().getStringArray(R.array.countries);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_a_country);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String name = items[item].toString();
				String country = name.substring(name.indexOf("(") + 1,
						name.indexOf(")"));
				Toast.makeText(getApplicationContext(), name, Toast.LENGTH_SHORT).show();
				//load places/towns data into sql
				Intent intent = new Intent(mContext, PlacesImporterService.class);
				intent.putExtra("COUNTRY", country);
				mContext.startService(intent);

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		// The action-bar home button navigates up to the parent activity through NavUtils.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;	
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Loads the activity types off the UI thread and keeps them in mFetched until onPostExecute
	 * publishes them.
	 */
	class FetchActivity extends AsyncTask<String,Integer,Void> {
			private ArrayList<ETActivity> mFetched = null;
			
			//fetch the various activities from everytrail
			protected Void doInBackground(String... value) {

				try {
					ArrayList<ETActivity> fetched = EveryTrailAPI.fetchActivitiesURL();
					//initialize Activity with All activities item
					fetched.add(0, new ETActivity(0, "All activities"));
					mFetched = fetched;
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
			
			//executed once the activities have been fetched
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);							
				if (mFetched != null) {
					mActivities = mFetched;
				}
				// Hidden whether or not the fetch succeeded.
				progress.setVisibility(View.GONE);//Stop showing progress bar

			}
		}
		
	


}
