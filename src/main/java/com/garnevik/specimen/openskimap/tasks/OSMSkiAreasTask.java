/*
 * Downloads the detail XML of one ski area, whose id comes from params[0], and fills an
 * OSMSkiAreaDetailEntry from it. doInBackground builds the URL, gets the stream from
 * pullXmlFromServer and walks the events in one flat loop. The skiArea start tag creates the entry
 * and later start tags fill its fields, with readSkiMaps and openSkiMaps consuming their list
 * blocks. Failures go into the errorMessage field, and onPostExecute can call onFinish with
 * whatever entry was built and also onError with that message. pullXmlFromServer keeps its client
 * in mHttpClient so the finally block can shut it down.
 */
package com.garnevik.specimen.openskimap.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.os.AsyncTask;
import com.garnevik.specimen.openskimap.data.OSMConstant;
import com.garnevik.specimen.openskimap.data.OSMSkiAreaDetailEntry;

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

public class OSMSkiAreasTask  extends AsyncTask {

	
	private static final String LOG_TAG = OSMSkiAreasTask.class.getSimpleName();
	
	/**
	 * Checked for null before each callback, so a null listener simply discards the outcome.
	 */
	private OpenSkiMapSkiAreasTaskListener mListener;
	private ProgressDialog progressDialog;
	/**
	 * Set by the catch blocks and by pullXmlFromServer on a non-200 status. It starts null, so a
	 * run without failures reports no error.
	 */
	private String errorMessage;
	private HttpClient mHttpClient;
	
	public OSMSkiAreasTask(Context c, OpenSkiMapSkiAreasTaskListener RSATListener ) {
		
		mListener = RSATListener;
		errorMessage = null;
		progressDialog = new ProgressDialog(c);
		progressDialog.setTitle(c.getString(R.string.loading_colon));
		progressDialog.setMessage(c.getString(R.string.loading_please_wait));
		progressDialog.setCancelable(false);
	}
	
