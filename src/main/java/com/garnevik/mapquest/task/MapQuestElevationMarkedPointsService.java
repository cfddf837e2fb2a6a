/*
 * Requests an elevation profile for a list of positions from the MapQuest open elevation service
 * on a background thread and passes the heights to a listener. doInBackground concatenates the URL
 * pieces from MapQuestUtils with the positions as lat,lon pairs and parses the elevationProfile
 * array on a 200 response. It returns null for any other status or a caught exception.
 * onPostExecute forwards the result, including null, so the listener must handle both.
 */
package com.garnevik.mapquest.task;

import android.content.Context;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapQuestElevationMarkedPointsService extends AsyncTask<Void, Void, ArrayList<Double>>
{
	private ArrayList<Position>   mPosition;
    private MapQuestEstElevationListener mListener;

    public interface MapQuestEstElevationListener
    {
        void getElevation(ArrayList<Double> elevation);
    }

    public MapQuestElevationMarkedPointsService(Context context, ArrayList<Position> position, MapQuestEstElevationListener listener)
    {
		this.mPosition = position;
        this.mListener = listener;
    }

    @Override
    protected ArrayList<Double> doInBackground(Void... params)
    {
        // Declared outside the try so the finally block can shut down its connection manager
        // whatever path is taken.
        HttpClient httpClient = null;
        try
        {
            // "http://open.mapquestapi.com/
            // elevation/v1/profile?key=YOUR_KEY_HERE
            // &shapeFormat=raw
            // &latLngCollection=39.74012,-104.9849,39.7495,-104.9992,39.7572,-104.9876"
            StringBuilder requestElevationUrl = new StringBuilder();
            requestElevationUrl.append(MapQuestUtils.BASE_URL);
            requestElevationUrl.append(MapQuestUtils.ELEVATION_SUB_URL);
            requestElevationUrl.append(MapQuestUtils.API_KEY);
	        requestElevationUrl.append(MapQuestUtils.ELEVATION_PARAM_CALLBACK);

	        // Coordinates are flattened into one comma list, lat before lon per point, so points
	        // (1.5, 2.5) and (3.5, 4.5) give 1.5,2.5,3.5,4.5; an empty list leaves
	        // latLngCollection empty.
	        for(int i = 0; i < mPosition.size(); i++)
	        {
		        if (i > 0)
		        {
			        requestElevationUrl.append(",");
		        }

		        requestElevationUrl.append(mPosition.get(i).lat);
                requestElevationUrl.append(",");
		        requestElevationUrl.append(mPosition.get(i).lon);
	        }

            httpClient = new DefaultHttpClient();
            HttpGet httpRequest = new HttpGet(BCNSettings.serverUrl(String.valueOf(requestElevationUrl)));
            httpRequest.setHeader("Accept", "application/json");
            httpRequest.setHeader("Content-type", "application/json");

            HttpResponse responseGet = httpClient.execute(httpRequest);
            // Any status other than 200 leaves the try without a return and ends at null.
            if (responseGet.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                HttpEntity resEntityGet = responseGet.getEntity();
                String response = EntityUtils.toString(resEntityGet);
                JSONObject jsonResponse = new JSONObject(response);

                ArrayList<Double> elevationList = new ArrayList<Double>();
                // Heights are added in the order of the elevationProfile array; a missing array or
                // height field throws JSONException and the task returns null.
                JSONArray jsonElevationArray = jsonResponse.getJSONArray("elevationProfile");
                for (int i = 0; i < jsonElevationArray.length(); i++)
                {
                    JSONObject jsonElvtnObj = (JSONObject) jsonElevationArray.get(i);
                    double elevation = Double.parseDouble(jsonElvtnObj.getString("height"));
                    elevationList.add(elevation);
                }

                return elevationList;
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs after the body has been read into a String, so shutting down here does not cut
            // off parsing.
            if (httpClient != null)
            {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<Double> elevation)
    {
        super.onPostExecute(elevation);
        // Null from doInBackground is passed on as is.
        if (mListener != null)
        {
            mListener.getElevation(elevation);
        }
    }
}
