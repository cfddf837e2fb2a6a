/*
 * Contract for asynchronous HTTP requests that deliver their results to a Handler.
 */
package com.garnevik.specimen.webserviceimpl;

import android.os.Handler;

/*IHttpRequest: 
 * 	progess HTTP request
 */
public interface IHttpRequest {

	/* tag */
	public static final String TAG_HTTP_REQUEST = "http_request";
	/**
	 * Bundle key for the parsed ResultSet list.
	 */
	public static final String TAG_TRACKS = "tracks";

	/* flag */
	public static final int FLAG_FEEDBACK = 790;

	/* function */
	public void request(int flag, String url, Handler handler);
}
