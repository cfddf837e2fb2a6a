/*
 * Shows the journal as a list. onCreate sets up the list and a progress dialog, then a background
 * task queries every row; its completion callback attaches the adapter, dismisses the dialog and
 * fills the map from event type to displayed phrase. Each row shows the event time, the phrase for
 * its event type and the entry name. Clicking a row maps the shown phrase back to its event type
 * and opens a dialog of options for that type; each option calls a JournalIntent method.
 */
package com.garnevik.backcountrynavigator.journal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.os.AsyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DisplayLogActivity extends Activity{

	private ListView mLogList = null;
	private Context mContext = this;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Keys are event type strings from string resources, values the phrases shown in rows; filled
	 * in onPostExecute.
	 */
	private HashMap<String,String> mActionPhrase = new HashMap<String,String>();
	/**
	 * Options of the most recent dialog; the click handler indexes it by the chosen position, so
	 * it must stay the array the dialog was built from.
	 */
	private CharSequence[] mOptionChoices = null; 
	
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

        ThemeHelper.getInstance().setTheme(this);
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.logged_downloads);
		//create a progress bar and a list view so we aren't hanging our ui
		
		mLogList = (ListView)findViewById(R.id.logsList);
		// The row view holds no event type, so it is recovered by comparing the shown phrase,
		// ignoring case, with the map's values; the first match wins, and if none matches no
		// dialog opens.
		mLogList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> listview, View view, int position,
					long id) {
				//find the event type whose action phrase was clicked
				String actionPhrase = ""+((TextView)view.findViewById(R.id.actionTV)).getText();
				for (Map.Entry<String,String> a: mActionPhrase.entrySet()){
					if (a.getValue().equalsIgnoreCase(actionPhrase)){
						displayOptions(""+a.getKey());
						break;
					}
				}			
			}});
		
		//setup a progress dialog to get this going
		mProgressDialog = ProgressDialog.show(this, "", "Fetching...",true);
		Database db = Database.getInstance();
		db.close();
		(new Initialize()).execute();
		
	}	
	/**
	 * Picks option labels by event type, e.g. a download start gets three (center, restart, erase)
	 * and a completed download two; a type matching no branch leaves mOptionChoices as it was.
	 */
	private void displayOptions(String phrase)
	{
		
		if (phrase.equalsIgnoreCase(getString(R.string.LOG_DOWNLOAD_START))){
			mOptionChoices = new CharSequence[3];
			mOptionChoices[0] = getString(R.string.CENTER);
			mOptionChoices[1] = getString(R.string.RESTART_DOWNLOAD);
			mOptionChoices[2] = getString(R.string.ERASE_DOWNLOAD);
		}
		else if (phrase.equalsIgnoreCase(getString(R.string.LOG_DOWNLOAD_COMPLETE))){
			mOptionChoices = new CharSequence[2];
			mOptionChoices[0] = getString(R.string.CENTER);
			mOptionChoices[1] = getString(R.string.ERASE_DOWNLOAD);
		}
		else if (phrase.equalsIgnoreCase(getString(R.string.LOG_PLACES_FIND))){
			mOptionChoices = new CharSequence[1];
			mOptionChoices[0] = getString(R.string.CENTER);
		}
		else if (phrase.equalsIgnoreCase(getString(R.string.LOG_IMPORT))){
			mOptionChoices = new CharSequence[1];
			mOptionChoices[0] = getString(R.string.OPENTRIP);
		}
		else if (phrase.equalsIgnoreCase(getString(R.string.LOG_TRIP_CREATE))){
			mOptionChoices = new CharSequence[1];
			mOptionChoices[0] = getString(R.string.OPENTRIP);
		}
		else if (phrase.equalsIgnoreCase(getString(R.string.LOG_TILES_DELETED))){
			mOptionChoices = new CharSequence[2];
			mOptionChoices[0] = getString(R.string.CENTER);
			mOptionChoices[1] = getString(R.string.REDO_DOWNLOAD);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.options));
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		
		// The array holds labels, not ids, so the chosen label is compared back to the string
		// resources; REDO_DOWNLOAD leads to the same restartDownload call as RESTART_DOWNLOAD.
		builder.setItems(mOptionChoices, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				String whichPlace = "" +mOptionChoices[which];
				if (whichPlace.equalsIgnoreCase(getString(R.string.CENTER))){
					JournalIntent.centerLocation(0,0);
				}
				else if (whichPlace.equalsIgnoreCase(getString(R.string.RESTART_DOWNLOAD))){
					JournalIntent.restartDownload("","", null,
							0, 0, null);
					}
				else if (whichPlace.equalsIgnoreCase(getString(R.string.ERASE_DOWNLOAD))){
					JournalIntent.eraseDownload("","", null,
							0, 0, null);
				}
				else if  (whichPlace.equalsIgnoreCase(getString(R.string.OPENTRIP))){
					JournalIntent.openTrip("");
				}
				else if (whichPlace.equalsIgnoreCase(getString(R.string.REDO_DOWNLOAD))){
					JournalIntent.restartDownload("","", null,
							0, 0, null);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
		
	}


	

	/**
	 * getView fills each row itself from the cursor by column name rather than through the
	 * superclass's binding.
	 */
	class JournalAdapter extends SimpleCursorAdapter
	{
		/**
		 * The same cursor given to the superclass, kept so getView can move it to each row.
		 */
		Cursor cursor=null;
		public JournalAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to)
		{
			super(context, 0, c, from, to);
			cursor=c;
		}

		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused as is; every text view is overwritten below, so no values
			// from its old row remain.
			if (convertView == null) // If no pre-existing convertView created, get
										// a layout inflater & inflate.
			{

				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.journal_row, null);

			}

			// The shared cursor must sit on the requested row before reading; columns are looked
			// up by name, so their order in the query does not matter.
			cursor.moveToPosition(position);

			long created=cursor
					.getLong(cursor
							.getColumnIndex(Database.JOURNAL_L_EVENTTIME));
			String sCreated;
			String eventType=cursor
					.getString(cursor
							.getColumnIndex(Database.JOURNAL_S_EVENTTYPE));
			String name=cursor
					.getString(cursor
							.getColumnIndex(Database.JOURNAL_S_NAME));
			//format the date
			Date cd = new Date();
			// eventTime holds milliseconds since the epoch, as written by Journal from
			// System.currentTimeMillis.
			cd.setTime(created);
			sCreated=""+cd.toLocaleString();
			
			TextView dateTV =(TextView)convertView.findViewById(R.id.dateTV);
			dateTV.setText(""+sCreated);
			
			TextView actionTV =(TextView)convertView.findViewById(R.id.actionTV);
			// An event type missing from the map shows as "null", because the lookup result is
			// joined to an empty string.
			actionTV.setText(""+mActionPhrase.get(""+eventType));
			
			TextView nameTV =(TextView)convertView.findViewById(R.id.nameTV);
			nameTV.setText(""+name);
			

			
			return convertView;
		}

		
	}
	

	/**
	 * Runs the query off the UI thread and builds the list back on it.
	 */
	class Initialize extends AsyncTask<String,Integer,Cursor>
	{
		
		@Override
		protected Cursor doInBackground(String... params) {
			Database db = Database.getInstance();
			Cursor c = db.getAllJournals();
			// getCount makes the cursor run its query here in the background rather than at the
			// first access from the UI.
			Log.e("","fetched "+c.getCount());
			db.close();
			return c;
		}
		
		@Override
		protected void onPostExecute(Cursor c)
		{
			super.onPostExecute(c);
			
			// Ties the cursor to the activity's lifecycle so the activity deactivates and closes
			// it.
			startManagingCursor(c);
			
			String[] from ={"_id","eventTime","eventType","name"};
			int[] to={R.id.dateTV,R.id.actionTV,R.id.nameTV};

			JournalAdapter journalAdapter =new JournalAdapter(mContext, R.layout.journal_row, c,
					from, to);
			mLogList.setAdapter(journalAdapter);
			mProgressDialog.dismiss();
			
			//define the event log_constants
			mActionPhrase.put(getString(R.string.LOG_DOWNLOAD_START), getString(R.string.LOG_DOWNLOAD_START_ACTION));
			mActionPhrase.put(getString(R.string.LOG_DOWNLOAD_COMPLETE), getString(R.string.LOG_DOWNLOAD_COMPLETE_ACTION));
			mActionPhrase.put(getString(R.string.LOG_PLACES_FIND), getString(R.string.LOG_PLACES_FIND_ACTION));
			mActionPhrase.put(getString(R.string.LOG_IMPORT), getString(R.string.LOG_IMPORT_ACTION));
			mActionPhrase.put(getString(R.string.LOG_TRIP_CREATE), getString(R.string.LOG_TRIP_CREATE_ACTION));
			mActionPhrase.put(getString(R.string.LOG_TILES_DELETED), getString(R.string.LOG_TILES_DELETED_ACTION));
			
		}
		
	}

}
