/*
 * Checks the GPSies search screens and HttpRequestClient against the stub server's GPSies handler,
 * whose address setUp puts into BCNSettings.serverBase. The UI test goes from the search screen
 * through the track details to ImportActivity, then runs the recorded ImportService itself and
 * polls the new database for its track points. The unreachable-server test only watches for the
 * error toast. The request helper skips the screens: it sends a raw URL through HttpRequestClient
 * and waits for the message the client posts back, whose what code and data bundle the last test
 * checks.
 */
package com.garnevik.specimen.gpsies;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.garnevik.backcountrynavigator.ImportActivity;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.data.ImportService;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.Const;
import com.garnevik.specimen.webserviceimpl.HttpRequestClient;
import com.garnevik.specimen.webserviceimpl.IHttpRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * GPSies search, list and import against the stub server's GPSies handler: two of its tracks
 * start within 5 miles of 45.5,-121.7 (Clear Branch trail, then Laurance Lake loop).
 */
@RunWith(RobolectricTestRunner.class)
public class GpsiesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * getNextStartedService removes each intent it returns, so this empties the queue and keeps
     * the last intent for the class.
     */
    private Intent startedService(Class<?> cls) {
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        assertNotNull(found);
        return found;
    }

    @Test
    public void searchNearAPlaceListsTwoTracksAndImportsOne() throws Exception {
        // The search is centred on the lat and lon extras; the click below starts it.
        Intent search = new Intent(app, GPSiesSearchActivity.class).putExtra("lat", 45.5).putExtra("lon", -121.7);
        GPSiesSearchActivity activity = Robolectric.buildActivity(GPSiesSearchActivity.class, search).setup().get();
        activity.findViewById(R.id.searchB).performClick();
        ListView tracks = activity.findViewById(R.id.lvTracks);
        waitFor(() -> tracks.getAdapter() != null);
        // Both stub tracks near that point are listed, Clear Branch trail first.
        assertEquals(2, tracks.getAdapter().getCount());
        assertEquals("Clear Branch trail", ((Tracks) tracks.getAdapter().getItem(0)).getTitle());
        assertEquals("Laurance Lake loop", ((Tracks) tracks.getAdapter().getItem(1)).getTitle());

        // The details screen is built from the intent the item click started.
        shadowOf(tracks).performItemClick(0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        TrackDetailsActivity track = Robolectric.buildActivity(TrackDetailsActivity.class, details).setup().get();
        track.findViewById(R.id.btnImportTrack).performClick();
        Intent importFile = shadowOf(track).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), importFile.getComponent().getClassName());
        // The file to import is given as the intent's data, a GPX address on the stub server.
        assertEquals(BCNSettings.serverBase.get() + "/files/gpsies/clearbranch.gpx", importFile.getDataString());

        // commit() writes at once, so the preference is in place before ImportActivity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disable_help_screen", true).commit();
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, importFile).setup().get();
        ((RadioGroup) importer.findViewById(R.id.radio_import_choice)).check(R.id.import_into_new_choice);
        importer.findViewById(R.id.btn_import_start).performClick();
        // Robolectric only records the service start, so the service is run here as start id 1
        // before waiting for its 16 points.
        Robolectric.buildService(ImportService.class, startedService(ImportService.class)).create().startCommand(0, 1);
        waitFor(() -> trackPoints("clearbranch") == 16);
    }

    private static int trackPoints(String trip) {
        // Returns -1 until the import has created the database, so waitFor keeps polling.
        BCNMapDatabase bdb = BCNMapDatabase.openExisting(trip);
        if (bdb == null)
            return -1;
        Cursor c = bdb.getDb().rawQuery("SELECT COUNT(*) FROM TrackPoints", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void anUnreachableServiceIsReportedToTheUser() throws Exception {
        // Nothing listens on port 1, so the search fails and error_please_contact_provider is
        // toasted.
        BCNSettings.serverBase.set("http://127.0.0.1:1");
        Intent search = new Intent(app, GPSiesSearchActivity.class).putExtra("lat", 45.5).putExtra("lon", -121.7);
        GPSiesSearchActivity activity = Robolectric.buildActivity(GPSiesSearchActivity.class, search).setup().get();
        activity.findViewById(R.id.searchB).performClick();
        waitFor(() -> app.getString(R.string.error_please_contact_provider).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Sends one request through HttpRequestClient and returns the answer's message. */
    private static Message request(String url) throws InterruptedException {
        List<Message> answers = new ArrayList<>();
        // Android recycles a message after dispatch, so the callback keeps a copy; add returns
        // true, which tells the Handler the message was handled.
        Handler handler = new Handler(Looper.getMainLooper(), m -> answers.add(Message.obtain(m)));
        new HttpRequestClient().request(0, url, handler);
        // Only the first answer is returned once one is in.
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void textSearchAnswersAreParsedAndRefusalsReported() throws Exception {
        // The text "lake" with the US and trekking filters matches one track.
        Message found = request(Const.getInstance().BASE_URL + "key=k&searchText=lake&country=US&trackTypes=trekking&limit=50");
        assertEquals(Const.Response.RESPONSE_OK.getCode(), found.what);
        @SuppressWarnings("unchecked")
        ArrayList<Tracks> tracks = (ArrayList<Tracks>) found.getData().getSerializable(IHttpRequest.TAG_TRACKS);
        assertEquals(1, tracks.size());
        Tracks t = tracks.get(0);
        assertEquals("Laurance Lake loop", t.getTitle());
        assertEquals("laurancelake", t.getFieldId());
        assertEquals("public", t.getTrackProperty());
        assertEquals(3596.0, t.getTrackLength(), 1.0);
        // The parsed download link is the service's own address, not the stub server's, unlike the
        // import address in the first test.
        assertEquals("http://www.gpsies.com/files/gpsies/laurancelake.gpx", t.getDownloadLink());

        // "glacier" matches nothing: the answer is still OK, but the bundle holds no track list at
        // all rather than an empty one.
        Message none = request(Const.getInstance().BASE_URL + "key=k&searchText=glacier&limit=50");
        assertEquals(Const.Response.RESPONSE_OK.getCode(), none.what);
        assertNull(none.getData().getSerializable(IHttpRequest.TAG_TRACKS));

        // Without a key the request is refused: the error code comes back with the server's text
        // under TAG_MSG.
        Message refused = request(Const.getInstance().BASE_URL + "limit=50");
        assertEquals(Const.Response.RESPONSE_ERROR.getCode(), refused.what);
        assertEquals("Unauthorized", refused.getData().getCharSequence(Const.getInstance().TAG_MSG).toString());
    }
}
