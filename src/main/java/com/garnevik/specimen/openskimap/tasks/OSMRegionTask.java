/*
 * Downloads the region index XML and turns it into a tree of landmasses, countries, subdivisions
 * and ski areas. doInBackground opens the stream with pullXmlFromServer, then a pull parser walks
 * it. Each top-level region start tag goes to readLandmass, which hands nested regions to
 * readCountries, readRegion and readPrincipalSubdivision, and skiAreas blocks to readSkiAreas. The
 * read methods return with the parser on the end tag that closes their loop, so the caller's
 * next() moves past it. onPreExecute shows a progress dialog; onPostExecute dismisses it before
 * handing the list to finish() or an exception's text to error().
 */
package com.garnevik.specimen.openskimap.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.os.AsyncTask;
import com.garnevik.specimen.openskimap.data.OSMConstant;
import com.garnevik.specimen.openskimap.data.OSMCountryEntry;
import com.garnevik.specimen.openskimap.data.OSMLandmassEntry;
import com.garnevik.specimen.openskimap.data.OSMPrincipalSubdivisionEntry;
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

public class OSMRegionTask extends AsyncTask {

	private static final String LOG_TAG = OSMRegionTask.class.getSimpleName();
	
	/**
	 * Receives finish() or error() from onPostExecute, which calls it without a null check, so
	 * callers must pass a listener.
	 */
	private OpenSkiMapRegionTaskListener mListener;

    /**
     * Built in the constructor, shown non-cancelable in onPreExecute and dismissed in
     * onPostExecute.
     */
    private ProgressDialog progressDialog;
    
