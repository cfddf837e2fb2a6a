/*
 * Holds app-wide constants for the GPSies search. It provides one lazily created shared instance
 * with the API base URLs, the API key, the request message key and the field tag names, plus enums
 * for parser kind, data kind and response codes. Response can turn an integer code back into its
 * constant through a lookup table that is built on first use.
 */
package com.garnevik.specimen.gpsies;

import android.util.SparseArray;

public class Const {
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Const getInstance() {
        if (mConst == null) {
            mConst = new Const();
        }
        return mConst;
    }

    private static Const mConst;


    /**
     * Bundle key under which a response message text is stored.
     */
    public final String TAG_MSG = "message";


    public enum PARSER_TYPE {
        XML_PARSE, JSON_PARSE
    }

    public enum DATA_TYPE {
        TRACK, RATINGS
    }

    /**
     * Pairs each outcome with a numeric code and a readable text; the codes are all distinct, so
     * each code maps to exactly one constant.
     */
    public enum Response {
        UNKNOWN(-1, "Unknown Error"),
        NOT_CONNECTED(0, "Not Connected Error"),
        RESPONSE_OK(200, "OK"),
        RESPONSE_ERROR(401, "Network Error"),
        BAD_REQUEST(404, "Bad request");

        Response(int code, String information) {
            this.code = code;
            this.information = information;
        }

        public int getCode() {
            return code;
        }

        public String getInfo() {
            return information;
        }


        private int code;
        private String information;

        /**
         * Maps each integer code to its corresponding Response.
         */
        private static SparseArray<Response> codeToResponseMapping;

        /**
         * Builds the lookup table on the first call, then resolves the code. Any code with no
         * constant falls back to UNKNOWN; for example, getResponse(404) gives BAD_REQUEST and
         * getResponse(500) gives UNKNOWN.
         */
        public static Response getResponse(int i) {
            if (codeToResponseMapping == null) {
                initMapping();
            }
            return codeToResponseMapping.get(i, UNKNOWN);
        }

        /**
         * Fills the table with one entry per constant, keyed by its code.
         */
        private static void initMapping() {
            codeToResponseMapping = new SparseArray<Response>();
            for (Response s : values()) {
                codeToResponseMapping.put(s.code, s);
            }
        }


    }

    /**
     * Web API
     */
    public final String BASE_URL = "http://www.gpsies.com/api.do?";
    public final String BASE_MOBILE_URL = "http://m.gpsies.com/map.do?";


    public final String BASE_KEY = "YOUR_GPSIES_API_KEY";


    /**
     * Tag names used to read track fields out of an API response.
     */
    public final String TAG_TRACK = "track";

    public final String TAG_TITLE = "title";
    public final String TAG_DESCRIPTION = "description";
    public final String TAG_FILE_ID = "fileId";
    public final String TAG_DOWNLOAD_LINK = "downloadLink";
    public final String TAG_TRACK_TYPE = "trackType";
    public final String TAG_USER_NAME = "username";
    public final String TAG_RATINGS = "ratings";
    public final String TAG_LANDSCAPE = "landscape";
    public final String TAG_COUNT = "count";
    public final String TAG_STARS = "stars";

    public final String TAG_START_LAT = "startPointLat";
    public final String TAG_START_LON = "startPointLon";
    public final String TAG_END_LAT = "endPointLat";
    public final String TAG_END_LON = "endPointLon";

    public final String TAG_START_COUNTRY = "startPointCountry";
    public final String TAG_END_COUNTRY = "endPointCountry";

    public final String TAG_START_ADDRESS = "startPointAddress";
    public final String TAG_END_ADDRESS = "endPointAddress";

    public final String TAG_TRACK_LENGTH = "trackLengthM";
    public final String TAG_TRACK_PROPERTY = "trackProperty";
    public final String TAG_COUNTRY_IMAGES = "countImages";
    public final String TAG_IMAGE_URL = "imageUrl";

    public final String TAG_IMAGE_URL_MINI = "mini";
    public final String TAG_IMAGE_URL_THUMB = "thumb";
    public final String TAG_IMAGE_URL_LARGE = "large";

}
