/*
 * Fetches a trial date for a device ID on a background thread and saves it in the default shared
 * preferences. doInBackground posts to the server URL with the URL-encoded ID and reads the reply
 * as a count of seconds, turning it into a Date. onPostExecute stores that date in milliseconds
 * under a fixed key. Any network, status or parse failure yields null, and then nothing is
 * written.
 */
package com.garnevik.backcountrynavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.os.AsyncTask;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

public class DateCheckTask extends
		AsyncTask<String, Integer, Date> {
	Context context;

	public DateCheckTask(Context c) {
		context = c;
	}

	class DateRetryHandler implements HttpRequestRetryHandler {
		@Override
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			// Returning true lets HttpClient repeat the request after an I/O failure; once the
			// count reaches 3, the error is passed on to execute.
			if (executionCount < 3)
				return true; // at most 3 attempts in total
			return false;
		}

	}

	 DateRetryHandler retryHandler = new DateRetryHandler();

	@Override
	protected void onPostExecute(Date date) {

		if (date != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			long milliseconds = date.getTime();
			SharedPreferences.Editor editor = prefs.edit();
			// The value is in milliseconds, so code reading this key gets the date back with new
			// Date(value).
			editor.putLong("297D3F65-9802-4152-BE86-2A34EAEAA6BC", milliseconds);
			editor.commit();
		}
		super.onPostExecute(date);
	}

	@Override
	protected Date doInBackground(String... params) {
		HttpPost myPost;
		Date tempDate;

		// The first parameter must be the device ID; this line is outside the try, so calling the
		// task with no parameters throws here.
		String deviceID = params[0];
		try {
			String url = BCNSettings.serverUrl("https://www.mapvendor.example/software/registration/trial?device_id="
					+ URLEncoder.encode(deviceID, "UTF-8"));

			DefaultHttpClient client = new DefaultHttpClient();
			myPost = new HttpPost(url);

			client.setHttpRequestRetryHandler(retryHandler);
			// The read timeout and the connect timeout are each limited to 20 seconds.
			HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws for a non-2xx status; the catch below then makes the
			// task return null.
			String response = client.execute(myPost, responseHandler);
			if (response != null) {
				long seconds = Long.parseLong(response.trim());
				// The reply is in seconds and Date needs milliseconds: a reply of "1000\n" trims
				// to 1000 and becomes 1,000,000 ms.
				tempDate = new Date(seconds*1000);
				return tempDate;
			} 
		} catch (Exception e) {
			Log.w("Connect", "error", e);
		}
		return null;
	}

}
