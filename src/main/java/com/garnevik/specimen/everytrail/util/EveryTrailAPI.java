/*
 * Static client for the EveryTrail web API. Each request method builds a URL from one of the
 * endpoint constants, sends it, and walks the XML reply with a pull parser, either to build Trip,
 * Guide or ETActivity objects or to pull out one integer. Read calls go through HttpURLConnection,
 * while the GPX and photo uploads send multipart POSTs through DefaultHttpClient. Every request
 * method first installs a JVM-wide default Authenticator holding the fixed key pair, so that
 * global is replaced on each call. Integer results are a server error number, a found ID, or a
 * fallback (10, 1000 or 0), and getErrorDescription turns these into text.
 */
package com.garnevik.specimen.everytrail.util;

import android.content.Context;
import android.util.Log;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.specimen.everytrail.objects.ETActivity;
import com.garnevik.specimen.everytrail.objects.Guide;
import com.garnevik.specimen.everytrail.objects.Picture;
import com.garnevik.specimen.everytrail.objects.Trip;

import java.io.File;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All request methods are static and share no mutable fields. The only shared state they touch is
 * the JVM-wide default Authenticator, which each of them sets again before connecting.
 */
public class EveryTrailAPI extends Thread {

	public static final int EVERYTRAIL_LOGIN_REQUEST_CODE = 18850;
	public static final int EVERYTRAIL_LOGIN_SUCCESS_CODE = 19850;

	private static final String SDCARD_FOLDER_GPX = "/bcnav/out/";

	/**
	 * Name of the error element in replies to trip creation, trip completion and GPX upload. The
	 * account and listing methods look for an element named error instead.
	 */
	public static final String ERROR_CODE = "code";

	/**
	 * Element name for one entry in the activity list; fetchSearchURL also reads an element of
	 * this name as a trip's activity field.
	 */
	private static final String XML_TAG_ACTIVITY = "activity";

	public EveryTrailAPI() {

	}

	/**
	 * Fixed credential pair. Each request hands it to the default Authenticator, and the two POST
	 * uploads also send it in a Basic Authorization header.
	 */
	private static final String mUsername = "YOUR_EVERYTRAIL_API_KEY";
	private static final String mPassword = "YOUR_EVERYTRAIL_API_SECRET";

	/**
	 * Endpoint bases, each already carrying version=3. Those ending in & let callers append
	 * name=value pairs directly. mSearchUrl has no trailing &, so the search helpers prefix every
	 * parameter with &.
	 */
	private static final String mActivityURL = "https://www.everytrail.com/api/activities?version=3";
	private static final String mSearchUrl = "https://www.everytrail.com/api/trip/search?version=3";
	private static final String mUserLoginURL = "https://www.everytrail.com/api/user/login?version=3&";
	private static final String mUserTripsURL = "https://www.everytrail.com/api/user/trips?version=3&";
	private static final String mUserFavoriteTripsURL = "https://www.everytrail.com/api/user/favoritetrips?version=3&";
	private static final String mUserGuidesURL = "https://www.everytrail.com/api/user/purchases?version=3&";
	private static final String mCreateUserURL = "https://www.everytrail.com/api/user/create?version=3&";
	private static final String mCreateTripURL = "https://www.everytrail.com/api/trip/create?version=3&";
	private static final String mCommitURL = "https://www.everytrail.com/api/trip/complete?version=3&";
	private static final String mAddTripLocationURL = "https://www.everytrail.com/api/trip/addgpx?version=3&";
	private static final String mtripURL = "https://www.everytrail.com/api/trip?version=3&";
	private static final String mMediaUpload = "https://www.everytrail.com/api/media/create?version=3&";