	/**
	 * The context serves only to build the dialog and look up its title and message.
	 */
	public OSMRegionTask(Context context, OpenSkiMapRegionTaskListener OSMRTListener) {
		mListener = OSMRTListener;
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle( context.getString(R.string.loading_colon));
		progressDialog.setMessage(context.getString(R.string.loading_please_wait));
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The URL is the base address plus the region key plus the index file name; params are not
		// read.
		String urlString = OSMConstant.BASE_URL + OSMConstant.REGION_BASE_KEY + OSMConstant.LIST_INDEX_BASE_KEY;
		
		ArrayList<OSMLandmassEntry> landmassList = new ArrayList<>();
		
		InputStream xmlStream = null;
		try {
			xmlStream = pullXmlFromServer(String.valueOf(urlString));

			if(xmlStream != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xmlPullParser = factory.newPullParser();
				// InputStreamReader decodes with the platform default charset, not with any
				// encoding declared in the XML.
				xmlPullParser.setInput(new InputStreamReader(xmlStream));
				int eventType = xmlPullParser.getEventType();
				String name = null;
				while(eventType != XmlPullParser.END_DOCUMENT){
		         
					switch(eventType){
		            case XmlPullParser.START_TAG:
		                name = xmlPullParser.getName();
		                // At top level only landmass region tags reach this check, because
		                // readLandmass consumes everything inside each one, nested regions
		                // included.
		                if(name.equals("region")) {
		                	OSMLandmassEntry entry = readLandmass(xmlPullParser);
		                	landmassList.add(entry);
		                }
		                break;
					}
					// After readLandmass the parser sits on the closing region tag, so this next()
					// moves past it instead of skipping a sibling.
					eventType = xmlPullParser.next();
				}
			} else {
				Log.d(LOG_TAG, "InputStream is null");
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Region index download failed", e);
			// The exception's text becomes the task result, and onPostExecute picks it out by its
			// String type.
			return String.valueOf(e);
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG, "Region index parsing failed", e);
			return String.valueOf(e);
		} finally {
			// Closing in finally covers both the parsed and the failed paths; a close failure is
			// only logged and leaves the result unchanged.
			if(xmlStream != null) {
				try {
					xmlStream.close();
				} catch (IOException e) {
					Log.w(LOG_TAG, "Could not close region index stream", e);
				}
			}
		}
		
		// This is never null, so onPostExecute reaches finish() when download and parsing succeed.
		return landmassList;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(progressDialog != null) {
			// Non-cancelable, so the dialog stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	@Override
	protected void onPostExecute(Object object) {
		super.onPostExecute(object);
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// A null result would reach neither callback.
		if(object instanceof String) {
			mListener.error((String) object);
		} else if(object != null) {
			// This unchecked cast holds because doInBackground otherwise only returns an
			// ArrayList<OSMLandmassEntry>.
			mListener.finish((ArrayList<OSMLandmassEntry>) object);
		}
	}
	
	/**
	 * Called on the landmass's region start tag, so the id must be read before any next(). The
	 * method returns on the closing region tag. Nested regions are consumed whole by
	 * readCountries, so their name, maps and closing region tags neither overwrite this entry nor
	 * end this loop.
	 */
	private OSMLandmassEntry readLandmass(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		boolean end = false;
		OSMLandmassEntry entry = new OSMLandmassEntry();
		// getAttributeValue with a null namespace matches an unprefixed id attribute and yields
		// null when it is absent.
		entry.setId(xmlPullParser.getAttributeValue(null, "id"));
		
		String name = null;
		while(!end) {
			// getName is null for text events, but name is only compared under START_TAG or
			// END_TAG, so that null never reaches equals.
			name = xmlPullParser.getName();
			if(xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
				if(name.equals("name")) {
					// nextText leaves the parser on the name end tag, which the END_TAG branch
					// passes over because only region ends the loop.
					entry.setName(xmlPullParser.nextText());
				} else if(name.equals("maps")) {
			    	// The count is stored as read, a string or null; the maps element's children
			    	// are stepped over.
			    	entry.setMapCount(xmlPullParser.getAttributeValue(null, "count"));
			    } else if(name.equals("regions")) {
			    	// readCountries returns on the closing regions tag, so this loop resumes after
			    	// all nested regions.
			    	entry.setCountryList(readCountries(xmlPullParser));
			    }
			} else if(xmlPullParser.getEventType()== XmlPullParser.END_TAG) {
				if(name.equals("region")) {
					end = true;
				}
			}
			// Skipping next() once end is set leaves the parser on the closing region tag for the
			// caller's next().
			if(!end) {
				xmlPullParser.next();
			}
		}
		
		return entry;
	}
	
	/**
	 * Starts on a regions start tag. Each direct child region becomes a country, and the loop
	 * returns on the closing regions tag.
	 */
	private ArrayList<OSMCountryEntry> readCountries(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		boolean end = false;
		ArrayList<OSMCountryEntry> countryList = new ArrayList<>();
		
		String name = null;
		while(!end) {
			name = xmlPullParser.getName();
			if(xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
				// Each region here is a country. readRegion consumes it to its end tag, so
				// subdivisions inside it are not read as countries.
				if(name.equals("region")) {
					OSMCountryEntry countryEntry = readRegion(xmlPullParser);
					countryList.add(countryEntry);
				}
			} else if(xmlPullParser.getEventType() == XmlPullParser.END_TAG) {
				// Only the closing regions tag ends the loop; the countries' closing region tags
				// were consumed by readRegion.
				if(name.equals("regions")) {
					end = true;
				}
			}
			if(!end) {
				xmlPullParser.next();
			}
		}
		
		return countryList;
	}
	
	/**
	 * Reads one country from its region start tag to the matching end tag. Subdivisions arrive in
	 * a nested regions block and ski areas in a skiAreas block. Both helpers return on their own
	 * closing tags, so region end tags inside them do not end this loop.
	 */
	private OSMCountryEntry readRegion(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		boolean end = false;
		OSMCountryEntry entry = new OSMCountryEntry();
		entry.setId(xmlPullParser.getAttributeValue(null, "id"));
		
		String name = null;
		while(!end) {
			name = xmlPullParser.getName();
			if(xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
				if(name.equals("name")) {
					entry.setName(xmlPullParser.nextText());
				} else if(name.equals("capitalName")) {
					// capitalName is read only at country level; the landmass and subdivision
					// readers step over it.
					entry.setCapitalName(xmlPullParser.nextText());
				} else if(name.equals("maps")) {
			    	entry.setMapCount(xmlPullParser.getAttributeValue(null, "count"));
			    } else if(name.equals("skiAreas")) {
			    	entry.setSkiAreasList(readSkiAreas(xmlPullParser));
			    } else if(name.equals("regions")) {
			    	entry.setRegionsList(readPrincipalSubdivision(xmlPullParser));
			    }
			} else if(xmlPullParser.getEventType() == XmlPullParser.END_TAG) {
				if(name.equals("region")) {
					end = true;
				}
			}
			if(!end) {
				xmlPullParser.next();
			}
		}
		
		return entry;
	}
	
	/**
	 * Collects skiArea children until the closing skiAreas tag. readSkiAreaDetail returns on each
	 * skiArea end tag, which this loop passes over.
	 */
	private ArrayList<OSMSkiAreaEntry> readSkiAreas(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		boolean end = false;
		ArrayList<OSMSkiAreaEntry> skiAreaEntryList = new ArrayList<>();
		
		String name = null;
		while(!end) {
			name = xmlPullParser.getName();
			if(xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
				if(name.equals("skiArea")) {
					OSMSkiAreaEntry skiAreaEntry = readSkiAreaDetail(xmlPullParser);
					skiAreaEntryList.add(skiAreaEntry);
				}
			} else if(xmlPullParser.getEventType() == XmlPullParser.END_TAG) {
				if(name.equals("skiAreas")) {
					end = true;
				} 
			}
			if(!end) {
				xmlPullParser.next();
			}
		}
		
		return skiAreaEntryList;
	}
	
	/**
	 * Expects to start on a skiArea start tag and takes the id and the element's text as name.
	 * nextText leaves the parser on the skiArea end tag. If the tag has child elements, nextText
	 * throws XmlPullParserException, which ends the download with error().
	 */
	private OSMSkiAreaEntry readSkiAreaDetail(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		
		boolean end = false;
		 
		OSMSkiAreaEntry entry = new OSMSkiAreaEntry();
		String name = null;
		while(!end) {
			name = xmlPullParser.getName();
			if(xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
				if(name.equals("skiArea")) {
					entry.setId(xmlPullParser.getAttributeValue(null, "id"));
					entry.setName(xmlPullParser.nextText());
					// end is set at once, so the loop never calls next() and the caller sees the
					// end tag.
					end = true;
				}
			} 
			if(!end) {
				xmlPullParser.next();
			}
		}
		
		return entry;
	}
	
	/**
	 * Same walk as readCountries, but each region becomes a subdivision read by
	 * readSubdivisionRegion; it returns on the closing regions tag.
	 */
	private ArrayList<OSMPrincipalSubdivisionEntry> readPrincipalSubdivision(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		boolean end = false;
		ArrayList<OSMPrincipalSubdivisionEntry> subdivisionEntries = new ArrayList<>();
		
		String name = null;
		while(!end) {
			name = xmlPullParser.getName();
			if(xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
				if(name.equals("region")) {
					OSMPrincipalSubdivisionEntry entry = readSubdivisionRegion(xmlPullParser);
					subdivisionEntries.add(entry);
				}
			} else if(xmlPullParser.getEventType() == XmlPullParser.END_TAG) {
				if(name.equals("regions")) {
					end = true;
				} 
			}
			
			if(!end) {
				xmlPullParser.next();
			}
		}
		
		return subdivisionEntries;
	}
	
	/**
	 * Reads one subdivision from its region start tag to the matching end tag, taking name,
	 * coordinates, map count and ski areas.
	 */
	private OSMPrincipalSubdivisionEntry readSubdivisionRegion(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		boolean end = false;
		OSMPrincipalSubdivisionEntry entry = new OSMPrincipalSubdivisionEntry();
		entry.setId(xmlPullParser.getAttributeValue(null, "id"));
		
		String name = null;
		while(!end) {
			name = xmlPullParser.getName();
			if(xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
				if(name.equals("name")) {
					entry.setName(xmlPullParser.nextText());
				} else if(name.equals("georeferencing")) {
					String latitude = xmlPullParser.getAttributeValue(null, "lat");
				    String longitude = xmlPullParser.getAttributeValue(null, "lng");
				    // Coordinates are set only when both attributes exist; for example, a lat
				    // without an lng leaves both unset.
				    if(latitude != null && longitude != null) {
				    	entry.setLatitude(Double.parseDouble(latitude));
				    	entry.setLongitude(Double.parseDouble(longitude));
				    }
				} else if(name.equals("maps")) {
			    	entry.setMapCount(xmlPullParser.getAttributeValue(null, "count"));
			    } else if(name.equals("skiArea")) {
			    	entry.setSkiAreasList(readSkiAreas(xmlPullParser));
			    }
			} else if(xmlPullParser.getEventType() == XmlPullParser.END_TAG) {
				if(name.equals("region")) {
					end = true;
				}
			}
			if(!end) {
				xmlPullParser.next();
			}
		}
		
		
		return entry;
	}
	
	/**
	 * Returns the body stream of a 200 response, which the caller must close; any other status
	 * shuts the client down and returns null.
	 */
	private InputStream pullXmlFromServer(String URLString) throws IOException {

		Log.w(LOG_TAG, URLString);

		HttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		// The limit is 5000 ms for connecting and for each socket read. A timeout surfaces as an
		// IOException, and the caller then reports it through the listener's error().
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		// The request goes to whatever BCNSettings.serverUrl makes of the built URL.
		HttpGet getRequest = new HttpGet(BCNSettings.serverUrl(URLString));

		getRequest.setHeader("Accept", "application/xml");
		getRequest.setHeader("Content-type", "application/xml");

		HttpResponse serverResponse = httpClient.execute(getRequest);
		StatusLine statusLine = serverResponse.getStatusLine();

		// Only status 200 counts; other 2xx codes such as 204 take the null path.
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = serverResponse.getEntity();
			return entity.getContent();
		}
		httpClient.getConnectionManager().shutdown();

		return null;
	}

	/**
	 * Callbacks from onPostExecute: finish with the parsed tree, which may be empty, or error with
	 * the exception text.
	 */
	public interface OpenSkiMapRegionTaskListener {
		
		public void finish(ArrayList<OSMLandmassEntry> landmassList);
		
		public void error(String error);
	}
}
