/*
 * Stub server handler standing in for the GeoNames dump download (PlacesImporterService,
 * GET <base>/export/dump/<CC>.zip). It serves one made-up country dump, US.zip: a zip with a
 * readme.txt entry and a US.txt entry of 5 places, one tab-separated line each with the 19 columns
 * the importer reads (geonameid, name, asciiname, alternatenames, latitude, longitude, feature
 * class, feature code, country code, cc2, admin1..admin4, population, elevation, gtopo30, timezone,
 * modification date). Any other country gets 404.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PlacesDumpHandler implements HttpHandler {

    static final String[] US_PLACES = {
            "9100001\tMount Hood\tMount Hood\tWy'east\t45.37346\t-121.69591\tT\tMT\tUS\t\tOR\t027\t\t\t0\t3426\t3390\tAmerica/Los_Angeles\t2020-01-01",
            "9100002\tMount Jefferson\tMount Jefferson\t\t44.67401\t-121.79951\tT\tMT\tUS\t\tOR\t031\t\t\t0\t3199\t3150\tAmerica/Los_Angeles\t2020-01-01",
            "9100003\tTimberline Lodge\tTimberline Lodge\t\t45.33095\t-121.71091\tS\tHTL\tUS\t\tOR\t027\t\t\t0\t1822\t1810\tAmerica/Los_Angeles\t2020-01-01",
            "9100004\tGovernment Camp\tGovernment Camp\t\t45.30401\t-121.75424\tP\tPPL\tUS\t\tOR\t005\t\t\t193\t1213\t1200\tAmerica/Los_Angeles\t2020-01-01",
            "9100005\tCrater Lake\tCrater Lake\t\t42.94456\t-122.10917\tH\tLK\tUS\t\tOR\t035\t\t\t0\t1883\t1880\tAmerica/Los_Angeles\t2020-01-01",
    };

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/export/dump/".length());
        if (!name.equals("US.zip")) {
            StubServer.send(ex, 404, "text/plain", ("no dump " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("Places of the United States, one per line, tab separated.\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("US.txt"));
            zip.write((String.join("\n", US_PLACES) + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        StubServer.send(ex, 200, "application/zip", bytes.toByteArray());
    }
}
