/*
 * URL pieces and key that MapQuestElevationMarkedPointsService concatenates in the order base,
 * sub-URL, key, parameters to form its elevation request.
 */
package com.garnevik.mapquest.task;

public class MapQuestUtils
{
	public static final String API_KEY = "YOUR_MAPQUEST_API_KEY";

    public static final String BASE_URL = "http://open.mapquestapi.com/";

    public static final String ELEVATION_CALLBACK = "BCNElevationResponse";
    public static final String ELEVATION_PARAM_CALLBACK = "&shapeFormat=raw&latLngCollection=";
    public static final String ELEVATION_SUB_URL = "elevation/v1/profile?key=";
}
