/*
 * Part of the stub server: a replacement for the elevation services the app calls, GeoNames'
 * srtm3JSON (GeoNamesQueryElevationTask) and MapQuest's elevation/v1/profile
 * (MapQuestElevationMarkedPointsService). Elevations come from a terrain model computed from the
 * coordinates: a rolling base plus real mountains as bell-shaped peaks.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;

public class ElevationHandler implements HttpHandler {

    public static final String[] PATHS = {"/srtm3JSON", "/elevation/v1/profile"};

    /** SRTM3 covers 56S to 60N; elsewhere both services answer this "no data" value. */
    static final int NO_DATA = -32768;
    static final int MAX_POINTS = 2000;

    /** {lat, lon, height m, radius km} */
    private static final double[][] PEAKS = {
            {45.3735, -121.6959, 3429, 14},   // Mount Hood
            {46.2024, -121.4909, 3743, 15},   // Mount Adams
            {46.1912, -122.1944, 2549, 12},   // Mount St. Helens
            {39.6061, -106.3550, 3470, 20},   // Vail, Gore Range
            {45.8326, 6.8652, 4808, 18},      // Mont Blanc
            {45.9763, 7.6586, 4478, 14},      // Matterhorn
            {46.0961, 7.2286, 3330, 14},      // Verbier, Mont Fort
            {44.9390, 6.5600, 3000, 16},      // Serre Chevalier
            {45.4486, 6.9800, 3450, 15},      // Val d'Isere
    };

    /** The model's elevation in metres at a point. */
    public static double elevation(double lat, double lon) {
        double e = 150 + 120 * Math.sin(Math.toRadians(lat * 7)) * Math.cos(Math.toRadians(lon * 5));
        for (double[] p : PEAKS) {
            double d = WebStubUtil.distance(lat, lon, p[0], p[1]) / 1000.0;
            double g = Math.exp(-(d / p[3]) * (d / p[3]));
            e = Math.max(e, p[2] * g + e * 0.3 * (1 - g));
        }
        return Math.max(0, e);
    }

    static int srtm3(double lat, double lon) {
        return lat > 60 || lat < -56 ? NO_DATA : (int) Math.round(elevation(lat, lon));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/srtm3JSON"))
            geonames(ex);
        else
            mapquest(ex);
    }

    /**
     * GeoNames: lats and lngs as comma lists of the same length, and a user name. Service errors
     * come as {"status":{"message":..., "value":...}}.
     */
    private void geonames(HttpExchange ex) throws IOException {
        String user = WebStubUtil.param(ex, "username");
        if (user == null || user.isEmpty()) {
            status(ex, 401, 10, "Please add a username to each call in order for geonames to be able to identify the calling application.");
            return;
        }
        double[] lats = numbers(WebStubUtil.param(ex, "lats"));
        double[] lngs = numbers(WebStubUtil.param(ex, "lngs"));
        if (lats == null || lngs == null || lats.length != lngs.length || lats.length == 0) {
            status(ex, 200, 14, "invalid lat/lng");
            return;
        }
        if (lats.length > MAX_POINTS) {
            status(ex, 200, 14, "too many points, the maximum is " + MAX_POINTS);
            return;
        }
        StringBuilder sb = new StringBuilder("{\"geonames\":[");
        for (int i = 0; i < lats.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(String.format(Locale.US, "{\"srtm3\":%d,\"lng\":%s,\"lat\":%s}", srtm3(lats[i], lngs[i]), lngs[i], lats[i]));
        }
        WebStubUtil.sendText(ex, 200, "application/json", sb.append("]}").toString());
    }

    private static void status(HttpExchange ex, int http, int value, String message) throws IOException {
        WebStubUtil.sendText(ex, http, "application/json",
                "{\"status\":{\"message\":\"" + message + "\",\"value\":" + value + "}}");
    }

    /**
     * MapQuest: a key and latLngCollection as raw lat,lng pairs. The profile gives each point's
     * height and its distance in km along the line.
     */
    private void mapquest(HttpExchange ex) throws IOException {
        String key = WebStubUtil.param(ex, "key");
        if (key == null || key.isEmpty()) {
            WebStubUtil.sendText(ex, 403, "text/plain", "The AppKey submitted with this request is invalid.");
            return;
        }
        double[] values = numbers(WebStubUtil.param(ex, "latLngCollection"));
        if (values == null || values.length == 0 || values.length % 2 != 0) {
            WebStubUtil.sendText(ex, 400, "application/json",
                    "{\"elevationProfile\":[],\"info\":{\"statuscode\":400,\"messages\":[\"Invalid latLngCollection\"]}}");
            return;
        }
        StringBuilder profile = new StringBuilder();
        StringBuilder shape = new StringBuilder();
        double km = 0;
        for (int i = 0; i < values.length; i += 2) {
            if (i > 0) {
                km += WebStubUtil.distance(values[i - 2], values[i - 1], values[i], values[i + 1]) / 1000.0;
                profile.append(',');
                shape.append(',');
            }
            profile.append(String.format(Locale.US, "{\"distance\":%.3f,\"height\":%d}", km, srtm3(values[i], values[i + 1])));
            shape.append(values[i]).append(',').append(values[i + 1]);
        }
        WebStubUtil.sendText(ex, 200, "application/json", "{\"elevationProfile\":[" + profile + "],\"shapePoints\":[" + shape
                + "],\"info\":{\"statuscode\":0,\"messages\":[]}}");
    }

    /** A comma list of numbers, null when one is not a finite number. */
    private static double[] numbers(String list) {
        if (list == null)
            return null;
        String[] parts = list.split(",");
        double[] values = new double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Double.parseDouble(parts[i].trim());
                if (Double.isNaN(values[i]) || Double.isInfinite(values[i]))
                    return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }
}
