/*
 * Part of the stub server: a replacement for the GPSies track search (api.do, as
 * GPSiesSearchActivity asks it and TrackXmlParse reads it) and its GPX downloads. It serves a few
 * tracks made for it; their lengths and elevations are computed from their points.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GpsiesHandler implements HttpHandler {

    public static final String[] PATHS = {"/api.do", "/files/gpsies/"};

    private static final String DOWNLOAD = "http://www.gpsies.com/files/gpsies/";

    static final class Track {
        final String fileId, title, description, country, type;
        final List<double[]> points;

        Track(String fileId, String title, String description, String country, String type, List<double[]> points) {
            this.fileId = fileId;
            this.title = title;
            this.description = description;
            this.country = country;
            this.type = type;
            this.points = points;
        }
    }

    static final List<Track> TRACKS = List.of(
            new Track("laurancelake", "Laurance Lake loop", "Forest loop around the reservoir below the north side of Mt. Hood.",
                    "US", "trekking", WebStubUtil.walk(45.4640, -121.6650, 20, 18, 180, 21)),
            new Track("clearbranch", "Clear Branch trail", "Along the Clear Branch creek up to the old growth.",
                    "US", "trekking", WebStubUtil.walk(45.5230, -121.7420, 150, -6, 200, 16)),
            new Track("lostlakebutte", "Lost Lake Butte", "Steep climb to the butte above Lost Lake.",
                    "US", "running", WebStubUtil.walk(45.4950, -121.8200, 300, 10, 150, 14)),
            new Track("timberlinetrail", "Timberline Trail", "Around Mt. Hood above the tree line.",
                    "US", "trekking", WebStubUtil.walk(45.3310, -121.7110, 90, 9, 400, 41)),
            new Track("schluchsee", "Rund um den Schluchsee", "Lake loop in the Black Forest.",
                    "DE", "biking", WebStubUtil.walk(47.8200, 8.1500, 0, 15, 300, 25)));

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/files/gpsies/"))
            download(ex, path.substring("/files/gpsies/".length()));
        else
            search(ex);
    }

    /**
     * A text search (searchText, country, trackTypes) or a search near lat/lon within perimeter
     * km, nearest first; at most limit tracks.
     */
    private void search(HttpExchange ex) throws IOException {
        String key = WebStubUtil.param(ex, "key");
        if (key == null || key.isEmpty()) {
            WebStubUtil.sendText(ex, 401, "text/plain", "missing key");
            return;
        }
        String text = WebStubUtil.param(ex, "searchText");
        String country = WebStubUtil.param(ex, "country");
        List<String> types = WebStubUtil.params(ex, "trackTypes");
        final double lat = WebStubUtil.number(ex, "lat", Double.NaN);
        final double lon = WebStubUtil.number(ex, "lon", Double.NaN);
        double perimeter = WebStubUtil.number(ex, "perimeter", 0);
        int limit = (int) WebStubUtil.number(ex, "limit", 100);

        List<Track> found = new ArrayList<>();
        for (Track t : TRACKS) {
            if (text != null && !(t.title + " " + t.description).toLowerCase().contains(text.toLowerCase()))
                continue;
            if (country != null && !country.isEmpty() && !country.equalsIgnoreCase(t.country))
                continue;
            if (!types.isEmpty() && !types.contains(t.type))
                continue;
            if (!Double.isNaN(lat) && !Double.isNaN(lon) && perimeter > 0 && startDistance(t, lat, lon) > perimeter * 1000)
                continue;
            found.add(t);
        }
        if (!Double.isNaN(lat) && !Double.isNaN(lon))
            found.sort(Comparator.comparingDouble(t -> startDistance(t, lat, lon)));
        if (found.size() > limit)
            found = found.subList(0, limit);

        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpsies>\n");
        sb.append("  <meta>\n    <resultSize>").append(found.size()).append("</resultSize>\n  </meta>\n  <tracks>\n");
        for (Track t : found) {
            double[] start = t.points.get(0), end = t.points.get(t.points.size() - 1);
            sb.append("    <track>\n")
                    .append("      <title>").append(WebStubUtil.xml(t.title)).append("</title>\n")
                    .append("      <fileId>").append(t.fileId).append("</fileId>\n")
                    .append("      <description>").append(WebStubUtil.xml(t.description)).append("</description>\n")
                    .append("      <trackType>").append(t.type).append("</trackType>\n")
                    .append("      <trackProperty>public</trackProperty>\n")
                    .append(String.format(Locale.US, "      <trackLengthM>%.1f</trackLengthM>\n", WebStubUtil.length(t.points)))
                    .append("      <startPointLat>").append(WebStubUtil.coord(start[0])).append("</startPointLat>\n")
                    .append("      <startPointLon>").append(WebStubUtil.coord(start[1])).append("</startPointLon>\n")
                    .append("      <endPointLat>").append(WebStubUtil.coord(end[0])).append("</endPointLat>\n")
                    .append("      <endPointLon>").append(WebStubUtil.coord(end[1])).append("</endPointLon>\n")
                    .append("      <startPointCountry>").append(t.country).append("</startPointCountry>\n")
                    .append("      <downloadLink>").append(DOWNLOAD).append(t.fileId).append(".gpx</downloadLink>\n")
                    .append("    </track>\n");
        }
        WebStubUtil.sendText(ex, 200, "text/xml", sb.append("  </tracks>\n</gpsies>\n").toString());
    }

    private static double startDistance(Track t, double lat, double lon) {
        return WebStubUtil.distance(lat, lon, t.points.get(0)[0], t.points.get(0)[1]);
    }

    private void download(HttpExchange ex, String file) throws IOException {
        for (Track t : TRACKS) {
            if (file.equals(t.fileId + ".gpx")) {
                WebStubUtil.sendText(ex, 200, "application/gpx+xml", WebStubUtil.gpx(t.title, t.points));
                return;
            }
        }
        WebStubUtil.sendText(ex, 404, "text/plain", "no such track");
    }
}
