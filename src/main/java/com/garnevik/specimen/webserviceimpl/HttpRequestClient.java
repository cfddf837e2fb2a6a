/*
 * Runs HTTP requests in the background and reports each result to a caller's Handler. request
 * resolves the path through BCNSettings.serverUrl on a pooled thread. A 200 response is parsed by
 * TrackXmlParse into a list of ResultSet, which is posted with what set to RESPONSE_OK and arg1
 * set to the caller's flag. A non-200 status or any exception instead posts an error code in what,
 * with the text under TAG_MSG. The connection is disconnected in finally on every path.
 */
package com.garnevik.specimen.webserviceimpl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.Const;
import com.garnevik.backcountrynavigator.utils.parser.ResultSet;
import com.garnevik.backcountrynavigator.utils.parser.TrackXmlParse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * HttpRequestClient:
 *	execute the service in background thread
 *	then, return the result via the below callback functions
 */
public class HttpRequestClient implements IHttpRequest {

	/**
	 * A cached pool adds a thread for each concurrent request and reuses idle ones; all requests
	 * from this instance share it.
	 */
	public final ExecutorService httpExecutor = Executors
			.newCachedThreadPool();

	@Override
	public void request(final int flag, final String url, final Handler handler) {
		httpExecutor.execute(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(BCNSettings.serverUrl(url)).openConnection();
					connection.setUseCaches(false);
					connection.connect();
					Log.e("EveryTrail", "RESPONSE CODE="+ connection.getResponseCode());
					Log.e("EveryTrail", "RESPONSE MESSAGE="+ connection.getResponseMessage());
					// A non-200 status reports RESPONSE_ERROR with the status text; the return
					// still runs the finally block.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						sendCallBackFailMessage(connection.getResponseMessage(),
								Const.Response.RESPONSE_ERROR.getCode(),
								handler);
						return;
					}
					TrackXmlParse parse = new TrackXmlParse();
					parse.initConnection(connection);
					Bundle data = new Bundle();
					ArrayList<ResultSet> items = (ArrayList<ResultSet>) parse.parseRS();
					// A null or empty result still counts as success, with an empty bundle, so
					// handlers must check for the TAG_TRACKS key.
					if (items != null && items.size() > 0) {
						data.putSerializable(TAG_TRACKS, items);
					}
					sendCallBackSuccessMessage(data, flag, handler);
				} catch (MalformedInputException e) {
					// Caught before IOException because MalformedInputException is a subclass of
					// it; otherwise it would be reported as NOT_CONNECTED.
					sendCallBackFailMessage(e.getMessage(),
							Const.Response.BAD_REQUEST.getCode(), handler);
				} catch (IOException e) {
					sendCallBackFailMessage(e.getMessage(),
							Const.Response.NOT_CONNECTED.getCode(), handler);
				} catch (Exception e) {
					sendCallBackFailMessage(e.getMessage(),
							Const.Response.UNKNOWN.getCode(), handler);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

			}
		});
	}

	public void sendCallBackSuccessMessage(Bundle data, int flag,
			Handler handler) {
		// The message is handled on the Handler's looper thread, not on the executor thread.
		Message m = new Message();
		m.what = Const.Response.RESPONSE_OK.getCode();
		// The caller's flag travels in arg1, so one handler can tell several requests apart.
		m.arg1 = flag;
		m.setData(data);
		handler.sendMessage(m);
	}

	public void sendCallBackFailMessage(String message, int code,
			Handler handler) {
		Message m = new Message();
		Bundle data = new Bundle();
		// The text can be null when an exception carries no message.
		data.putCharSequence(Const.getInstance().TAG_MSG, message);
		m.what = code;
		m.setData(data);
		handler.sendMessage(m);
	}
}