	/**
	 * Downloads the activity list and returns one ETActivity for each activity element that has
	 * non-empty text. A non-200 status returns null. Exceptions from connecting or from setting up
	 * the parser are logged and rethrown, while a failure on a single element is printed and
	 * parsing moves on.
	 */
	public static ArrayList<ETActivity> fetchActivitiesURL() throws Exception {
		ArrayList<ETActivity> activities = new ArrayList<ETActivity>();

		HttpURLConnection connection = null;
		try {
			// register this application as authenticator BEFORE you
			// connect to the URL
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mUsername, mPassword
							.toCharArray());
				}
			});

			URL url = new URL(BCNSettings.serverUrl(EveryTrailAPI.mActivityURL));

			connection = (HttpURLConnection) url
					.openConnection();

			connection.setUseCaches(false);
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			// A null encoding makes the parser detect the charset from the stream or the XML
			// declaration.
			parser.setInput(connection.getInputStream(), null);

			int eventCode = parser.getEventType();

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				try {

					// found a starting tag
					if (eventCode == XmlPullParser.START_TAG) {

						if (parser.getName().equalsIgnoreCase(XML_TAG_ACTIVITY)) { // activity
							// record

							ETActivity record = new ETActivity();

							// A missing or non-numeric id attribute makes parseInt throw. The
							// record then keeps id 0 instead of being dropped.
							try {
								record.setId(Integer.parseInt(parser
										.getAttributeValue(parser
												.getNamespace(),
												XML_ATTR_ACTIVITY_ID)));
							} catch (Exception e) {
								record.setId(0);
							}

							// nextText reads the element's text and leaves the parser on its end
							// tag, so the parser.next() at the bottom of the loop moves past this
							// element.
							record.setName("" + parser.nextText());

							// Activities with empty text are not kept; for example, an empty
							// activity element with id 4 adds nothing to the list.
							if (!record.getName().equalsIgnoreCase(""))
								activities.add(record);

						}

					}

				} // end of try
				catch (Exception e) {
					// A bad element is only printed; the loop still advances, so the remaining
					// activities are read.
					e.printStackTrace();
				}
				eventCode = parser.next();
			}

			Log.e("EveryTrail", "total fetched = " + activities.size());

			return activities;

		} catch (Exception e) {
			Log.e("EveryTrail", "ERR =" + e.getLocalizedMessage());
			e.printStackTrace();
			// Rethrown unchanged, whereas the account methods turn failures into code 10.
			throw e;
		} finally {
			// Runs on every exit, including the early return on a bad status, so the connection is
			// released whenever it was opened.
			if (connection != null)
				connection.disconnect();
		}

	}

	/**
	 * Registers an account and returns the integer inside the first error element of the reply. A
	 * non-200 status or a setup failure returns 10, the unknown-error code in getErrorDescription.
	 * A full pass with no error element returns 1000, or 10 if some element failed to parse.
	 */
	public static int createNewUser(Context context, String username,
			String password, String email) {

		int error_code = 10;

		HttpURLConnection connection = null;
		try {
			// register this application as authenticator BEFORE you
			// connect to the URL
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mUsername, mPassword
							.toCharArray());
				}
			});

			// Each value is URL-encoded after "" + has turned it into a string; for example, a
			// username of "trail hiker" is sent as username=trail+hiker.
			URL url = new URL(BCNSettings.serverUrl(mCreateUserURL) + "username="
					+ URLEncoder.encode("" + username) + "&password="
					+ URLEncoder.encode("" + password) + "&email="
					+ URLEncoder.encode("" + email));

			connection = (HttpURLConnection) url
					.openConnection();

			connection.setUseCaches(false);
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return 10;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(connection.getInputStream(), null);

			int eventCode = parser.getEventType();
			// 1000 means no error element was found. It is returned after a clean pass through the
			// reply.
			int result = 1000;

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				try {
					// found a starting tag
					if (eventCode == XmlPullParser.START_TAG) {

						if (parser.getName().equalsIgnoreCase("error")) {
							// Returning from inside the try still runs the finally block, so the
							// connection is disconnected here as well.
							return Integer.parseInt(parser.nextText());
						}
					}

				} // end of try
				catch (Exception e) {
					e.printStackTrace();
					// Once any element fails, the method ends with 10, unless a later error
					// element returns first.
					result = 10;
				}
				eventCode = parser.next();
			}

			return result;

		} catch (Exception e) {
			Log.e("EveryTrail", "ERR =" + e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return error_code;

	}

	/**
	 * Logs in and returns the integer from whichever element comes first in the reply: an error
	 * element or a userID element. A non-200 status or a setup failure gives 10. A pass that finds
	 * neither gives 1000, or 10 if some element threw.
	 */
	public static int userLogin(Context context, String username,
			String password) {

		int error_code = 10;
		HttpURLConnection connection = null;

		try {
			// register this application as authenticator BEFORE you
			// connect to the URL
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mUsername, mPassword
							.toCharArray());
				}
			});

			URL url = new URL(BCNSettings.serverUrl(mUserLoginURL) + "username="
					+ URLEncoder.encode("" + username) + "&password="
					+ URLEncoder.encode("" + password));

			connection = (HttpURLConnection) url
					.openConnection();

			connection.setUseCaches(false);
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return 10;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(connection.getInputStream(), null);

			int eventCode = parser.getEventType();
			int result = 1000;

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				try {
					// found a starting tag
					if (eventCode == XmlPullParser.START_TAG) {

						if (parser.getName().equalsIgnoreCase("error")) {
							return Integer.parseInt(parser.nextText());
						} else if (parser.getName().equalsIgnoreCase("userID")) {
							return Integer.parseInt(parser.nextText());
						}

					}

					// Logged for every event that is not a matched start tag. getName is null for
					// text and document events, so those log the word null.
					Log.e("error", "" + parser.getName());

				} // end of try
				catch (Exception e) {
					e.printStackTrace();
					result = 10;
				}
				eventCode = parser.next();
			}

			return result;

		} catch (Exception e) {
			Log.e("EveryTrail", "ERR =" + e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return error_code;

	}

	/**
	 * Fetches the trips of userID and builds one Trip per trip element, filling it from the child
	 * elements that follow its start tag. The Trip is appended when its end tag is seen. A non-200
	 * status, or any failure outside the per-element handling, leaves as an Exception whose
	 * message is errorcode=10.
	 */
	public static ArrayList<Trip> getUserTrips(Context context,
			String username, String password, int userID) throws Exception {

		ArrayList<Trip> trips = new ArrayList<Trip>();
		Trip record = null;

		HttpURLConnection connection = null;
		try {
			// register this application as authenticator BEFORE you
			// connect to the URL
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mUsername, mPassword
							.toCharArray());
				}
			});

			URL url = new URL(BCNSettings.serverUrl(mUserTripsURL) + "username="
					+ URLEncoder.encode("" + username) + "&password="
					+ URLEncoder.encode("" + password) + "&user_id=" + userID);

			connection = (HttpURLConnection) url
					.openConnection();

			connection.setUseCaches(false);
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("errorcode=10");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(connection.getInputStream(), null);

			int eventCode = parser.getEventType();

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				try {

					// found a starting tag
					if (eventCode == XmlPullParser.START_TAG) {

						// check for error
						if (parser.getName().equalsIgnoreCase("error")) {

							int error_code = Integer.parseInt(parser.nextText());
							throw new Exception("errorcode=" + error_code);
						}

						// record element
						if (parser.getName().equalsIgnoreCase(XML_TAG_TRIP)) { // trip
							// record

							record = new Trip();
							// If the id attribute is missing or not a number, parseInt throws
							// after the new Trip is already assigned. That Trip keeps its default
							// id and still collects the child fields that follow.
							record.setId(Integer.parseInt(parser
									.getAttributeValue(parser.getNamespace(),
											XML_ATTR_TRIP_ID)));

						} else if (parser.getName().equalsIgnoreCase(XML_TAG_NAME)) { // name

							// A field tag met while record is still null, before the first trip,
							// throws a NullPointerException, which the inner catch prints and
							// skips.
							record.setName("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_USER)) { // user

							// Only the id attribute of the user element is kept here and its text
							// is ignored, whereas fetchSearchURL also stores the text as the
							// username.
							record
									.setUserId(Integer
											.parseInt(parser
													.getAttributeValue(
															parser
																	.getNamespace(),
															XML_ATTR_USER_ID)));

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_DESCRIPTION)) { // description

							record.setDescription("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_TIPS)) { // tips

							record.setTips("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_DATE)) { // date

							record.setDate("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_LASTUPDATED)) { // last_updated

							record.setLast_updated("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_LENGTH)) { // length

							// The units attribute must be read before nextText, because nextText
							// moves the parser to the end tag, where attributes are no longer
							// available. Example: a length element with units km and text 12.5
							// gives units km and length 12.5.
							record.setLength_units(parser.getAttributeValue(
									parser.getNamespace(),
									XML_ATTR_LENGTH_UNITS));

							// Text that is not a number makes parseDouble throw, and the length
							// stays unset; the rest of the trip is still read.
							record.setLength(Double.parseDouble(""
									+ parser.nextText()));

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_DURATION)) { // duration

							record.setDuration("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_VISIBILITY)) { // visibility

							record.setVisibility("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_RATING)) { // rating

							// Unparseable rating text throws, leaving the rating unset without
							// affecting the other fields.
							record.setRating(Float.parseFloat(parser.nextText()));

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_LOCATION)) { // location

							// Latitude and longitude come from the lat and lon attributes and are
							// set only when present and non-empty, so a location without
							// coordinates keeps the Trip's defaults. The element text is stored
							// separately as the location string.
							String tmp_val = parser.getAttributeValue(parser
									.getNamespace(), XML_ATTR_LOCATION_LATITUDE);

							if (tmp_val != null
									&& !tmp_val.equalsIgnoreCase(""))
								record.setLatitude(Double.parseDouble(tmp_val));

							tmp_val = parser.getAttributeValue(parser
									.getNamespace(),
									XML_ATTR_LOCATION_LONGITUDE);

							if (tmp_val != null
									&& !tmp_val.equalsIgnoreCase(""))
								record.setLongitude(Double.parseDouble(tmp_val));

							record.setLocation("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_GPX)) { // gpx

							record.setGpx("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_KML)) { // kml

							record.setKml("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_PICTURE)) { // picture
							// A missing or non-numeric picture id throws here, and this picture is
							// skipped.
							int picture_id = Integer.parseInt(parser
									.getAttributeValue(parser.getNamespace(),
											XML_ATTR_PICTURE_ID));
							// Steps to the event after the picture start tag, which is expected to
							// be a child start tag whose text is the image URL. isEmptyElementTag
							// is defined only on a start tag, so any other event, such as
							// whitespace text, throws and the picture is skipped.
							parser.next();
							if (!parser.isEmptyElementTag()) {
								// nextText leaves the parser on the child's end tag. The loop's
								// next() then reaches the picture end tag, which matches no
								// branch.
								String img_url = parser.nextText();
								Picture p = new Picture();
								p.setId(picture_id);
								p.setThumbnail(img_url);
								record.setPictures(p);
							}

						}

					} else if (eventCode == XmlPullParser.END_TAG
							&& parser.getName().equalsIgnoreCase(
									XML_TAG_TRIP)) { // end of trip
														// add the trip to array
						trips.add(record);

						// A fresh placeholder, so fields seen before the next trip start tag
						// cannot change the trip just added.
						record = new Trip();
					}
				} // end of try
				catch (Exception e) {
					// A failing element is printed and skipped; parsing continues with the next
					// event.
					e.printStackTrace();
				}
				eventCode = parser.next();
			}

			return trips;

		} catch (Exception e) {
			Log.e("EveryTrail", "ERR =" + e.getLocalizedMessage());
			e.printStackTrace();
			// Any failure, including a non-200 status thrown above, reaches callers only as
			// errorcode=10.
			throw new Exception("errorcode=10");
		} finally {
			if (connection != null)
				connection.disconnect();
		}

	}

	/**
	 * Same parsing and error handling as getUserTrips, but for the favorite trips of userID. Only
	 * user_id is sent, with no username or password.
	 */
	public static ArrayList<Trip> getUserFavoriteTrips(Context context,
			int userID) throws Exception {

		ArrayList<Trip> trips = new ArrayList<Trip>();
		Trip record = null;

		HttpURLConnection connection = null;
		try {
			// register this application as authenticator BEFORE you
			// connect to the URL
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mUsername, mPassword
							.toCharArray());
				}
			});

			// Example: userID 42 appends user_id=42 after whatever BCNSettings.serverUrl returns
			// for the endpoint.
			URL url = new URL(BCNSettings.serverUrl(mUserFavoriteTripsURL) + "user_id=" + userID);

			connection = (HttpURLConnection) url
					.openConnection();

			connection.setUseCaches(false);
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("errorcode=10");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(connection.getInputStream(), null);

			int eventCode = parser.getEventType();

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				try {

					// found a starting tag
					if (eventCode == XmlPullParser.START_TAG) {

						// check for error
						if (parser.getName().equalsIgnoreCase("error")) {

							int error_code = Integer.parseInt(parser.nextText());
							throw new Exception("errorcode=" + error_code);
						}

						// record element
						if (parser.getName().equalsIgnoreCase(XML_TAG_TRIP)) { // trip
							// record

							record = new Trip();
							record.setId(Integer.parseInt(parser
									.getAttributeValue(parser.getNamespace(),
											XML_ATTR_TRIP_ID)));

						} else if (parser.getName().equalsIgnoreCase(XML_TAG_NAME)) { // name

							record.setName("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_USER)) { // user

							record
									.setUserId(Integer
											.parseInt(parser
													.getAttributeValue(
															parser
																	.getNamespace(),
															XML_ATTR_USER_ID)));

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_DESCRIPTION)) { // description

							record.setDescription("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_TIPS)) { // tips

							record.setTips("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_DATE)) { // date

							record.setDate("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_LASTUPDATED)) { // last_updated

							record.setLast_updated("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_LENGTH)) { // length

							record.setLength_units(parser.getAttributeValue(
									parser.getNamespace(),
									XML_ATTR_LENGTH_UNITS));

							record.setLength(Double.parseDouble(""
									+ parser.nextText()));

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_DURATION)) { // duration

							record.setDuration("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_VISIBILITY)) { // visibility

							record.setVisibility("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_RATING)) { // rating

							record.setRating(Float.parseFloat(parser.nextText()));

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_LOCATION)) { // location

							String tmp_val = parser.getAttributeValue(parser
									.getNamespace(), XML_ATTR_LOCATION_LATITUDE);

							if (tmp_val != null
									&& !tmp_val.equalsIgnoreCase(""))
								record.setLatitude(Double.parseDouble(tmp_val));

							tmp_val = parser.getAttributeValue(parser
									.getNamespace(),
									XML_ATTR_LOCATION_LONGITUDE);

							if (tmp_val != null
									&& !tmp_val.equalsIgnoreCase(""))
								record.setLongitude(Double.parseDouble(tmp_val));

							record.setLocation("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_GPX)) { // gpx

							record.setGpx("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_KML)) { // kml

							record.setKml("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_PICTURE)) { // picture

							int picture_id = Integer.parseInt(parser
									.getAttributeValue(parser.getNamespace(),
											XML_ATTR_PICTURE_ID));
							parser.next();
							if (!parser.isEmptyElementTag()) {
								String img_url = parser.nextText();
								Picture p = new Picture();
								p.setId(picture_id);
								p.setThumbnail(img_url);
								record.setPictures(p);
							}

						}

					} else if (eventCode == XmlPullParser.END_TAG
							&& parser.getName().equalsIgnoreCase(
									XML_TAG_TRIP)) { // end of trip
														// add the trip to array
						trips.add(record);

						// Replaces the appended Trip so that later stray fields do not change it.
						record = new Trip();
					}
				} // end of try
				catch (Exception e) {
					e.printStackTrace();
				}
				eventCode = parser.next();
			}

			return trips;

		} catch (Exception e) {
			Log.e("EveryTrail", "ERR =" + e.getLocalizedMessage());
			e.printStackTrace();
			// Every failure is reported as errorcode=10, as in getUserTrips.
			throw new Exception("errorcode=10");
		} finally {
			if (connection != null)
				connection.disconnect();
		}

	}

	/**
	 * Fetches the guides for the given account and builds one Guide per guide element. The id and
	 * status come from attributes of the start tag and the other fields from child elements. The
	 * Guide is appended at the guide end tag, and failures surface as an Exception with message
	 * errorcode=10.
	 */
	public static ArrayList<Guide> getUserGuides(Context context,
			String username, String password) throws Exception {

		ArrayList<Guide> guides = new ArrayList<Guide>();
		Guide record = null;

		HttpURLConnection connection = null;
		try {
			// register this application as authenticator BEFORE you
			// connect to the URL
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mUsername, mPassword
							.toCharArray());
				}
			});

			URL url = new URL(BCNSettings.serverUrl(mUserGuidesURL) + "username="
					+ URLEncoder.encode("" + username) + "&password="
					+ URLEncoder.encode("" + password));

			connection = (HttpURLConnection) url
					.openConnection();

			connection.setUseCaches(false);
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("errorcode=10");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(connection.getInputStream(), null);

			int eventCode = parser.getEventType();

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				try {

					// found a starting tag
					if (eventCode == XmlPullParser.START_TAG) {

						// check for error
						if (parser.getName().equalsIgnoreCase("error")) {
							int error_code = Integer.parseInt(parser.nextText());
							throw new Exception("errorcode=" + error_code);
						}
						// record element
						else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_GUIDE)) { // guide
							// record

							record = new Guide();
							// Both attributes are read while on the start tag. A non-numeric id
							// throws before the status is set, so the new Guide has neither.
							record
									.setGuideId(Integer
											.parseInt(parser
													.getAttributeValue(
															parser
																	.getNamespace(),
															XML_ATTR_GUIDE_ID)));
							record
									.setGuideStatus(parser
											.getAttributeValue(
													parser.getNamespace(),
													XML_ATTR_GUIDE_STATUS));

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_URL)) { // url

							// From here on, a field tag met before any guide start tag hits a null
							// record, and the inner catch prints and skips it.
							record.setUrl("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_TITLE)) { // title

							record.setTitle("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_SUBTITLE)) { // subtitle

							record.setSubtitle("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_OVERVIEW)) { // overview

							record.setOverview("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_PRICE)) { // price

							record.setPrice("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_CREATED)) { // created

							record.setCreated("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_TIPS)) { // tips

							record.setTips("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_DIFFICULTY)) { // difficulty

							record.setDifficulty("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_UPDATED)) { // updated

							record.setUpdated("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_RATING)) { // rating

							// Unparseable rating text throws and leaves the rating unset; the
							// remaining fields of the guide are still read.
							record.setRating(Float.parseFloat(parser.nextText()));

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_LOCATION)) { // location

							// Coordinates are taken only from non-empty lat and lon attributes,
							// before nextText moves the parser off the start tag.
							String tmp_val = parser.getAttributeValue(parser
									.getNamespace(), XML_ATTR_LOCATION_LATITUDE);

							if (tmp_val != null
									&& !tmp_val.equalsIgnoreCase(""))
								record.setLatitude(Double.parseDouble(tmp_val));

							tmp_val = parser.getAttributeValue(parser
									.getNamespace(),
									XML_ATTR_LOCATION_LONGITUDE);

							if (tmp_val != null
									&& !tmp_val.equalsIgnoreCase(""))
								record.setLongitude(Double.parseDouble(tmp_val));

							record.setLocation("" + parser.nextText());

						} else if (parser.getName().equalsIgnoreCase(
								XML_TAG_PICTURE)) { // picture

							int picture_id = Integer.parseInt(parser
									.getAttributeValue(parser.getNamespace(),
											XML_ATTR_PICTURE_ID));
							parser.next();
							if (!parser.isEmptyElementTag()) {
								String img_url = parser.nextText();
								Picture p = new Picture();
								p.setId(picture_id);
								p.setThumbnail(img_url);
								// A guide stores its picture through setPicture, while trips use
								// setPictures.
								record.setPicture(p);
							}

						}

					} else if (eventCode == XmlPullParser.END_TAG
							&& parser.getName().equalsIgnoreCase(
									XML_TAG_GUIDE)) { // end of guide,
														// add it to array
						guides.add(record);

						// A new placeholder after each guide, so that later stray fields do not
						// reach the Guide just added.
						record = new Guide();
					}
				} // end of try
				catch (Exception e) {
					e.printStackTrace();
				}
				eventCode = parser.next();
			}

			return guides;

		} catch (Exception e) {
			Log.e("EveryTrail", "ERR =" + e.getLocalizedMessage());
			e.printStackTrace();
			// Every failure is rethrown as errorcode=10.
			throw new Exception("errorcode=10");
		} finally {
			if (connection != null)
				connection.disconnect();
		}

	}

	/**
	 * Searches trips and returns one Trip per trip element. Fields are handled as in getUserTrips,
	 * plus the activity name and the username. The query string is built first. A non-200 status
	 * returns null, and other exceptions are logged and rethrown unchanged.
	 */
	public static ArrayList<Trip> fetchSearchURL(Context context,
			String searchTerm, double longitude, double latitude,
			ArrayList<Integer> activities, double proximity) throws Exception {

		String url = mSearchUrl;
		// Example: term "lake trail", longitude 0, latitude 61.2, activities [3, 7] and proximity
		// 10 yield &q=lake+trail&lat=61.2&activities=3,7&proximity=10.0 after the search endpoint.
		url = addSearchTerm(url, searchTerm);
		// a coordinate of 0 is treated as "not set"
		if (longitude != 0)
			url = EveryTrailAPI.addLongitude(url, longitude);
		if (latitude != 0)
			url = EveryTrailAPI.addLatitude(url, latitude);

		// A null list sends no activities filter. A non-null list must hold at least one id,
		// because addActivities reads its last element in every case.
		if (activities != null)
			url = EveryTrailAPI.addActivities(url, activities);
		// Proximity is always appended, even when it is 0.
		url = EveryTrailAPI.addProximity(url, proximity);

		Log.e("EveryTrail", "URL = " + url);

		ArrayList<Trip> trips = new ArrayList<Trip>();
		Trip trip = null;

		HttpURLConnection connection = null;
		try {
			// register this application as authenticator BEFORE you
			// connect to the URL
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mUsername, mPassword
							.toCharArray());
				}
			});

			URL request = new URL(BCNSettings.serverUrl(url));

			connection = (HttpURLConnection) request
					.openConnection();

			connection.setUseCaches(false);
			connection.connect();
			Log.e("EveryTrail", "RESPONSE CODE=" +

			connection.getResponseCode());

			Log.e("EveryTrail", "RESPONSE MESSAGE=" +

			connection.getResponseMessage());

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(connection.getInputStream(), null);

			int eventCode = parser.getEventType();

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				try {

					// found a starting tag
					if (eventCode == XmlPullParser.START_TAG) {

						// trip element
						if (parser.getName().equalsIgnoreCase(XML_TAG_TRIP)) { // trip

							trip = new Trip();

							trip.setId(Integer.parseInt(parser
									.getAttributeValue(parser.getNamespace(),
											XML_ATTR_TRIP_ID)));

						} // end of if true for trip

						else if (parser.getName().equalsIgnoreCase(
								XML_TAG_ACTIVITY)) { // activity

							// An activity tag met before the first trip hits a null trip, and the
							// inner catch prints and skips it.
							trip.setActivity("" + parser.nextText());

						}

						else if (parser.getName().equalsIgnoreCase(XML_TAG_NAME)) { // name

							trip.setName("" + parser.nextText());

						}

						else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_USER)) { // user

							// The user element supplies both the id attribute, read first while
							// still on the start tag, and the username from its text.
							trip.setUserId(Integer.parseInt(parser
									.getAttributeValue(parser.getNamespace(),
											XML_ATTR_USER_ID)));
							trip.setUsername("" + parser.nextText());

						}

						else if (parser.getName().equalsIgnoreCase(
								XML_TAG_DESCRIPTION)) { // description

							trip.setDescription("" + parser.nextText());

						}

						else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_TIPS)) { // tips

							trip.setTips("" + parser.nextText());

						}

						else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_DATE)) { // date

							trip.setDate("" + parser.nextText());

						}

						else if (parser.getName().equalsIgnoreCase(
								XML_TAG_LASTUPDATED)) { // last_updated

							trip.setLast_updated("" + parser.nextText());

						}

						else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_LENGTH)) { // length

							trip.setLength_units(parser.getAttributeValue(
									parser.getNamespace(),
									XML_ATTR_LENGTH_UNITS));

							trip.setLength(Double.parseDouble(""
									+ parser.nextText()));
						}

						else if (parser.getName().equalsIgnoreCase(
								XML_TAG_DURATION)) { // duration

							trip.setDuration("" + parser.nextText());

						}

						else if (parser.getName().equalsIgnoreCase(
								XML_TAG_VISIBILITY)) { // visibility

							trip.setVisibility("" + parser.nextText());

						}

						else if (parser.getName().equalsIgnoreCase(
								XML_TAG_RATING)) { // rating

							// Rating text that is not a number throws, and the rating stays unset
							// for this trip.
							trip.setRating(Float.parseFloat(parser.nextText()));

						}

						else if (parser.getName().equalsIgnoreCase(
								XML_TAG_LOCATION)) { // location

							String tmp_val = parser.getAttributeValue(parser
									.getNamespace(), XML_ATTR_LOCATION_LATITUDE);

							if (tmp_val != null
									&& !tmp_val.equalsIgnoreCase(""))
								trip.setLatitude(Double.parseDouble(tmp_val));

							tmp_val = parser.getAttributeValue(parser
									.getNamespace(),
									XML_ATTR_LOCATION_LONGITUDE);

							if (tmp_val != null
									&& !tmp_val.equalsIgnoreCase(""))
								trip.setLongitude(Double.parseDouble(tmp_val));

							trip.setLocation("" + parser.nextText());

						}

						else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_GPX)) { // gpx

							trip.setGpx("" + parser.nextText());

						}

						else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_KML)) { // kml

							trip.setKml("" + parser.nextText());

						}

						else if (parser.getName().equalsIgnoreCase(
								XML_TAG_PICTURE)) { // picture

							int picture_id = Integer.parseInt(parser
									.getAttributeValue(parser.getNamespace(),
											XML_ATTR_PICTURE_ID));
							parser.next();
							if (!parser.isEmptyElementTag()) {
								String img_url = parser.nextText();
								Picture p = new Picture();
								p.setId(picture_id);
								p.setThumbnail(img_url);
								trip.setPictures(p);
							}

						}

					} // end of if true for start tag
					else if (eventCode == XmlPullParser.END_TAG
							&& parser.getName().equalsIgnoreCase(
									XML_TAG_TRIP)) { // end of trip
														// add the trip to array
						trips.add(trip);

						// New placeholder after each trip end tag, so the Trip just added is not
						// changed by later fields.
						trip = new Trip();
					}
				} // end of try
				catch (Exception e) {
					e.printStackTrace();
				}
				eventCode = parser.next();
			}

			Log.e("EveryTrail", "total fetched = " + trips.size());

			return trips;

		} catch (Exception e) {
			Log.e("EveryTrail", "ERR =" + e.getLocalizedMessage());
			e.printStackTrace();
			// Rethrown as is, so callers see the original exception rather than errorcode=10.
			throw e;
		} finally {
			if (connection != null)
				connection.disconnect();
		}

	}

	/**
	 * Creates a trip for the account returned by Utilities and returns the integer in the first
	 * code or tripID element of the reply. A non-200 status or a setup failure returns 10. A pass
	 * that finds neither element returns 1000, or 10 if some element failed to parse.
	 */
	public static int createNewTrip(Context context, String title,
			String description, String tips, String time, String activity) {

		// Credentials come from Utilities.getUsername and getPassword rather than from parameters.
		String username = Utilities.getUsername(context);
		String password = Utilities.getPassword(context);

		String url = mCreateTripURL;
		// Each parameter is added only when it is non-null, and visibility_id=0 is always added.
		// Example: title "Ridge walk", time null and activity "5" give
		// &title=Ridge+walk&activity=5&visibility_id=0 after the credentials.
		if (username != null)
			url = mCreateTripURL + "username=" + URLEncoder.encode(username);
		if (password != null)
			url += "&" + "password=" + URLEncoder.encode(password);
		if (title != null)
			url += "&" + "title=" + URLEncoder.encode(title);
		if (description != null)
			url += "&" + "description=" + URLEncoder.encode(description);
		if (tips != null)
			url += "&" + "tips=" + URLEncoder.encode(tips);
		if (time != null)
			url += "&" + "time=" + URLEncoder.encode(time);
		if (activity != null)
			url += "&" + "activity=" + URLEncoder.encode(activity);
		url += "&" + "visibility_id=0";

		int error_code = 10;

		HttpURLConnection connection = null;
		try {
			// register this application as authenticator BEFORE you
			// connect to the URL
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mUsername, mPassword
							.toCharArray());
				}
			});

			URL requestURL = new URL(BCNSettings.serverUrl(url));

			connection = (HttpURLConnection) requestURL
					.openConnection();

			connection.setUseCaches(false);
			connection.connect();
			Log.e("EveryTrail", "RESPONSE CODE=" +

			connection.getResponseCode());

			Log.e("EveryTrail", "RESPONSE MESSAGE=" +

			connection.getResponseMessage());

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return 10;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(connection.getInputStream(), null);

			int eventCode = parser.getEventType();
			int result = 1000;

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				int event_type = eventCode;
				try {

					// found a starting tag
					if (event_type == XmlPullParser.START_TAG) {

						// The error element here is named code (ERROR_CODE), not error as in the
						// account methods.
						if (parser.getName().equalsIgnoreCase(ERROR_CODE)) // found
							// an error code
							return Integer.parseInt(parser.nextText());

						String tag = parser.getName();
						Log.e("EveryTrailAPI", "Tag : " + tag);
						// The tripID element holds the ID of the newly created trip, and that
						// value is returned as is.
						if (tag.equalsIgnoreCase(XML_TAG_TRIPID)) { // found
							// the trip id
							int new_trip_id = Integer.parseInt(parser.nextText());
							Log.e("Specimen", "Trip ID = " + new_trip_id);
							return new_trip_id;
						}

					}

				} // end of try
				catch (Exception e) {
					e.printStackTrace();
					result = 10;
				}
				eventCode = parser.next();
			}

			return result;

		} catch (Exception e) {
			Log.e("EveryTrail", "ERR =" + e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return error_code;

	}

	/**
	 * Marks trip_id complete on the server and returns the integer from the first code or tripID
	 * element. Its fallbacks differ from createNewTrip: a setup failure returns 0 and a failed
	 * element sets the end result to 0, while a non-200 status still returns 10 and a clean pass
	 * returns 1000.
	 */
	public static int commitTrip(Context context, int trip_id) {

		String username = Utilities.getUsername(context);
		String password = Utilities.getPassword(context);

		String url = mCommitURL;
		if (username != null)
			url += "username=" + URLEncoder.encode(username);
		if (password != null)
			url += "&" + "password=" + URLEncoder.encode(password);
		// Example: trip 318 with both credentials stored gives
		// username=...&password=...&trip_id=318 after the endpoint.
		url += "&" + "trip_id=" + trip_id;

		int error_code = 0;

		HttpURLConnection connection = null;
		try {
			// register this application as authenticator BEFORE you
			// connect to the URL
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mUsername, mPassword
							.toCharArray());
				}
			});

			URL request = new URL(BCNSettings.serverUrl(url));

			connection = (HttpURLConnection) request
					.openConnection();

			connection.setUseCaches(false);
			connection.connect();
			Log.e("EveryTrail", "RESPONSE CODE=" +

			connection.getResponseCode());

			Log.e("EveryTrail", "RESPONSE MESSAGE=" +

			connection.getResponseMessage());

			Log.e("EveryTrail", "RESPONSE MESSAGE=" +

			connection.getContent().toString());

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return 10;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(connection.getInputStream(), null);

			int eventCode = parser.getEventType();
			int result = 1000;

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				int event_type = eventCode;
				try {

					// found a starting tag
					if (event_type == XmlPullParser.START_TAG) {

						// A code element ends the parse with its number; a tripID element ends it
						// with the committed trip's ID.
						if (parser.getName().equalsIgnoreCase(ERROR_CODE)) // found
							// an error code
							return Integer.parseInt(parser.nextText());
						else if (parser.getName().equalsIgnoreCase(XML_TAG_TRIPID)) { // found
							// the trip id
							int committed_id = Integer.parseInt(parser.nextText());
							Log.e("Specimen", "Trip ID = " + committed_id);
							return committed_id;
						}

					}

				} // end of try
				catch (Exception e) {
					e.printStackTrace();
					// Once set to 0, the result stays 0 unless a later code or tripID element
					// returns first.
					result = 0;
				}
				eventCode = parser.next();
			}

			return result;

		} catch (Exception e) {
			Log.e("EveryTrail", "ERR =" + e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return error_code;

	}

	/**
	 * Attribute and element names are matched ignoring case against the replies. Several attribute
	 * names share the value id because each belongs to a different element: user, trip, picture,
	 * guide and activity.
	 */
	private static final String XML_ATTR_USER_ID = "id";

	private static final String XML_TAG_DESCRIPTION = "description";
	private static final String XML_TAG_TIPS = "tips";

	private static final String XML_TAG_DATE = "date";
	private static final String XML_TAG_LASTUPDATED = "last_updated";
	private static final String XML_TAG_LENGTH = "length";
	/**
	 * Attribute on the length element giving its units; it is stored on the Trip unchanged.
	 */
	private static final String XML_ATTR_LENGTH_UNITS = "units";
	private static final String XML_TAG_DURATION = "duration";
	private static final String XML_TAG_VISIBILITY = "visibility";

	private static final String XML_TAG_RATING = "rating";
	private static final String XML_TAG_LOCATION = "location";

	private static final String XML_ATTR_LOCATION_LATITUDE = "lat";
	private static final String XML_ATTR_LOCATION_LONGITUDE = "lon";
	private static final String XML_TAG_GPX = "gpx";
	private static final String XML_TAG_KML = "kml";

	private static final String XML_TAG_PICTURE = "picture";

	private static final String XML_ATTR_TRIP_ID = "id";
	private static final String XML_ATTR_PICTURE_ID = "id";

	private static final String XML_TAG_NAME = "name";
	/**
	 * Matched with equalsIgnoreCase, so tripid or TRIPID also match.
	 */
	private static final String XML_TAG_TRIPID = "tripID";
	private static final String XML_TAG_USERID = "userID";

	/**
	 * Used only by getTrip; the other error checks write the name inline.
	 */
	private static final String XML_TAG_ERROR = "error";

	private static final String XML_ATTR_GUIDE_ID = "id";

	private static final String XML_TAG_USER = "user";

	private static final String XML_TAG_TRIP = "trip";

	private static final String XML_TAG_GUIDE = "guide";

	private static final String XML_ATTR_GUIDE_STATUS = "status";

	private static final String XML_TAG_URL = "url";

	private static final String XML_TAG_TITLE = "title";

	private static final String XML_TAG_SUBTITLE = "subtitle";

	private static final String XML_TAG_OVERVIEW = "overview";
	private static final String XML_TAG_PRICE = "price";
	private static final String XML_TAG_CREATED = "created";
	private static final String XML_TAG_DIFFICULTY = "difficulty";
	private static final String XML_TAG_UPDATED = "updated";

	private static final String XML_ATTR_ACTIVITY_ID = "id";

	/**
	 * Appends the URL-encoded search term as q; for example, "pine creek" becomes &q=pine+creek.
	 */
	private static String addSearchTerm(String url, String term) {

		String s = url + "&q=" + URLEncoder.encode(term);
		return s;
	}

	/**
	 * Called only from fetchSearchURL, which first checks for a non-zero latitude. It appends
	 * Java's default double text, so 61.25 gives &lat=61.25.
	 */
	private static String addLatitude(String url, double latitude) {
		if (latitude == 0) {
			return "";
		}
		return (url + "&lat=" + latitude);
	}

	/**
	 * Called only for a non-zero longitude; -122.4 gives &lon=-122.4.
	 */
	private static String addLongitude(String url, double longitude) {
		if (longitude == 0) {
			return "";
		}
		return (url + "&lon=" + longitude);
	}

	private String addSortMethod(String url, String criteria) {

		if (criteria.equalsIgnoreCase("")) {
			return "";
		}
		return (url + "&sort=" + URLEncoder.encode(criteria));

	}

	/**
	 * Joins the ids with commas and no trailing comma: the loop writes every element but the last,
	 * each followed by a comma, then the last is appended. Example: [3, 7, 12] gives
	 * &activities=3,7,12, and [5] skips the loop and gives &activities=5. An empty list makes
	 * get(0) throw IndexOutOfBoundsException.
	 */
	private static String addActivities(String url,
			ArrayList<Integer> activities) {

		String s = url + "&activities=";
		int i = 0;
		for (i = 0; i < activities.size() - 1; i++) {
			s += String.valueOf(activities.get(i)) + ",";
		}

		s += String.valueOf(activities.get(i));
		return s;
	}

	private String addMinAvgRating(String url, float min_avg_rating) {

		if (min_avg_rating == 0) {
			return "";
		}
		return (url + "&min_avg_rating=" + min_avg_rating);
	}

	/**
	 * Appends the radius unchanged; for example, 2.5 gives &proximity=2.5.
	 */
	private static String addProximity(String url, double proximity) {

		return (url + "&proximity=" + proximity);
	}

	/**
	 * Uploads a GPX file from the output folder to the given trip as
	 * multi-part form data.
	 * 
	 * @param context
	 * @param tripID
	 * @param gpx_file_name
	 * @return 1000 on success, otherwise an error code
	 */
	public static int addTripLocations(Context context, int tripID,
			String gpx_file_name) {

		// Credentials are taken from Utilities, and a null value is left out of the URL.
		String username = Utilities.getUsername(context);
		String password = Utilities.getPassword(context);

		String url = mAddTripLocationURL;
		if (username != null)
			url += "username=" + URLEncoder.encode(username);
		if (password != null)
			url += "&" + "password=" + URLEncoder.encode(password);
		url += "&" + "trip_id=" + tripID;

		url += "&" + "version=3";

		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(mUsername, mPassword
						.toCharArray());
			}
		});

		// A new client for each call; the finally block shuts down its connection manager on every
		// exit.
		HttpClient client = new DefaultHttpClient();

		try {
			// The file is looked up by name inside the directory returned by
			// BCNMapDatabase.SD_CARD_PATH_OUT().
			File gpx_file = new File(BCNMapDatabase.SD_CARD_PATH_OUT(),
					gpx_file_name);

			HttpPost post = new HttpPost(BCNSettings.serverUrl(url));

			// DefaultHttpClient does not consult java.net.Authenticator, so the key pair is also
			// sent with the request as a Basic Authorization header: the two values joined by a
			// colon and encoded with Base64.encodeBytes.
			String basic_auth = mUsername + ":" + mPassword;

			basic_auth = Base64.encodeBytes(basic_auth.getBytes());

			post.setHeader("Authorization", "Basic " + basic_auth);

			FileBody fileBody = new FileBody(gpx_file);

			MultipartEntity multipartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// The GPX file goes into a multipart part named gpx. Browser-compatible mode writes
			// the part headers as a browser form upload would.
			multipartEntity.addPart("gpx", fileBody);

			post.setEntity(multipartEntity);
			HttpResponse response = client.execute(post);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			// The reader uses the platform default charset, whereas the other parsers detect the
			// encoding from the stream.
			parser.setInput(new InputStreamReader(response.getEntity()
					.getContent()));

			int eventCode = parser.getEventType();
			int result = 1000;

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				int event_type = eventCode;
				try {
					// found a starting tag
					if (event_type == XmlPullParser.START_TAG) {

						if (parser.getName().equalsIgnoreCase(
								"etTripAddgpxResponse")) {

							// Success is judged by the first attribute of the response element,
							// whatever its name, and a value of success returns 1000 at once. A
							// response element without attributes throws and is skipped.
							if (parser.getAttributeValue(0)
									.equalsIgnoreCase("success"))
								return 1000;
						}

						// Otherwise, the integer in a code element is returned as the error
						// number.
						if (parser.getName().equalsIgnoreCase(ERROR_CODE)) // found
																			// an
																			// error
																			// code
							return Integer.parseInt(parser.nextText());

					}

				} // end of try
				catch (Exception e) {
					e.printStackTrace();
					// A failed element sets the fallback to 0, which stays unless a later success
					// or code element returns first.
					result = 0;
				}
				eventCode = parser.next();
			}

			return result;

		} catch (Exception e) {
			Log.e("EveryTrail", "ERR =" + e.getLocalizedMessage());
			e.printStackTrace();
			// Setup, upload or I/O failures return 0 rather than throwing.
			return 0;
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Fetches one trip and returns a Trip filled with its id, name, gpx and kml; other child
	 * elements are ignored. If no trip element appears, the empty Trip created at the start is
	 * returned. Callers receive errorcode=10 for every failure.
	 */
	public static Trip getTrip(Context context, String username,
			String password, int tripID) throws Exception {

		Trip record = new Trip();
		HttpURLConnection connection = null;
		try {
			// register this application as authenticator BEFORE you
			// connect to the URL
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mUsername, mPassword
							.toCharArray());
				}
			});
			URL url = new URL(BCNSettings.serverUrl(mtripURL) + "username="
					+ URLEncoder.encode(username) + "&password="
					+ URLEncoder.encode(password) + "&trip_id=" + tripID);

			connection = (HttpURLConnection) url
					.openConnection();

			connection.setUseCaches(false);
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("errorcode=10");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(connection.getInputStream(), null);

			int eventCode = parser.getEventType();

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				try {

					// found a starting tag
					if (eventCode == XmlPullParser.START_TAG) {

						// check error
						if (parser.getName().equalsIgnoreCase(XML_TAG_ERROR)) {

							int error_code = Integer.parseInt(parser.nextText());
							throw new Exception("errorcode=" + error_code);
						}

						// record element
						if (parser.getName().equalsIgnoreCase(XML_TAG_TRIP)) { // trip
							// record

							record = new Trip();
							record.setId(Integer.parseInt(parser
									.getAttributeValue(parser.getNamespace(),
											XML_ATTR_TRIP_ID)));

						} else if (parser.getName().equalsIgnoreCase(XML_TAG_NAME)) { // name

							record.setName("" + parser.nextText());

						}

						else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_GPX)) { // gpx

							record.setGpx("" + parser.nextText());

						} else if (parser.getName()
								.equalsIgnoreCase(XML_TAG_KML)) { // kml

							record.setKml("" + parser.nextText());

						}

					} else if (eventCode == XmlPullParser.END_TAG
							&& parser.getName().equalsIgnoreCase(
									XML_TAG_TRIP)) { // end of trip

					}
				} // end of try
				catch (Exception e) {
					e.printStackTrace();
					// Exceptions whose message starts with errorcode= leave the loop, while other
					// element failures are printed and skipped. String.valueOf stops a null
					// message from throwing here.
					if (String.valueOf(e.getMessage()).startsWith("errorcode="))
						throw e;
				}
				eventCode = parser.next();
			}

			return record;

		} catch (Exception e) {
			Log.e("EveryTrail", "ERR =" + e.getLocalizedMessage());
			e.printStackTrace();
			// Every exception that reaches this point is replaced by errorcode=10.
			throw new Exception("errorcode=10");
		} finally {
			if (connection != null)
				connection.disconnect();
		}

	}

	/**
	 * Uploads a photo to trip_id, with its position, time and file name, as a multipart POST. The
	 * reply's etMediaCreateResponse element only decides which log line is written; both outcomes
	 * return normally. Only exceptions outside the per-element handling propagate.
	 */
	public static void imageUpload(Context context, int trip_id,
			double latitude, double longitude, String time, String file_uri)
			throws Exception {

		String username = Utilities.getUsername(context);
		String password = Utilities.getPassword(context);

		HttpClient client = new DefaultHttpClient();

		try {
			// register this application as authenticator BEFORE you
			// connect to the URL

			String file_name = file_uri
					.substring(file_uri.lastIndexOf("/") + 1);

			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mUsername, mPassword
							.toCharArray());
				}
			});

			String url = mMediaUpload;
			url += "username=" + URLEncoder.encode(username);
			url += "&" + "password=" + URLEncoder.encode(password);
			url += "&" + "trip_id=" + trip_id;
			// Coordinates are appended as Java double text without encoding; for example, -122.4
			// gives lon=-122.4.
			url += "&" + "lat=" + latitude;
			url += "&" + "lon=" + longitude;
			url += "&" + "name=" + URLEncoder.encode(file_name);
			url += "&" + "time=" + URLEncoder.encode(time);

			url += "&" + "version=3";

			// Here file_uri is used as a plain file-system path and is not parsed as a URI.
			File picture_file = new File(file_uri);

			HttpPost post = new HttpPost(BCNSettings.serverUrl(url));

			String basic_auth = mUsername + ":" + mPassword;

			basic_auth = Base64.encodeBytes(basic_auth.getBytes());

			// Basic header built as in addTripLocations, because DefaultHttpClient ignores the
			// default Authenticator.
			post.setHeader("Authorization", "Basic " + basic_auth);

			FileBody fileBody = new FileBody(picture_file);

			MultipartEntity multipartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// The photo goes into a multipart part named data.
			multipartEntity.addPart("data", fileBody);

			post.setEntity(multipartEntity);
			HttpResponse response = client.execute(post);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(response.getEntity().getContent(), null);

			int eventCode = parser.getEventType();

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				int event_type = eventCode;
				try {
					// found a starting tag
					if (event_type == XmlPullParser.START_TAG) {

						if (parser.getName().equalsIgnoreCase(
								"etMediaCreateResponse")) {

							// The first attribute of the response element carries the status. Any
							// value other than success is logged as a failed upload but is not
							// reported to the caller.
							if (parser.getAttributeValue(0)
									.equalsIgnoreCase("success")) {
								Log.i("Everytrail", "Success image upload");
								return;
							}
							Log.i("Everytrail", "Failed image upload");

							return;
						}

					}

				} // end of try
				catch (Exception e) {
					e.printStackTrace();

				}
				eventCode = parser.next();
			}

			return;

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown unchanged after printing; the finally block still shuts down the client.
			throw e;
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Base-36 text of a random long: digits and lowercase letters, at most 13 characters, plus a
	 * leading minus sign when the value is negative.
	 */
	protected static String randomString() {
		return Long.toString(new Random().nextLong(), 36);
	}

	/**
	 * Maps a server error number to a message. Codes 1 to 16 cover account and login errors and
	 * 101 to 109 trip errors. Any other value, including the 1000 and 0 fallbacks used above,
	 * gives "Unknown error". Code 10 is the fallback the request methods return for transport or
	 * parse failures.
	 */
	public static String getErrorDescription(int code) {

		switch (code) {

		case 1:
			return "User name is required";
		case 2:
			return "Password is too short";
		case 3:
			return "Password and confirm password must be the same";
		case 4:
			return "A valid e-mail address is required";
		case 5:
			return "Invalid date of birth";
		case 6:
			return "The user name you specified is not available";
		case 7:
			return "The email address you specified is already in use";
		case 8:
			return "A valid username is required. A username can only consist of letters, numbers, -, and _.";
		case 9:
			return "Invalid verification code supplied";
		case 10:
			return "An unknown error occured";
		case 11:
			return "Invalid Username or Password";
		case 12:
			return "Invalid Api Key for Partner";
		case 13:
			return "Missing or Invalid Input";
		case 14:
			return "Photo upload error";
		case 15:
			return "Could not retrieve user with User ID";
		case 16:
			return "The username must be between 2 and and 15 characters";

		case 101:
			return "Trip needs a title";
		case 102:
			return "User ID required to create a trip";
		case 103:
			return "No Track Data found";
		case 104:
			return "No Photo Data found";
		case 105:
			return "Invalid Trip Id";
		case 106:
			return "Trip Photo Upload Failed";

		case 107:
			return "The Comment cannot be empty";

		case 108:
			return "This trip does not belong to you";

		case 109:
			return "This trip is private";

		}

		return "Unknown error";

	}

}
