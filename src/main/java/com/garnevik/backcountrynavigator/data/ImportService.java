/*
 * Imports a GPX, LOC, KML or KMZ document, from a content or file URI or over HTTP(S), into a trip
 * database while a foreground notification shows progress. onHandleIntent reads the extras, opens
 * or creates the database and picks an importer by format. It then calls resolveImport, which
 * opens the stream, reads and checks the whole document, and runs the importer inside one database
 * transaction. Importers receive the Handler built in the constructor; completed or failed
 * messages on it, and the catch blocks in resolveImport, replace the ongoing notification with a
 * final one. onCreate finds startForeground/stopForeground, or setForeground, by reflection for
 * the two compat wrappers.
 */
package com.garnevik.backcountrynavigator.data;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.NotificationCompatHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ImportService extends IntentService implements Handler.Callback{
	/**
	 * Extra key under which the completion notification's intent carries the database name for
	 * BackCountryActivity.
	 */
	public static final String DBFILENAME_EXTRA = "com.garnevik.backcountrynavigator.DbFile";
	private NotificationManager mNM;
	private NotificationCompatHelper mNotificationHelper;

	private Handler handler;
	private Notification notification;
	private PendingIntent pendingIntent;
	private Intent intent;
	/**
	 * Set from the extras of each intent in onHandleIntent and read later by resolveImport and
	 * updateNotification, so they describe the import being handled now.
	 */
	private String url, format, dbName;
	private BCNMapDatabase bdb;
	private FileImporter importer;
	private Uri mDataToImport;
	/**
	 * Starts as the localized import_failed text from onCreate; the catch blocks in resolveImport
	 * overwrite it with the error, and the failure notification shows it as content text.
	 */
	private String msgFailedImport=null;
	
	//Workaround for compatibility with older APIs without startForeground/stopForeground
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused on every reflective call; their lengths match the signatures looked
     * up in onCreate: one boolean, then int plus Notification, then one boolean.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    
	public ImportService(){
		super("ImportService");
		// Handler(Callback) binds to the Looper of the thread that constructs the service, so
		// handleMessage runs there and not on the IntentService worker thread.
		handler = new Handler(this);
	}
	
	@Override
	public void onCreate(){

        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        msgFailedImport = getString(R.string.import_failed);
        
      //Workaround for compatibility with older APIs
        @SuppressWarnings("unchecked")
		Class<?>[] mStartForegroundSignature = new Class[] {
            int.class, Notification.class};
        @SuppressWarnings("unchecked")
		Class<?>[] mStopForegroundSignature = new Class[] {
            boolean.class};
        
        try {
            // getMethod also returns public inherited methods, so this finds
            // Service.startForeground whenever the platform has it.
            mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
        	mStartForeground = mStopForeground = null;
        }
        // Without startForeground, onCreate requires setForeground and throws before
        // super.onCreate if it is absent too.
        if (mStartForeground == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<?>[] mSetForegroundSignature = new Class[] {
                    boolean.class};
                mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
            } catch (NoSuchMethodException e) {
                // Should not happen.
                Log.e(getClass().getSimpleName(), e.toString());
                throw new IllegalStateException(
                        "OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        }
        // IntentService's own onCreate starts the worker thread that calls onHandleIntent, so the
        // reflection lookups above are done before any import runs.
        super.onCreate();
	}
	

	@Override
	public void onDestroy(){
		Log.w(getClass().getSimpleName(), "this is destroyed");
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The service goes to the foreground before any extras are read or any I/O starts.
		updateNotification(R.id.import_notify_progress);
		Bundle extras= intent.getExtras();
        if( extras != null ){
        	url = extras.getString("Data");
        	dbName = extras.getString("DBName");
        	if(dbName!=null){
        		bdb = BCNMapDatabase.newOrExistingTrip(dbName);
        	}
        	format = extras.getString("Format");
        	mDataToImport = Uri.parse(url);
    		// The format string must be present; kml and kmz share KMLImporter because a kmz is
    		// unzipped to its KML before parsing.
    		if(format.equals("gpx")){
    			importer = new GPXImporter(bdb, handler);
    		}
    		else if(format.equals("loc")){
    			importer = new LocImporter(bdb, handler);
    		}
    		else if(format.equals("kml") || format.equals("kmz")){
    			importer = new KMLImporter(bdb, handler);
    		}
    		resolveImport();
        }
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Progress messages change nothing, since the ongoing notification already shows an
		// indeterminate bar.
		if(msg.what != R.id.import_notify_progress){
			if(msg.what == R.id.import_notify_completed){
				updateNotification(R.id.import_notify_completed);
			}
			else if(msg.what == R.id.import_notify_failed){
                updateNotification(R.id.import_notify_failed);
			}
		}
		// Returning true marks every message as handled, so the Handler never falls back to its
		// own handleMessage.
		return true;
	}
	
	private void resolveImport(){
		ContentResolver cr = getContentResolver();
		try{
		InputStream is;
		// http and https addresses are fetched by OpenHttpConnection; any other scheme, such as
		// content or file, goes through the ContentResolver.
		if(mDataToImport.getScheme().equals("http")||mDataToImport.getScheme().equals("https")) {
			is = OpenHttpConnection(mDataToImport.toString());
		}
		else{
			is = cr.openInputStream(mDataToImport);
		}
		// setInput is given a null encoding, so the parser detects it from the XML declaration or
		// byte order mark.
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

		if(!format.equals("kmz")){
			parser.setInput(checkedDocument(is), null);
		}
		else{
			// Closing the extractor right after setInput is possible because checkedDocument has
			// already copied the whole KML into memory.
			if(format.equals("kmz")){
				KMZExtractor extractor = new KMZExtractor();
				InputStream kmlIS = extractor.extractKML(is);
				parser.setInput(checkedDocument(kmlIS), null);
				extractor.closeResources();
			}
		}
		importer.setParser(parser);
		// One transaction for the whole file, so a file that breaks off leaves nothing behind
		bdb.getDb().beginTransaction();
		try {
			importer.importFile();
			bdb.getDb().setTransactionSuccessful();
		} finally {
			// Ending every open level leaves the database outside any transaction even if the
			// importer began its own; without setTransactionSuccessful having run, ending rolls
			// the import back.
			while (bdb.getDb().inTransaction())
				bdb.getDb().endTransaction();
		}
		} 
		catch(OutOfMemoryError e){
			FirebaseCrashlytics.getInstance().log("Importing: " + mDataToImport.toString());
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("ImportTask", "OutOfMemory Importing the File",e);
			msgFailedImport = "OutOfMemory Importing the File";
			updateNotification(R.id.import_notify_failed);
		}
		catch(Exception e){
			FirebaseCrashlytics.getInstance().log("Importing: " + mDataToImport.toString());
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("ImportTask", "Exception in import",e);
			// This text becomes the content of the failure notification.
			msgFailedImport = "Error: "+e.getLocalizedMessage();
			updateNotification(R.id.import_notify_failed);
		}
	}
	
	
	/**
	 * Reads the whole document and checks that it is complete. Android's parser ends a document
	 * that breaks off with END_DOCUMENT, without an error, and the importers would then wait for
	 * their end tags forever. Returns the document to parse.
	 */
	private static InputStream checkedDocument(InputStream is) throws IOException, XmlPullParserException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// InputStream.read with a non-empty buffer returns at least one byte or -1, so the loop
		// stops only at end of stream.
		while ((read = is.read(buffer)) > 0)
			bytes.write(buffer, 0, read);
		is.close();
		XmlPullParser check = XmlPullParserFactory.newInstance().newPullParser();
		check.setInput(new ByteArrayInputStream(bytes.toByteArray()), null);
		// The loop only drains events; malformed XML throws an XmlPullParserException from next().
		while (check.next() != XmlPullParser.END_DOCUMENT) {
		}
		// At END_DOCUMENT the depth counts open elements; a document that stops after "<gpx><trk>"
		// ends at depth 2 and is rejected.
		if (check.getDepth() > 0)
			throw new XmlPullParserException("The file ends before its elements are closed", check, null);
		// A fresh stream is returned because the checking parser has consumed the first copy.
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	protected InputStream getFileFromAssets(String filename) throws IOException{
		// Opens the named file from the application's assets.
		return getAssets().open(filename);
		
	}
	
	/**
	 * Returns null when the status is not 200 or any exception occurs; the caller's read in
	 * checkedDocument then throws and the generic catch in resolveImport reports the failure.
	 */
	private InputStream OpenHttpConnection(String urlString) throws IOException{
	    InputStream in = null;
	    int response = -1;
	                
	    URL url = new URL(BCNSettings.serverUrl(urlString)); 
	    URLConnection conn = url.openConnection();
	                 
	    if (!(conn instanceof HttpURLConnection))                     
	        throw new IOException("Not an HTTP connection");
	    
	    try{
	        HttpURLConnection httpConn = (HttpURLConnection) conn;
	        httpConn.setAllowUserInteraction(false);
	        httpConn.setInstanceFollowRedirects(true);
	        httpConn.setRequestMethod("GET");
	        httpConn.connect(); 
	        response = httpConn.getResponseCode();                 
	        if (response == HttpURLConnection.HTTP_OK) {
	            in = httpConn.getInputStream();                                 
	        }                     
	    }
	    catch (Exception ex){
	        ex.printStackTrace();
	    }
	    return in;     
	}
	
	/**
	 * Builds one of three notifications by action id: the ongoing progress one, or a final
	 * completed or failed one posted under its own id.
	 */
	private void updateNotification(int action){

		intent = new Intent(this, BackCountryActivity.class);
		if(action==R.id.import_notify_progress){
			pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            int iconID = R.drawable.noti_import;
			mNotificationHelper = new NotificationCompatHelper(getApplicationContext(),"bcnavpro_import_service_progress");
			mNotificationHelper.setSmallIcon(iconID);
			mNotificationHelper.setWhen(System.currentTimeMillis());
			mNotificationHelper.setPendingIntent(pendingIntent);
			mNotificationHelper.setOngoing(true);
			mNotificationHelper.setTicker(getString(R.string.import_progress));
			mNotificationHelper.setContentText(getString(R.string.import_in_progress));
			mNotificationHelper.setContentTitle(getString(R.string.import_progress));
			// The third argument asks for an indeterminate bar, since importers give no percentage
			// here.
			mNotificationHelper.setProgress(100,30,true);
			mNotificationHelper.buildChannel(mNM);
            // The progress notification uses R.id.import_notification, the id the stop calls later
            // remove.
            startForegroundCompat(R.id.import_notification, mNotificationHelper.build());
			
		}
		else if(action==R.id.import_notify_completed){
			
			int iconID;
			intent.setAction(BackCountryActivity.OPEN_DATABASE);
			// PendingIntents with equal request code and action are told apart by their data, so a
			// distinct file URI keeps this intent, and FLAG_UPDATE_CURRENT only refreshes extras
			// of an equal one.
			intent.setData(Uri.parse("file:"+dbName)); // Ensure this is distinct
			intent.putExtra(DBFILENAME_EXTRA, dbName);
			
			// The map opens at the centre of the imported bounding box, for example minlon 10 and
			// maxlon 12 give longitude 11.
			if(importer.bounded){
				intent.putExtra("com.garnevik.backcountrynavigator.Longitude", (importer.minlon+importer.maxlon)/2.);
				intent.putExtra("com.garnevik.backcountrynavigator.Latitude", (importer.minlat+importer.maxlat)/2.);
			}
			
			pendingIntent = PendingIntent.getActivity(this, 0, this.intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// API 21 and later get the dedicated icon; older versions use the launcher icon.
			if(Build.VERSION.SDK_INT>=21){
				iconID = R.drawable.noti_import_done;
			}
			else{
				iconID = R.drawable.ic_launcher;
			}
			
			mNotificationHelper = new NotificationCompatHelper(getApplicationContext(),"import_service");
			mNotificationHelper.setSmallIcon(iconID);
			mNotificationHelper.setPendingIntent(pendingIntent);
			mNotificationHelper.setOngoing(false);
			mNotificationHelper.setAutoCancel(true);
			mNotificationHelper.setContentTitle(getString(R.string.import_finished));
			mNotificationHelper.setContentText(getString(R.string.importfinished_clicktoseemapview));
			mNotificationHelper.buildChannel(mNM);

			// Leaving the foreground removes the ongoing notification first, so only the result
			// stays visible under its own id.
			stopForegroundCompat(R.id.import_notification);
			mNM.notify(R.id.import_notify_completed, mNotificationHelper.build());
			
		}
		else if(action==R.id.import_notify_failed){
			int iconID;
			if(Build.VERSION.SDK_INT>=21){
				iconID = R.drawable.noti_import_done;
			}
			else
				iconID = R.drawable.ic_launcher;
			
			mNotificationHelper = new NotificationCompatHelper(this.getApplicationContext(),"import_service_failed");
			mNotificationHelper.setSmallIcon(iconID);
			// Uses the field's latest PendingIntent, normally the progress one, which opens
			// BackCountryActivity without a database.
			mNotificationHelper.setPendingIntent(pendingIntent);
			mNotificationHelper.setAutoCancel(true);
			mNotificationHelper.setOngoing(false);
			mNotificationHelper.setContentTitle(getString(R.string.import_failed));
			mNotificationHelper.setContentText(msgFailedImport);
			
			mNotificationHelper.buildChannel(mNM);
			stopForegroundCompat(R.id.import_notification);
			mNM.notify(R.id.import_notify_failed, mNotificationHelper.build());
			Log.e("ImportTask", "Import Failed");
		}
	}

	/**
	 * Drops queued messages with any of the three notification ids from the given handler.
	 */
	protected void removeHandlerMsgs(Handler h){
		h.removeMessages(R.id.import_notify_progress);
		h.removeMessages(R.id.import_notify_completed);
		h.removeMessages(R.id.import_notify_failed);
	}
	
	/**
	* This is a wrapper around the new startForeground method, using the older
	* APIs if it is not available.
	*/
	private
	final void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        // The Integer and Notification fill the reused array in the order of the looked-up
	        // signature.
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        invokeMethod(mStartForeground, mStartForegroundArgs);
	        return;
	    }

	    // Fall back on the old API.
	    mSetForegroundArgs[0] = Boolean.TRUE;
	    invokeMethod(mSetForeground, mSetForegroundArgs);
	    // setForeground shows nothing by itself, so the notification is posted separately under
	    // the same id.
	    mNM.notify(id, notification);
	}
	/**
	* This is a wrapper around the new stopForeground method, using the older
	* APIs if it is not available.
	*/
	private
	final void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        // True asks stopForeground to remove the notification as well.
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        invokeMethod(mStopForeground, mStopForegroundArgs);
	        return;
	    }

	    // Fall back on the old API.  Note to cancel BEFORE changing the
	    // foreground state, since we could be killed at that point.
	    mNM.cancel(id);
	    mSetForegroundArgs[0] = Boolean.FALSE;
	    invokeMethod(mSetForeground, mSetForegroundArgs);
	}
	
	private void invokeMethod(Method method, Object[] args){
		  try {
			  // Every failure below is only logged, so an import carries on even if the foreground
			  // state could not change.
			  method.invoke(this, args);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke method", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke method", e);
	        } catch (Exception ex){
	        	Log.w("ApiDemos", "Unable to invoke method", ex);
	        }
	}
	
}
