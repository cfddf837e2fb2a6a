/*
 * Part of the stub server (a replacement for the online trail services the app calls):
 * helpers shared by EveryTrailHandler, GpsiesHandler, SkiMapHandler and ElevationHandler.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

final class WebStubUtil {

    private WebStubUtil() {
    }

    /** All values of a query parameter, decoded, in request order. */
    static List<String> params(HttpExchange ex, String key) {
        List<String> values = new ArrayList<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query == null)
            return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            if (k.equals(key))
                values.add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The first value of a query parameter, null when it is not there. */
    static String param(HttpExchange ex, String key) {
        List<String> values = params(ex, key);
        return values.isEmpty() ? null : values.get(0);
    }

    /** A number parameter, or the fallback when it is missing or not a number. */
    static double number(HttpExchange ex, String key, double fallback) {
        try {
            return Double.parseDouble(param(ex, key));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void sendText(HttpExchange ex, int status, String type, String body) throws IOException {
        StubServer.send(ex, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** Great circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Length in metres of a line of {lat, lon} points. */
    static double length(List<double[]> points) {
        double sum = 0;
        for (int i = 1; i < points.size(); i++)
            sum += distance(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        return sum;
    }

    /**
     * A line of n {lat, lon} points from the start: it walks about stepMetres per point towards
     * the bearing (degrees), bending by turn degrees each step.
     */
    static List<double[]> walk(double lat, double lon, double bearing, double turn, double stepMetres, int n) {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            points.add(new double[]{lat, lon});
            double b = Math.toRadians(bearing + turn * i);
            lat += stepMetres * Math.cos(b) / 111320.0;
            lon += stepMetres * Math.sin(b) / (111320.0 * Math.cos(Math.toRadians(lat)));
        }
        return points;
    }

    static String coord(double v) {
        return String.format(Locale.US, "%.6f", v);
    }

    /** A small landscape picture (sky, a mountain of the given colour) as PNG bytes. */
    static byte[] picture(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x64B5F6), 0, height, Color.WHITE));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(rgb));
        g.fillPolygon(new int[]{0, width * 2 / 5, width * 3 / 5, width}, new int[]{height, height / 4, height / 3, height}, 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A GPX 1.1 document with one track of the points, elevations from the terrain model. */
    static String gpx(String name, List<double[]> points) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gpx version=\"1.1\" creator=\"stubserver\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
                .append("  <trk>\n    <name>").append(WebStubUtil.xml(name)).append("</name>\n    <trkseg>\n");
        for (double[] p : points) {
            sb.append("      <trkpt lat=\"").append(WebStubUtil.coord(p[0])).append("\" lon=\"").append(WebStubUtil.coord(p[1]))
                    .append(String.format(Locale.US, "\"><ele>%.1f</ele></trkpt>\n", ElevationHandler.elevation(p[0], p[1])));
        }
        return sb.append("    </trkseg>\n  </trk>\n</gpx>\n").toString();
    }
}
