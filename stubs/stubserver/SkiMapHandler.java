/*
 * Part of the stub server: a replacement for skimap.org as the OpenSkiMap screens read it: the
 * region tree (Regions/index.xml), the ski area index (SkiAreas/index.xml), a ski area's details
 * (SkiAreas/view/<id>.xml) and its OpenSkiMap runs as KMZ (data/<id>/osm/kmz/<date>.kmz). The ski
 * areas are made for it; the runs are computed from each area's position and the terrain model.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SkiMapHandler implements HttpHandler {

    public static final String[] PATHS = {"/Regions/", "/SkiAreas/", "/data/"};

    static final class Area {
        final String id, name, owner;
        final double lat, lon;
        final String[] skiMaps;
        final String openSkiMapDate;

        Area(String id, String name, String owner, double lat, double lon, String openSkiMapDate, String... skiMaps) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            this.lat = lat;
            this.lon = lon;
            this.openSkiMapDate = openSkiMapDate;
            this.skiMaps = skiMaps;
        }
    }

    /** A node of the region tree: a landmass, country or subdivision. */
    static final class Region {
        final String id, name, capital;
        final double lat, lon;
        final List<Region> regions;
        final List<Area> areas;

        Region(String id, String name, String capital, double lat, double lon, List<Region> regions, List<Area> areas) {
            this.id = id;
            this.name = name;
            this.capital = capital;
            this.lat = lat;
            this.lon = lon;
            this.regions = regions;
            this.areas = areas;
        }

        int mapCount() {
            int n = 0;
            for (Area a : areas) n += a.skiMaps.length;
            for (Region r : regions) n += r.mapCount();
            return n;
        }
    }

    private static Region subdivision(String id, String name, double lat, double lon, Area... areas) {
        return new Region(id, name, null, lat, lon, List.of(), List.of(areas));
    }

    static final List<Region> LANDMASSES = List.of(
            new Region("1", "Europe", null, 0, 0, List.of(
                    new Region("10", "France", "Paris", 0, 0, List.of(
                            subdivision("100", "Auvergne-Rhone-Alpes", 45.45, 5.80,
                                    new Area("1001", "Chamonix-Mont-Blanc", "Compagnie du Mont-Blanc", 45.9237, 6.8694, "2015-01-10", "3001", "3002"),
                                    new Area("1002", "Val d'Isere", "STVI", 45.4486, 6.9800, "2014-12-20", "3003")),
                            subdivision("101", "Provence-Alpes-Cote d'Azur", 43.93, 6.07,
                                    new Area("1003", "Serre Chevalier", "Serre Chevalier Vallee", 44.9390, 6.5600, "2015-02-01", "3004"))),
                            List.of()),
                    new Region("11", "Switzerland", "Bern", 0, 0, List.of(), List.of(
                            new Area("1004", "Zermatt", "Zermatt Bergbahnen", 46.0207, 7.7491, "2015-01-15", "3005", "3006"),
                            new Area("1005", "Verbier", "Televerbier", 46.0961, 7.2286, "2014-11-30", "3007")))),
                    List.of()),
            new Region("2", "North America", null, 0, 0, List.of(
                    new Region("20", "United States", "Washington", 0, 0, List.of(
                            subdivision("200", "Oregon", 44.0, -120.5,
                                    new Area("2001", "Mt. Hood Meadows", "Mt. Hood Meadows Oreg., Ltd.", 45.3318, -121.6650, "2015-01-05", "3101", "3102"),
                                    new Area("2002", "Timberline Lodge", "RLK and Company", 45.3311, -121.7113, "2014-12-28", "3103")),
                            subdivision("201", "Colorado", 39.0, -105.5,
                                    new Area("2003", "Vail", "Vail Resorts", 39.6061, -106.3550, "2015-02-10", "3104", "3105"))),
                            List.of())),
                    List.of()));

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/Regions/index.xml")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<regions>\n");
            for (Region r : LANDMASSES) region(sb, r, "  ");
            WebStubUtil.sendText(ex, 200, "application/xml", sb.append("</regions>\n").toString());
        } else if (path.equals("/SkiAreas/index.xml")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<skiAreas>\n");
            for (Region l : LANDMASSES) index(sb, l);
            WebStubUtil.sendText(ex, 200, "application/xml", sb.append("</skiAreas>\n").toString());
        } else if (path.startsWith("/SkiAreas/view/") && path.endsWith(".xml")) {
            String id = path.substring("/SkiAreas/view/".length(), path.length() - 4);
            Object[] found = find(id);
            if (found == null) {
                WebStubUtil.sendText(ex, 404, "text/plain", "no such ski area");
                return;
            }
            Area a = (Area) found[0];
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<skiArea id=\"" + a.id + "\">\n")
                    .append("  <name>").append(WebStubUtil.xml(a.name)).append("</name>\n")
                    .append("  <owner>").append(WebStubUtil.xml(a.owner)).append("</owner>\n")
                    .append("  <region>").append(WebStubUtil.xml(((Region) found[1]).name)).append("</region>\n")
                    .append("  <skiMaps>\n");
            for (String m : a.skiMaps) sb.append("    <skiMap id=\"").append(m).append("\"/>\n");
            sb.append("  </skiMaps>\n  <openSkiMaps>\n")
                    .append("    <openSkiMap id=\"").append(a.id).append("\" date=\"").append(a.openSkiMapDate).append("\"/>\n")
                    .append("  </openSkiMaps>\n</skiArea>\n");
            WebStubUtil.sendText(ex, 200, "application/xml", sb.toString());
        } else if (path.startsWith("/data/") && path.contains("/osm/kmz/") && path.endsWith(".kmz")) {
            String id = path.substring("/data/".length(), path.indexOf("/osm/kmz/"));
            String date = path.substring(path.indexOf("/osm/kmz/") + 9, path.length() - 4);
            Object[] found = find(id);
            if (found == null || !((Area) found[0]).openSkiMapDate.equals(date)) {
                WebStubUtil.sendText(ex, 404, "text/plain", "no such map");
                return;
            }
            StubServer.send(ex, 200, "application/vnd.google-earth.kmz", kmz((Area) found[0]));
        } else {
            WebStubUtil.sendText(ex, 404, "text/plain", "not found");
        }
    }

    /** A region element; its parser needs whitespace between the elements. */
    private static void region(StringBuilder sb, Region r, String in) {
        sb.append(in).append("<region id=\"").append(r.id).append("\">\n")
                .append(in).append("  <name>").append(WebStubUtil.xml(r.name)).append("</name>\n");
        if (r.capital != null)
            sb.append(in).append("  <capitalName>").append(r.capital).append("</capitalName>\n");
        if (r.regions.isEmpty() && r.capital == null)
            sb.append(in).append(String.format(Locale.US, "  <georeferencing lat=\"%.4f\" lng=\"%.4f\"/>\n", r.lat, r.lon));
        sb.append(in).append("  <maps count=\"").append(r.mapCount()).append("\"/>\n");
        if (!r.areas.isEmpty()) {
            sb.append(in).append("  <skiAreas>\n");
            for (Area a : r.areas)
                sb.append(in).append("    <skiArea id=\"").append(a.id).append("\">").append(WebStubUtil.xml(a.name)).append("</skiArea>\n");
            sb.append(in).append("  </skiAreas>\n");
        }
        if (!r.regions.isEmpty()) {
            sb.append(in).append("  <regions>\n");
            for (Region c : r.regions) region(sb, c, in + "    ");
            sb.append(in).append("  </regions>\n");
        }
        sb.append(in).append("</region>\n");
    }

    private static void index(StringBuilder sb, Region r) {
        for (Area a : r.areas) {
            sb.append("  <skiArea id=\"").append(a.id).append("\">\n")
                    .append("    <name>").append(WebStubUtil.xml(a.name)).append("</name>\n")
                    .append("    <region>").append(WebStubUtil.xml(r.name)).append("</region>\n")
                    .append("  </skiArea>\n");
        }
        for (Region c : r.regions) index(sb, c);
    }

    /** {area, the region holding it}, or null. */
    private static Object[] find(String id) {
        for (Region l : LANDMASSES) {
            Object[] found = find(l, id);
            if (found != null) return found;
        }
        return null;
    }

    private static Object[] find(Region r, String id) {
        for (Area a : r.areas)
            if (a.id.equals(id)) return new Object[]{a, r};
        for (Region c : r.regions) {
            Object[] found = find(c, id);
            if (found != null) return found;
        }
        return null;
    }

    /** doc.kml with three runs down from above the area, each a line with terrain elevations. */
    static byte[] kmz(Area a) throws IOException {
        String[][] runs = {{"Green run", "ff00c000"}, {"Blue run", "ffff0000"}, {"Red run", "ff0000ff"}};
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n")
                .append("<name>").append(WebStubUtil.xml(a.name)).append("</name>\n");
        for (int i = 0; i < runs.length; i++) {
            kml.append("<Style id=\"run").append(i).append("\"><LineStyle><color>").append(runs[i][1])
                    .append("</color><width>3</width></LineStyle></Style>\n");
        }
        for (int i = 0; i < runs.length; i++) {
            kml.append("<Placemark>\n<name>").append(runs[i][0]).append("</name>\n<styleUrl>#run").append(i)
                    .append("</styleUrl>\n<LineString>\n<coordinates>\n");
            for (double[] p : WebStubUtil.walk(a.lat + 0.02, a.lon - 0.01 + 0.01 * i, 180 + 25 * (i - 1), 4 * (1 - i), 150, 15)) {
                kml.append(String.format(Locale.US, "%.6f,%.6f,%.1f\n", p[1], p[0], ElevationHandler.elevation(p[0], p[1])));
            }
            kml.append("</coordinates>\n</LineString>\n</Placemark>\n");
        }
        kml.append("</Document>\n</kml>\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(kml.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
