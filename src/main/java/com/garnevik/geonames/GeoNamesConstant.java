/*
 * Static lookup tables and request settings for the GeoNames elevation calls. The two mappers turn
 * a numeric code into readable text: one covers the service's own status values 10 to 23, the
 * other a few HTTP status codes. GeoNamesQueryElevationTask concatenates the URL pieces and uses
 * the point limit to split long position lists into several requests.
 */
package com.garnevik.geonames;

public class GeoNamesConstant
{
	public static final String  GEONAME_BASE_URL             = "http://ws.geonames.net/";
	public static final String  GEONAME_ELEVATION_TYPE       = "srtm3JSON?";
	public static final String  GEONAME_USERNAME             = "username=YOUR_GEONAMES_USERNAME";
	/**
	 * Chunk size for the elevation query: a list of 4500 positions is sent as three requests of
	 * 2000, 2000 and 500 points.
	 */
	public static final int     MAX_POINT_LIMIT_PER_REQUEST  = 2000;

	/**
	 * Any value outside 10 to 23 falls through to "unknown", the same text the variable starts
	 * with.
	 */
	public static String geoNamesWebServiceException(int value)
	{
		String errorDescription = "unknown";
		switch (value)
		{
			case 10:
				errorDescription = "Authorization exception";
				break;
			case 11:
				errorDescription = "Record does not exist";
				break;
			case 12:
				errorDescription = "Other error";
				break;
			case 13:
				errorDescription = "Database timeout";
				break;
			case 14:
				errorDescription = "Invalid parameter";
				break;
			case 15:
				errorDescription = "No result found";
				break;
			case 16:
				errorDescription = "Duplicate exception";
				break;
			case 17:
				errorDescription = "Postal code not found";
				break;
			case 18:
				errorDescription = "Daily limit of credits exceeded";
				break;
			case 19:
				errorDescription = "Hourly limit of credits exceeded";
				break;
			case 20:
				errorDescription = "Weekly limit of credits exceeded";
				break;
			case 21:
				errorDescription = "Invalid input";
				break;
			case 22:
				errorDescription = "Server overload exception";
				break;
			case 23:
				errorDescription = "Service not implemented";
				break;

			default:
				errorDescription = "unknown";
				break;
		}
		return errorDescription;
	}

	// Maps an HTTP status code to a short description.
	public static String httpRequestError(int value)
	{
		// Codes without a case keep this fallback, so 504 yields "Error : 504".
		String errorDescription = "Error : " + value;
		switch (value)
		{
			case 400:
				errorDescription = "Bad request";
				break;
			case 401:
				errorDescription = "Unathorized";
				break;
			case 403:
				errorDescription = "Forbidden";
				break;
			case 404:
				errorDescription = "Not found";
				break;
			case 500:
				errorDescription = "Internal error";
				break;
			case 502:
				errorDescription = "Service temporarily overloaded.";
				break;
			case 503:
				errorDescription = "Getaway timeout";
				break;
		}
		return errorDescription;
	}
}
