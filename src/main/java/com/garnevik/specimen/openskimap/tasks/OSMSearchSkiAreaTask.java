/*
 * Downloads the full ski area index, parses each skiArea element into an entry, and returns those
 * whose name contains the query, compared in lower case. doInBackground reads the query from
 * params[0], gets the stream from pullXmlFromServer and hands each skiArea start tag to
 * readSkiArea. Failures are kept in the errorMessage field rather than returned. onPostExecute
 * sends a non-null list to result() and otherwise calls error() with that field. mHttpClient is
 * set by pullXmlFromServer and shut down in doInBackground's finally block.
 */
package com.garnevik.specimen.openskimap.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.os.AsyncTask;
import com.garnevik.specimen.openskimap.data.OSMConstant;
import com.garnevik.specimen.openskimap.data.OSMSkiAreaEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OSMSearchSkiAreaTask extends AsyncTask {

	public interface OSMSearchSkiAreaListener {
		public void result(ArrayList<OSMSkiAreaEntry> searchResultList);
		
		public void error(String error);
	}
	
	private static final String LOG_TAG = OSMSearchSkiAreaTask.class.getSimpleName();
	
	private ProgressDialog progressDialog;
	/**
	 * Written by the catch blocks, by pullXmlFromServer and by the empty-list branch; read only in
	 * onPostExecute.
	 */
	private String errorMessage;
	private OSMSearchSkiAreaListener mListener;
	private HttpClient mHttpClient;
	
	public OSMSearchSkiAreaTask(Context context, OSMSearchSkiAreaListener osmSSAListener) {
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getString(R.string.searching));
		progressDialog.setMessage(context.getString(R.string.please_wait));
		progressDialog.setCancelable(false);
		
		mListener = osmSSAListener;
	}
	
	
	@Override
	protected ArrayList<OSMSkiAreaEntry> doInBackground(Object[] params) {
		// The same default-locale toLowerCase is applied to each name, so matching ignores case;
		// for example, query Ski matches Big Ski Hill.
		String query = String.valueOf(params[0]).toLowerCase();
		ArrayList<OSMSkiAreaEntry> skiAreaAll = new ArrayList<>();
		ArrayList<OSMSkiAreaEntry> skiAreaSortedByQueryResult = new ArrayList<>();
		String urlString = OSMConstant.BASE_URL + OSMConstant.SKI_AREA_BASE_KEY + OSMConstant.LIST_INDEX_BASE_KEY;
		InputStream xmlStream = null;
		try {
			xmlStream = pullXmlFromServer(String.valueOf(urlString));
			if(xmlStream != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xmlPullParser = factory.newPullParser();
				xmlPullParser.setInput(new InputStreamReader(xmlStream));
				int eventType = xmlPullParser.getEventType();

				while(eventType != XmlPullParser.END_DOCUMENT){
					// getName is null for text events, but it is only compared under START_TAG.
					String name = xmlPullParser.getName();
					switch(eventType){
		            case XmlPullParser.START_TAG:
		            	 if(name.equals("skiArea")) {
		            		 OSMSkiAreaEntry skiAreaEntry = readSkiArea(xmlPullParser);
		            		 skiAreaAll.add(skiAreaEntry);
		            		 eventType = xmlPullParser.getEventType();
		            		 // readSkiArea has already stepped past the closing skiArea tag, so
		            		 // the loop takes the current event and continues without another
		            		 // next(). Calling next() here would skip that event, such as the
		            		 // following skiArea start tag.
		            		 continue;
		            	 }
		                break;
					}
					eventType = xmlPullParser.next();
				}
			}
			
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage());
			errorMessage = e.getMessage();
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG, e.getMessage());
			errorMessage = e.getMessage();
		} finally {
			if(xmlStream != null) {
				try {
					xmlStream.close();
				} catch (IOException e) {
					Log.w(LOG_TAG, e);
				}
			}
			// The field is cleared after shutdown so the task keeps no reference to the closed
			// client.
			if(mHttpClient != null) {
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			}
		}
		
		// An empty parse, whether from a failure or an index without skiArea elements, returns
		// null and sets the fixed text that error() then receives. A non-empty parse returns the
		// filtered list, possibly empty, which goes to result().
		if(skiAreaAll.size() > 0) {
			for(OSMSkiAreaEntry entry : skiAreaAll) {
				if(entry.getName().toLowerCase().contains(query)) {
					skiAreaSortedByQueryResult.add(entry);
				}
			}
			return skiAreaSortedByQueryResult;
		} else {
			errorMessage = "no result found";
			return null;
		}
	
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(progressDialog != null) {
			progressDialog.show();
		}
	}

	@Override
	protected void onPostExecute(Object object) {
		super.onPostExecute(object);
		
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		// A null result always comes with errorMessage set, since the only null return sets it
		// first.
		if(object != null && mListener != null) {
			mListener.result((ArrayList<OSMSkiAreaEntry>) object);
		} else {
			if(mListener != null) {
				mListener.error(errorMessage);
			}
		}
	}

	/**
	 * Adds nothing to the base behaviour; nothing in this class publishes progress.
	 */
	@Override
	protected void onProgressUpdate(Object[] values) {
		super.onProgressUpdate(values);
	}

	
	
	
	
	/**
	 * Starts on a skiArea start tag and reads its id, name and region text. Unlike the region
	 * readers, it also calls next() after the closing skiArea tag, so it returns with the parser
	 * on the event that follows it.
	 */
	private OSMSkiAreaEntry readSkiArea(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		
		OSMSkiAreaEntry entry = new OSMSkiAreaEntry();
		entry.setId(xmlPullParser.getAttributeValue(null, "id"));
		boolean end = false;
		while(!end){
			String name = xmlPullParser.getName();
			if(xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
				if(name.equals("name")) {
					entry.setName( xmlPullParser.nextText());
				} else if(name.equals("region")) {
					entry.setRegion(xmlPullParser.nextText());
				}
			} else if(xmlPullParser.getEventType() == XmlPullParser.END_TAG) {
				if(name.equals("skiArea")) {
					end = true;
				}
			}
			xmlPullParser.next();
		}
		
		return entry;
	}
	
	
	/**
	 * Same request as the other tasks, but with 100000 ms connect and read timeouts. The client is
	 * kept in mHttpClient so doInBackground can shut it down. A non-200 status records the code in
	 * errorMessage, for example Http error 404, and returns null.
	 */
	private InputStream pullXmlFromServer(String URLString) throws IOException {

		Log.w(LOG_TAG, URLString);

		HttpClient httpClient = new DefaultHttpClient();
		mHttpClient = httpClient;
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 100000);
		HttpConnectionParams.setSoTimeout(params, 100000);
		HttpGet getRequest = new HttpGet(BCNSettings.serverUrl(URLString));

		getRequest.setHeader("Accept", "application/xml");
		getRequest.setHeader("Content-type", "application/xml");

		HttpResponse serverResponse = httpClient.execute(getRequest);
		StatusLine statusLine = serverResponse.getStatusLine();

		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = serverResponse.getEntity();
			return entity.getContent();
		}
		
		errorMessage = "Http error " + statusLine.getStatusCode();

		return null;
	}
	
}
