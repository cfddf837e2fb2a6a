/*
 * Holds shared constants: a content URI and column names for a message store, separators, a color
 * limit, and string keys for remote track and ad requests. Static members are used directly, while
 * the final instance strings are reached through the lazily created object from getInstance. The
 * Response enum turns numeric status codes into named results through a SparseArray built on the
 * first lookup.
 */
package com.garnevik.backcountrynavigator.utils;

import android.net.Uri;
import android.util.SparseArray;

public class Const {
    private static final String AUTHORITY = "com.garnevik.data.gps_with_friend.provider";
    private static final String BASE_PATH = "gps_with_friends";
    /**
     * Built from AUTHORITY and BASE_PATH plus a "gps" segment, so changing either constant changes
     * the URI that every client uses.
     */
    public static final Uri Content_LastGPS_Uri = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/gps");
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GROUP = "message_group";
    public static final String COLUMN_SENDER = "sender";
    public static final String COLUMN_ENTERED_BY = "entered_by";
    public static final String COLUMN_MESSAGE_DATETIME = "message_datetime";
    public static final String COLUMN_RECEIVED = "received";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LON = "lon";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_IMAGE_URL = "url";
    public static final String COLUMN_MESSAGE = "message";
    public static final String MAGNET_MESSAGE_RECEIVED = "magnet_message_received";
    public static final String TAG_SUB_NAME = "subscription_name";
    public static final String TABLE_MESSAGE_DETAIL = "message_detail";
    /**
     * Two-character markers that differ only in their second character, so each can be split on
     * without matching the other.
     */
    public static final String COLUMN_SEPARATOR = "~!";
    public static final String OBJECT_SEPARATOR = "~@";
    public static final String COLUMN_SENDER_DISPLAY_NAME = "sender_display_name";
    public static final String PUSH_MSG = "push_msg";
    public static final String PREFS_NAME_PUSH_MSG = "com.critermap.bcnav.pushmsg";
    public static final int MAX_COLOR = 9;
    public enum PARSER_TYPE {
        XML_PARSE,
        JSON_PARSE
    };

    public enum DATA_TYPE {
        TRACK,
        RATINGS
    }

    public enum Response {
        UNKNOWN(-1, "Unknown Error"),
        NOT_CONNECTED(0, "Not Connected Error"),
        RESPONSE_OK(200, "OK"),
        RESPONSE_ERROR(401, "Network Error"),
        BAD_REQUEST(404, "Bad request");
        // declare the table:
        private static SparseArray<Response> codeToResponseMapping;

        /**
         * Example: getResponse(200) gives RESPONSE_OK, while getResponse(500) has no entry and
         * falls back to UNKNOWN; UNKNOWN itself is mapped under -1.
         */
        public static Response getResponse(int code) {
            if (codeToResponseMapping == null) {
                initMapping();
            }
            return codeToResponseMapping.get(code, Response.UNKNOWN);
        }

        /**
         * Every current code is unique, so no put overwrites another; a new constant that shared a
         * code would replace the earlier one in the map.
         */
        private static void initMapping() {
            codeToResponseMapping = new SparseArray<Response>();
            for (Response s : values()) {
                codeToResponseMapping.put(s.getCode(), s);
            }
        }

        private int code;
        private String information;

        private Response(int code, String desc) {
            this.code = code;
            this.information = desc;
        }

        public int getCode() {
            return code;
        }

        public String getInfo() {
            return information;
        }
    }

    /**
     * An instance field, so it is reached through getInstance(), unlike the static constants
     * above.
     */
    public final String TAG_MSG = "message";

    /**
     * Static and mutable, so all callers share one value that any of them can change;
     * LAST_ASSIGN_COLOR is likewise not final.
     */
    public static int lastAssignColor = 0;
    public static String LAST_ASSIGN_COLOR = "last_assign_color";


    /**
     * These request strings are instance fields as well and are reached through getInstance().
     */
    public final String BASE_URL = "http://www.gpsies.com/api.do?";
    public final String BASE_MOBILE_URL = "http://m.gpsies.com/map.do?";
    public final String BASE_KEY = "YOUR_GPSIES_API_KEY";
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

    public final String ADS_REQUEST_ADDRESS = "http://my.mobfox.com/request.php";

    public final String PUBLISHER_MOBFOX_ID_BANNER = "YOUR_MOBFOX_BANNER_ID";
    public final String PUBLISHER_MOBFOX_ID = "YOUR_MOBFOX_PUBLISHER_ID";
    public final String PUBLISHER_MOBFOX_INV_ID = "YOUR_MOBFOX_INVENTORY_ID";

    public final String MAP_SOURCE_INVENTORY_INT_BROADCAST = "com.garnevik.backcountrynavigator.map_source_init_broadcast";

    private static Const mConst;

    /**
     * Created on the first call and reused afterwards; Const declares no constructor, so other
     * code can still create separate instances.
     */
    public static Const getInstance() {
        if (mConst == null) {
            mConst = new Const();
        }

        return mConst;
    }
}
