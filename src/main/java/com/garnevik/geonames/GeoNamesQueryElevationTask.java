/*
 * Fetches SRTM3 elevations from GeoNames for a list of positions on a background thread and hands
 * them to a listener on completion. doInBackground splits the list into chunks of at most
 * MAX_POINT_LIMIT_PER_REQUEST points and issues one GET per chunk with comma-joined latitudes and
 * longitudes. It appends each returned srtm3 value to one result list, in request order. A service
 * or HTTP error stores a message in mErrorMessage and nulls the result, which stops the loop;
 * onPostExecute then routes a non-null list to onFinish and a null one to errorMessage.
 */
package com.garnevik.geonames;

import android.content.Context;
import android.util.Log;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoNamesQueryElevationTask extends AsyncTask<Void, Void, ArrayList<Double>>
{
	private static final String LOG_TAG = GeoNamesQueryElevationTask.class.getSimpleName();
	private GeonamesQueryElevationListener mListener;
	private String  mErrorMessage;
	private Context mContext;
	/**
	 * Read through subList views chunk by chunk; structural changes to it while the task runs
	 * would invalidate those views.
	 */
	private ArrayList<Position> positionList;

	/**
	 * Listener Interface
	 */
	public interface GeonamesQueryElevationListener
	{
		public void onFinish(ArrayList<Double> result);

		/**
		 * @param result error description
		 */
		void errorMessage(String result);
	}

	/**
	 * Constructor
	 *
	 * @param context - application context
	 * @param positionList - positions to query the elevation for
	 * @param listener - asynchronous
	 */

	public GeoNamesQueryElevationTask(Context context, ArrayList<Position> positionList, GeonamesQueryElevationListener listener)
	{
		this.mContext = context;
		this.positionList = positionList;
		this.mListener = listener;
	}

	@Override
	protected ArrayList<Double> doInBackground(Void... params)
	{
		// init geonames request and geonames response.
		try
		{
			ArrayList<Double> positionWithElevationList = new ArrayList<Double>();
			// Sublist arguments
			int fromIndex = 0;
			int toIndex = positionList.size();
			int maxPoint = positionList.size();
			int remainingPoint = maxPoint;
			if(positionList.size() > GeoNamesConstant.MAX_POINT_LIMIT_PER_REQUEST)
			{
				toIndex = GeoNamesConstant.MAX_POINT_LIMIT_PER_REQUEST;
			}
			// Ceiling of size / limit, minus one, so the counter runs down to 0 once per chunk:
			// 4500 points give 2, i.e. three requests; an empty list gives -1, so no request is
			// made.
			int numberOfRequest = (maxPoint + GeoNamesConstant.MAX_POINT_LIMIT_PER_REQUEST - 1)/GeoNamesConstant.MAX_POINT_LIMIT_PER_REQUEST - 1;
			// Also stops early once an error has set the result list to null.
			for(numberOfRequest = numberOfRequest; numberOfRequest >= 0 && positionWithElevationList != null; numberOfRequest--)
			{
				List<Position> subPositionList = positionList.subList(fromIndex, toIndex);

				StringBuilder requestGeonameLatLngValueUrl = new StringBuilder();
				requestGeonameLatLngValueUrl.append(GeoNamesConstant.GEONAME_BASE_URL)
	                                        .append(GeoNamesConstant.GEONAME_ELEVATION_TYPE)
	                                        .append("lats=");
				String listOfLatititude = "";
				String listOfLongitude = "";
				int size = subPositionList.size();
				int index = 1;
				for(Position position : subPositionList)
				{
					// The first coordinate goes in without a leading comma, so two points give
					// lats=1.5,3.5 and lngs=2.5,4.5.
					if(size == 1 || index == 1)
					{
						listOfLatititude += position.lat;
						listOfLongitude +=  position.lon;
					}
					else
					{
						listOfLatititude += ","  + position.lat;
						listOfLongitude += "," + position.lon;
					}
					index++;
				}
				// URL
				requestGeonameLatLngValueUrl.append(listOfLatititude)
		                                    .append("&")
		                                    .append("lngs=")
                                            .append(listOfLongitude)
		                                    .append("&")
		                                    .append(GeoNamesConstant.GEONAME_USERNAME);

				HttpClient httpClient = new DefaultHttpClient();
				HttpParams httpParameters = httpClient.getParams();
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 5000;
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 5000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				// Get.
				HttpGet httpRequest = new HttpGet(BCNSettings.serverUrl(String.valueOf(requestGeonameLatLngValueUrl)));
				httpRequest.setHeader("Accept", "application/json");
				httpRequest.setHeader("Content-type", "application/json");
				// Execute.
				HttpResponse response;
				String jsonData;
				// The body is read into a String before the finally block shuts the connection
				// manager down, since the entity stream is unusable after shutdown; an exception
				// from execute skips to the outer catches.
				try
				{
					response = httpClient.execute(httpRequest);
					jsonData = EntityUtils.toString(response.getEntity());
				}
				finally
				{
					httpClient.getConnectionManager().shutdown();
				}

				StatusLine statusLine = response.getStatusLine();
				JSONObject jsonResponse = null;
				if(jsonData != null)
				{
					// A body that is not JSON throws JSONException here, which ends the task with
					// a null result.
					jsonResponse = new JSONObject(jsonData);
				}

				switch (statusLine.getStatusCode())
				{
					case HttpStatus.SC_OK:
						if(jsonResponse != null)
						{
							// A 200 response without a geonames array carries a status object
							// instead, read by getErrorMessageFromService.
							if (jsonResponse.has("geonames"))
							{
								JSONArray jsonGeonameArray = jsonResponse.getJSONArray("geonames");
								for(int i = 0; i < jsonGeonameArray.length(); i++)
								{
									JSONObject jsonPosition = (JSONObject) jsonGeonameArray.get(i);
									// Values are appended in response order, chunk after chunk,
									// into the single list shared across requests.
									double currentElevation = Double.parseDouble(jsonPosition.getString("srtm3"));
									positionWithElevationList.add(currentElevation);
								}
							}
							else
							{
								// http ok but geonames returns an error
								mErrorMessage = getErrorMessageFromService(jsonResponse);
								positionWithElevationList = null;
							}
						}
						break;
					default:
						// other http request status code
						if (jsonResponse != null)
						{
							// {
							// "status" : {
							// "message" : "no data found",
							// "value" : 15
							// }
							// }
							mErrorMessage = getErrorMessageFromService(jsonResponse);
						}
						else
						{
							// No JSON body, so fall back to the HTTP status text, e.g. 404 becomes
							// "Not found".
							mErrorMessage = GeoNamesConstant.httpRequestError(statusLine.getStatusCode());
						}

						Log.w(LOG_TAG, mErrorMessage);
						positionWithElevationList = null;
				}
				// end of the elevation request for this limit.
				// do the same for another with different range.
				remainingPoint = remainingPoint - GeoNamesConstant.MAX_POINT_LIMIT_PER_REQUEST;
				fromIndex = fromIndex + GeoNamesConstant.MAX_POINT_LIMIT_PER_REQUEST;
				if (remainingPoint > GeoNamesConstant.MAX_POINT_LIMIT_PER_REQUEST)
				{
					toIndex = toIndex + GeoNamesConstant.MAX_POINT_LIMIT_PER_REQUEST;
				}
				else
				{
					toIndex = maxPoint;
				}
				// sleep for one second!
				Thread.sleep(1000);
			}

			// An empty positionList reaches here with an empty list, which onPostExecute treats as
			// success.
			return positionWithElevationList;
		}
		catch (ClientProtocolException e)
		{
			Log.e(LOG_TAG, "ClientProtocolException : " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "IOException : " + e.getMessage());
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "JSONException : " + e.getMessage());
		}
		catch (InterruptedException e)
		{
			Log.e(LOG_TAG, "InterruptedException : " + e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			Log.e(LOG_TAG, "IllegalArgumentException : " + e.getMessage());
		}

		// Each caught exception is only logged and becomes a null result, so the listener gets
		// errorMessage with whatever mErrorMessage held, null if no service or HTTP error had set
		// it.
		return null;
	}

	/**
	 * With a null listener the result goes nowhere.
	 */
	@Override
	protected void onPostExecute(ArrayList<Double> result)
	{
		super.onPostExecute(result);
		if (mListener != null)
		{
			if(result != null)
			{
				mListener.onFinish(result);
			}
			else
			{
				mListener.errorMessage(mErrorMessage);
			}
		}
	}
	/**
	 * Builds the text from the service's status object, e.g. value 15 and message "no data found"
	 * give "Error Code 15 : no data found"; a response without status, value or message throws
	 * JSONException.
	 */
	private String getErrorMessageFromService(JSONObject jsonResponse) throws JSONException
	{
		// {
		// "status" : {
		// "message" : "no data found",
		// "value" : 15
		// }
		// }
		JSONObject jsonErrorStatus = jsonResponse.getJSONObject("status");
		Log.w(LOG_TAG, jsonErrorStatus.getString("message"));
		int errorValue = jsonErrorStatus.getInt("value");
		String errorMessage = "Error Code " + errorValue + " : " + jsonErrorStatus.getString("message");
		return String.valueOf(errorMessage);
	}
}
