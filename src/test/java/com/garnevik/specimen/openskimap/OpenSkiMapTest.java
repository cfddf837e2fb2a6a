/*
 * Walks the OpenSkiMap browser against the stub's skimap.org handler. The main screen's one list
 * is drilled down from continents to countries, regions and ski areas, moved back a level, and
 * replaced by name-search results, while its title shows the path taken or the result count. A
 * chosen ski area opens OSMDetailActivity with its id as a string extra, and that screen loads the
 * area by itself; an unknown id makes it toast the HTTP status and finish.
 */
package com.garnevik.specimen.openskimap;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.specimen.openskimap.data.OSMEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import stubserver.StubServer;

/**
 * The OpenSkiMap screens against the stub server's skimap.org handler (Europe: France with two
 * regions, Switzerland; North America: United States with Oregon and Colorado).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenSkiMapTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the entry name at a position straight from the adapter, so it works for rows not laid
     * out on screen.
     */
    private static String name(ListView list, int position) {
        return ((OSMEntry) list.getAdapter().getItem(position)).getName();
    }

    @Test
    public void browseToARegionsSkiAreasSearchOneAndOpenItsDetails() throws Exception {
        OSMMainActivity main = Robolectric.buildActivity(OSMMainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lv_openskimap);
        TextView title = main.findViewById(R.id.tv_openskimap_title);
        // The first level, the two continents, is fetched in the background; later clicks are
        // checked without waiting, so each deeper level is shown by the time performItemClick
        // returns.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("North America", name(list, 1));

        shadowOf(list).performItemClick(1);
        assertEquals("United States", name(list, 0));
        shadowOf(list).performItemClick(0);
        assertEquals("Oregon", name(list, 0));
        assertEquals("Colorado", name(list, 1));
        shadowOf(list).performItemClick(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mt. Hood Meadows", name(list, 0));
        assertEquals("Timberline Lodge", name(list, 1));
        // The title ends with the path clicked through.
        assertTrue(title.getText().toString().endsWith("/North America/United States/Oregon"));

        // back one level: the regions of the country again
        main.findViewById(R.id.imgbtn_openskimap_back).performClick();
        assertEquals("Colorado", name(list, 1));

        ((EditText) main.findViewById(R.id.ed_openskimap_search)).setText("zerm");
        main.findViewById(R.id.btn_openskimap_search).performClick();
        // Search results replace the list, and the title starts with their count, here 1.
        waitFor(() -> title.getText().toString().startsWith("1 "));
        assertEquals("Zermatt", name(list, 0));
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(main).getNextStartedActivity();
        // The id travels as a String, not an int.
        assertEquals("1004", details.getStringExtra("ski_area_id"));

        OSMDetailActivity detail = Robolectric.buildActivity(OSMDetailActivity.class, details).setup().get();
        TextView areaName = detail.findViewById(R.id.tv_openskimap_detail_name);
        // The detail screen fills in the name only after its own request, so the wait is on that
        // text.
        waitFor(() -> "Zermatt".equals(areaName.getText().toString()));
        assertEquals("2 " + app.getString(R.string.ski_maps), ((Button) detail.findViewById(R.id.btn_openskimap_detail_skimap)).getText().toString());
        ListView maps = detail.findViewById(R.id.lv_openskimap_openskimaps);
        assertEquals(1, maps.getAdapter().getCount());

        // importing the runs is for the licensed package only: this one offers the upgrade
        shadowOf(maps).performItemClick(0);
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.osm_demo_message), shadowOf(upgrade).getMessage().toString());
        // The upgrade is offered in place of the import, so no activity is started.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void anUnknownSkiAreaClosesItsScreenAndAnUnmatchedSearchFindsNothing() throws Exception {
        // No area has id 9999, so the stub answers 404; the screen toasts that status and finishes
        // itself.
        Intent unknown = new Intent(app, OSMDetailActivity.class).putExtra("ski_area_id", "9999");
        OSMDetailActivity detail = Robolectric.buildActivity(OSMDetailActivity.class, unknown).setup().get();
        waitFor(detail::isFinishing);
        assertEquals("Error Status : 404", ShadowToast.getTextOfLatestToast());

        OSMMainActivity main = Robolectric.buildActivity(OSMMainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.ed_openskimap_search)).setText("Aspen");
        main.findViewById(R.id.btn_openskimap_search).performClick();
        TextView title = main.findViewById(R.id.tv_openskimap_title);
        // "Aspen" matches no area, and the title reads 0 followed by _result_found.
        waitFor(() -> title.getText().toString().equals("0 " + app.getString(R.string._result_found)));
    }
}