	@Override
	protected OSMSkiAreaDetailEntry doInBackground(Object[] params) {
		
		// String.valueOf turns a null id into the text null, which then appears in the URL.
		String skiAreaId = String.valueOf(params[0]);
		OSMSkiAreaDetailEntry detailEntry = null;
		// For example, id 42 gives the base address followed by SkiAreas/view/42.xml.
		String urlString = OSMConstant.BASE_URL 
				+ OSMConstant.SKI_AREA_BASE_KEY 
				+ OSMConstant.VIEW
				+ skiAreaId
				+ OSMConstant.XML_EXTENSION;
		InputStream xmlStream = null;
		try {
			xmlStream = pullXmlFromServer(String.valueOf(urlString));
			if(xmlStream != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xmlPullParser = factory.newPullParser();
				xmlPullParser.setInput(new InputStreamReader(xmlStream));
				int eventType = xmlPullParser.getEventType();
				
				// name keeps the last start tag's name
				String name = null;
				while(eventType != XmlPullParser.END_DOCUMENT){
					
					switch(eventType){
		            case XmlPullParser.START_TAG:
		                name = xmlPullParser.getName();
		                // The other branches write into detailEntry, so a skiArea start tag must
		                // come before name, owner and the other handled tags.
		                if(name.equals("skiArea")) {
		                	detailEntry = new OSMSkiAreaDetailEntry();
		                } else if(name.equals("name")) {
		                	// nextText leaves the parser on the element's end tag, and the next()
		                	// at the bottom of the loop moves past it.
		                	detailEntry.setName(xmlPullParser.nextText());
		                } else if(name.equals("officialWebsite")) {
		                	detailEntry.setWebsite(xmlPullParser.nextText());
		                } else if(name.equals("owner")) {
		                	detailEntry.setOwner(xmlPullParser.nextText());
		                } else if(name.equals("region")) {
		                	detailEntry.setRegion(xmlPullParser.nextText());
		                } else if(name.equals("skiMaps")) {
		                	// Both helpers return on their closing list tag, which the END_TAG
		                	// case then sees while name still holds skiMaps or openSkiMaps.
		                	detailEntry.setSkiMapsIds(readSkiMaps(xmlPullParser));
		                } else if(name.equals("openSkiMaps")) {
		                	detailEntry.setOpenSkiMaps(openSkiMaps(xmlPullParser));
		                }
		                break;
		            case XmlPullParser.END_TAG:
		                if(name.equals("skiArea")){
		                	Log.w(LOG_TAG, "End of Tag");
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
					Log.w(LOG_TAG, "Could not close stream");
				}
			}
			if(mHttpClient != null) {
				mHttpClient.getConnectionManager().shutdown();
			}
		}
		
		// Null when no skiArea tag was read, and possibly only partly filled when parsing stopped
		// on an exception.
		return detailEntry;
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
		
		// The two checks are independent: a partial entry with a message fires onFinish and then
		// onError, and a null entry with no message fires neither.
		if(mListener != null && object != null) {
			mListener.onFinish((OSMSkiAreaDetailEntry)object);
		}
		
		if(mListener != null && errorMessage != null) {
			mListener.onError(errorMessage);
		}
		
	}
	
	@Override
	protected void onProgressUpdate(Object[] values) {
		super.onProgressUpdate(values);
	}
	
	/**
	 * Starts on the skiMaps start tag and collects each skiMap id attribute, which may be null. It
	 * stops on the closing skiMaps tag without calling next().
	 */
	private ArrayList<String> readSkiMaps(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		boolean end = false;
		ArrayList<String> skiMaps = new ArrayList<>();
		String name = null;
		while(!end){
			name = xmlPullParser.getName();
			if(xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
				if(name.equals("skiMap")) {
					skiMaps.add(xmlPullParser.getAttributeValue(null, "id"));
				}
			} else if(xmlPullParser.getEventType()== XmlPullParser.END_TAG){
				if(name.equals("skiMaps")) {
					end = true;
				}
			}
			if(!end) {
				xmlPullParser.next();
			}
		}
		
		return skiMaps;
	}
	
	/**
	 * Same walk as readSkiMaps, for openSkiMap children, joining each id and date with a percent
	 * sign.
	 */
	private ArrayList<String> openSkiMaps(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		boolean end = false;
		ArrayList<String> openSkiMaps = new ArrayList<>();
		
		String name = null;
		while(!end) {
			name = xmlPullParser.getName();
			if(xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
				if(name.equals("openSkiMap")) {
					String id = xmlPullParser.getAttributeValue(null, "id");
					String date = xmlPullParser.getAttributeValue(null, "date");
					// Concatenation turns a missing attribute into the text null; for example, id
					// 7 without a date gives 7%null.
					openSkiMaps.add(id + "%" + date);
				}
			} else if(xmlPullParser.getEventType() == XmlPullParser.END_TAG) {
				if(name.equals("openSkiMaps")) {
					end = true;
				}
			}
			if(!end) {
				xmlPullParser.next();
			}
		}
		return openSkiMaps;
	}
	
	/**
	 * Returns the body stream of a 200 response, with 5000 ms connect and read timeouts. Any other
	 * status records the code in errorMessage, for example Error Status : 500, and returns null.
	 */
	private InputStream pullXmlFromServer(String URLString) throws IOException {

		Log.w(LOG_TAG, URLString);

		HttpClient httpClient = new DefaultHttpClient();
		// Stored so that doInBackground's finally block can shut the client down after the stream
		// is closed.
		mHttpClient = httpClient;
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		HttpGet getRequest = new HttpGet(BCNSettings.serverUrl(URLString));

		getRequest.setHeader("Accept", "application/xml");
		getRequest.setHeader("Content-type", "application/xml");

		HttpResponse serverResponse = httpClient.execute(getRequest);
		StatusLine statusLine = serverResponse.getStatusLine();

		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = serverResponse.getEntity();
			return entity.getContent();
		}
		
		errorMessage = "Error Status : " + statusLine.getStatusCode();

		return null;
	}
	
	/**
	 * onFinish receives a single detail entry, and onError the text stored in errorMessage.
	 */
	public interface OpenSkiMapSkiAreasTaskListener {
		
		public void onFinish(OSMSkiAreaDetailEntry skiAreasEntryList);
		
		public void onError(String error);
	
	}
}
