/*
 * Tests the places feature: importing a country's place dump from the server into the places
 * Database, offering that import through the search suggestion provider, and opening the map on a
 * chosen place. importCountry walks the path a user takes: an empty suggestion search, the map
 * opened from its row, PlacesImporterActivity with its country list, and PlacesImporterService,
 * which the test runs itself and polls until it stops. The other tests then query the suggestions,
 * the typed map search, PlacesProvider and the Database, and one serves a hand-made dump from a
 * local HTTP server to check how its lines are parsed. Because Database holds a static instance,
 * it is cleared before every test.
 */
package com.garnevik.specimen.places;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.view.BCNMapView;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer;

/**
 * Each test sets serverBase itself, because one of them serves its dump from its own HTTP server
 * instead of the stub.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesImportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() throws Exception {
        // each test has its own external storage: drop the singleton that points at the last one
        Field f = Database.class.getDeclaredField("mDbObject");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The action the searchable sends a chosen suggestion to the map with */
    private String searchAction() throws Exception {
        String action = null;
        // Goes through every tag of the searchable XML, checking each attribute only on the
        // searchable element; null comes back when none is searchSuggestIntentAction.
        XmlResourceParser xml = app.getResources().getXml(R.xml.searchable_places);
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            for (int i = 0; "searchable".equals(xml.getName()) && i < xml.getAttributeCount(); i++) {
                if (xml.getAttributeNameResource(i) == android.R.attr.searchSuggestIntentAction) action = xml.getAttributeValue(i);
            }
        }
        return action;
    }

    /** The map the searchable opens for a suggestion row */
    private BackCountryActivity choose(Cursor row) throws Exception {
        // The row's intent-data column becomes the intent's data, next to the action read from the
        // searchable.
        return Robolectric.buildActivity(BackCountryActivity.class, new Intent(searchAction())
                .setData(Uri.parse(row.getString(row.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))))).setup().get();
    }

    /**
     * A search that finds nothing offers the import: its row, chosen, opens the map, which opens
     * the importer (not centering on the row's 0,0); the country picked there is imported.
     */
    private void importCountry(String country) throws Exception {
        // "Zz" matches no place, so the first row is the one offering download_places.
        Cursor none = suggest("Zz");
        none.moveToFirst();
        assertEquals(app.getString(R.string.download_places), none.getString(none.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        BackCountryActivity map = choose(none);
        assertTrue(Math.abs(((BCNMapView) map.findViewById(R.id.map_view)).getCenter().lat) > 1);
        Intent open;
        // Takes started activities off the queue until one is for PlacesImporterActivity, skipping
        // any the map started before it.
        do open = shadowOf(map).getNextStartedActivity(); while (!open.getComponent().getClassName().equals(PlacesImporterActivity.class.getName()));
        PlacesImporterActivity importer = Robolectric.buildActivity(PlacesImporterActivity.class, open).setup().get();
        ListView countries = importer.findViewById(R.id.countriesL);
        // The row is the country's index in the countries string array; the view, position and id
        // are all passed so the list's click listener gets a full choice.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.countries)).indexOf(country);
        countries.performItemClick(countries.getAdapter().getView(row, null, countries), row, row);
        importer.findViewById(R.id.startB).performClick();
        // The first service started after the click is taken as the importer's.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<PlacesImporterService> c = Robolectric.buildService(PlacesImporterService.class, intent).create().startCommand(0, 1);
        // Polls up to 500 times 20 ms, 10 s in all, for the service to stop itself, idling the
        // main looper each round so work it posts there can run.
        for (int i = 0; i < 500 && !shadowOf(c.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // Destroying the controller ends the service once the import has stopped.
        c.destroy();
    }

    private Cursor suggest(String typed) {
        // The standard suggestion query path under the provider's authority, with the typed text
        // as the one selection argument.
        Uri uri = Uri.parse("content://" + PlacesSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        return app.getContentResolver().query(uri, null, " ?", new String[]{typed}, null);
    }

    @Test
    public void importedPlacesAreSuggestedAndAChosenOneOpensTheMapThere() throws Exception {
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        importCountry("United States (US)");
        // The stub's US dump holds five places.
        assertEquals(5, Database.getInstance().getGeonameTableSize());

        Cursor c = suggest("Mou");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Mount Hood", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("OR, US", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        // The rows come in name order, Mount Hood then Mount Jefferson.
        c.moveToNext();
        assertEquals("Mount Jefferson", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));

        // a chosen suggestion is sent to the map with the searchable's action and the row's data
        assertEquals(BackCountryActivity.OPEN_LOCATION, searchAction());
        // The cursor now sits on Mount Jefferson's row, so the map opens centred on its
        // coordinates.
        Position p = ((BCNMapView) choose(c).findViewById(R.id.map_view)).getCenter();
        assertEquals(44.67401, p.lat, 1e-5);
        assertEquals(-121.79951, p.lon, 1e-5);
    }

    @Test
    public void aTypedSearchCentersTheMapOnTheImportedPlaceChosen() throws Exception {
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        importCountry("United States (US)");
        BCNMapView map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "Mount")).setup().get().findViewById(R.id.map_view);
        // the geocoder first: here no location service answers it, so it gives up after 15 s
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the places found: Mount Hood and Mount Jefferson, by name; the one chosen is centered
        ListView found = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, found.getCount());
        // Each item's text starts with the name, the region and the country code, followed by an
        // @.
        assertTrue(found.getItemAtPosition(0).toString().startsWith("Mount Hood, OR, US@"));
        shadowOf(found).performItemClick(0);
        // Choosing the first item centres the map on Mount Hood.
        assertEquals(45.37346, map.getCenter().lat, 1e-5);
        assertEquals(-121.69591, map.getCenter().lon, 1e-5);
    }

    @Test
    public void suggestionsMatchNamePrefixesIgnoringCase() throws Exception {
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        importCountry("United States (US)");
        // Lowercase "mou" finds the same two rows as "Mou".
        assertEquals(2, suggest("mou").getCount());
        // the name search used when the geocoder fails keeps to its limit
        assertEquals(3, PlacesProvider.placesFind("", 3).size());
    }

    @Test
    public void importSkipsIncompleteLinesAndStoresUnreadableNumbersAsNull() throws Exception {
        // Four tab-separated lines: the first has every column, the second an empty last column,
        // the third "x" as id and "north" as latitude, and the fourth only two columns.
        String dump = "1\tAlpha Peak\tAlpha Peak\t\t46.5\t-121.5\tT\tPK\tXX\t\tWA\t\t\t\t0\t2000\t1990\tAmerica/Los_Angeles\t2020-01-01\n"
                + "2\tAlder Creek\tAlder Creek\t\t46.6\t-121.4\tH\tSTM\tXX\t\tWA\t\t\t\t0\t900\t880\tAmerica/Los_Angeles\t\n"
                + "x\tAlpine Lake\tAlpine Lake\t\tnorth\t-121.6\tH\tLK\tXX\t\tWA\t\t\t\t\t\t\tAmerica/Los_Angeles\t2020-01-01\n"
                + "4\tAlbion\n";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The lines go into AT.txt inside a zip, served at the AT.zip path the importer requests
        // for Austria.
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("AT.txt"));
            z.write(dump.getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 lets the system pick a free loopback port, read back below for serverBase.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/export/dump/AT.zip", ex -> {
            // The length sent is the zip's exact size, so the client can read the body to its end.
            ex.sendResponseHeaders(200, zip.size());
            ex.getResponseBody().write(zip.toByteArray());
            ex.close();
        });
        server.start();
        try {
            BCNSettings.serverBase.set("http://127.0.0.1:" + server.getAddress().getPort());
            importCountry("Austria (AT)");
        } finally {
            // The server stops even when the import fails, which frees its port.
            server.stop(0);
        }
        // the line with an empty last column and the short line are skipped
        List<GeoName> found = Database.getInstance().getPlaces("Al");
        assertEquals(2, found.size());
        assertEquals("Alpha Peak", found.get(0).getName());
        assertEquals(46.5, found.get(0).getLatitude(), 1e-6);
        assertEquals("Alpine Lake", found.get(1).getName());
        // The unreadable id and latitude are stored as null and read back as 0, while the valid
        // longitude is kept.
        assertEquals(0, found.get(1).getGeonameId());
        assertEquals(0.0, found.get(1).getLatitude(), 0);
        assertEquals(-121.6, found.get(1).getLongitude(), 1e-6);
    }

    @Test
    public void failedDownloadImportsNothingAndRemovesTheZip() throws Exception {
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        // The stub offers no dump for this country, so the download fails.
        importCountry("New Zealand (NZ)");
        assertEquals(0, Database.getInstance().getGeonameTableSize());
        // The zip is downloaded under places on external storage, and a failed download must not
        // leave it behind.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "places/NZ.zip").exists());
    }
}
