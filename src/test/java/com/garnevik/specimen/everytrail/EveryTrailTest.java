/*
 * Drives the EveryTrail screens and the EveryTrailAPI helpers end to end against a local stub
 * server, whose address each test writes into BCNSettings.serverBase before anything runs. UI
 * tests build activities with Robolectric, type into their fields, click, and then poll with
 * waitFor until the background request has shown a toast, filled an adapter or finished the
 * activity. Services that the screens ask Android to start, ImportService and TripUploadService,
 * are only recorded by Robolectric, so the tests take the intent back from the application shadow
 * and run the service themselves. The last tests call EveryTrailAPI directly to check answer
 * parsing and the error codes it returns.
 */
package com.garnevik.specimen.everytrail;

import static com.garnevik.backcountrynavigator.Looping.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.data.ImportService;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.specimen.everytrail.objects.ETActivity;
import com.garnevik.specimen.everytrail.objects.Trip;
import com.garnevik.specimen.everytrail.util.EveryTrailAPI;
import com.garnevik.specimen.everytrail.util.Utilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The EveryTrail screens against the stub server's EveryTrail handler, which knows the user
 * "hiker" (password "lake1234", id 4711) and the trips "Mirror Lake Trail" (two pictures, 25 track
 * points), "Lost Lake Loop" and "Timberline to Silcox Hut".
 */
@RunWith(RobolectricTestRunner.class)
public class EveryTrailTest {
    /**
     * A fresh folder for each test; setUp puts the app's file base inside it, so files written
     * there start empty in every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // StubServer.start() gives back the port it listens on; it is set before any screen is
        // built so that the screen's requests reach the stub.
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
        app = RuntimeEnvironment.getApplication();
    }

    private static boolean toastSays(String text) {
        // Returns false while no toast has been shown yet, so waitFor keeps polling instead of
        // failing on null.
        return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text);
    }

    @Test
    public void loginRefusesAWrongPasswordThenLetsTheKnownUserIn() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist for
        // findViewById.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameET)).setText("hiker");
        ((EditText) login.findViewById(R.id.passwordET)).setText("lake9999");
        login.findViewById(R.id.loginB).performClick();
        // The wrong password is refused with error code 11, whose description is toasted; no user
        // name is stored and the screen stays open.
        waitFor(() -> toastSays(EveryTrailAPI.getErrorDescription(11)));
        assertEquals("", Utilities.getUsername(app));
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.passwordET)).setText("lake1234");
        login.findViewById(R.id.loginB).performClick();
        // With the right password the screen stores the user name and the stub's id 4711, starts
        // MyTripsActivity and finishes itself.
        waitFor(login::isFinishing);
        assertEquals("hiker", Utilities.getUsername(app));
        assertEquals(4711, Utilities.getUserID(app));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MyTripsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void myTripsListsTheUsersTrips() throws Exception {
        // The screen is built without extras, so the account comes from these stored values.
        Utilities.setUsername(app, "hiker");
        Utilities.setPassword(app, "lake1234");
        Utilities.setUserID(app, 4711);
        MyTripsActivity trips = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
        ListView list = trips.findViewById(R.id.tripsList);
        // the list, then its pictures (the progress bar goes when they are in)
        waitFor(() -> list.getAdapter() != null && !trips.progress.isShown());
        // Of the three trips the stub knows, only Mirror Lake Trail comes back for this user.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mirror Lake Trail", ((TextView) row.findViewById(R.id.tripTitleTV)).getText().toString());

        // a tap on the trip, as a finger gives it, opens its details
        View tab = trips.findViewById(android.R.id.tabcontent);
        // The DOWN and UP events hit the centre of the first row 50 ms apart and are sent through
        // the tab content, so they take the same view path as a real touch.
        View first = list.getChildAt(0);
        float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // Robolectric's main looper is paused, so the clock is moved on one second to let the
        // pending click run before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(TripDetailsActivity.class.getName(), shadowOf(trips).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myTripsTellsOfAFailedFetch() throws Exception {
        Utilities.setUsername(app, "hiker");
        Utilities.setPassword(app, "lake1234");
        Utilities.setUserID(app, 4711);
        BCNSettings.serverBase.set("http://127.0.0.1:1");   // nothing listens there
        MyTripsActivity trips = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
        // With nothing at port 1 the fetch fails; the screen toasts the description for error 10
        // and finishes itself, which waitFor watches for.
        waitFor(trips::isFinishing);
        assertTrue(toastSays(EveryTrailAPI.getErrorDescription(10)));
    }

    @Test
    public void searchLakeThenOpenATripWithTwoPicturesAndImportItsTrack() throws Exception {
        // The term "lake" matches two of the three trips, Mirror Lake Trail first.
        Intent search = new Intent(app, SearchResultsActivity.class).putExtra("searchTerm", "lake");
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        ListView list = results.findViewById(R.id.tripsList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mirror Lake Trail", ((Trip) list.getAdapter().getItem(0)).getName());

        // The click starts TripDetailsActivity with trip id 1001 as an extra; that intent is then
        // used to build the details screen by hand.
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(results).getNextStartedActivity();
        assertEquals(1001, details.getIntExtra("tripId", 0));
        TripDetailsActivity trip = Robolectric.buildActivity(TripDetailsActivity.class, details).setup().get();
        assertEquals("Mirror Lake Trail", ((TextView) trip.findViewById(R.id.titleTV)).getText().toString());
        Gallery gallery = trip.findViewById(R.id.photosG);
        // The gallery can report two items before both pictures are in, so the wait also needs the
        // second item to be non-null.
        waitFor(() -> gallery.getAdapter().getCount() == 2 && gallery.getAdapter().getItem(1) != null);

        // The add button opens a dialog asking for the name of the database the track goes into.
        trip.findViewById(R.id.addB).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nameDialog.findViewById(R.id.eTName)).setText("Mirror Lake");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming finishes the screen and asks for ImportService with the chosen name and a
        // download address on the stub server.
        waitFor(() -> trip.isFinishing());
        Intent importIntent = startedService(ImportService.class);
        assertEquals("Mirror Lake", importIntent.getStringExtra("DBName"));
        assertTrue(importIntent.getStringExtra("Data").startsWith(BCNSettings.serverBase.get()));

        // The recorded intent is given to a service created here as start command 1; its work runs
        // in the background until the new database holds all 25 points.
        Robolectric.buildService(ImportService.class, importIntent).create().startCommand(0, 1);
        waitFor(() -> trackPoints("Mirror Lake") == 25);
    }

    /** The last service of that class the app was asked to start. */
    private Intent startedService(Class<?> cls) {
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // keeps the last match for the class; the assertion fails the test when none was started.
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        assertNotNull(found);
        return found;
    }

    private static int trackPoints(String trip) {
        // Returns -1 while the database does not exist yet so waitFor keeps polling; once it
        // exists, the single COUNT row gives the number of TrackPoints rows.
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
    public void newAccountIsCreatedAndATakenNameIsRefused() throws Exception {
        NewAccountActivity account = Robolectric.buildActivity(NewAccountActivity.class).setup().get();
        // "hiker" is already taken, so the stub refuses with error 6 and the screen stays open for
        // another try.
        fill(account, "hiker", "secret1", "secret1", "other@example.org");
        account.findViewById(R.id.createAccountB).performClick();
        waitFor(() -> toastSays(EveryTrailAPI.getErrorDescription(6)));
        assertFalse(account.isFinishing());

        fill(account, "newhiker", "secret1", "secret1", "newhiker@example.org");
        account.findViewById(R.id.createAccountB).performClick();
        waitFor(account::isFinishing);
        assertEquals(app.getString(R.string.user_created_successfully), ShadowToast.getTextOfLatestToast());
        // userLogin returns an error code such as 11 on refusal, so a result above 999 shows the
        // new account can log in.
        assertTrue(EveryTrailAPI.userLogin(app, "newhiker", "secret1") > 999);
    }

    private static void fill(NewAccountActivity a, String name, String password, String again, String email) {
        ((EditText) a.findViewById(R.id.usernameET)).setText(name);
        ((EditText) a.findViewById(R.id.passwordET)).setText(password);
        ((EditText) a.findViewById(R.id.passwordAgainET)).setText(again);
        ((EditText) a.findViewById(R.id.emailET)).setText(email);
    }

    @Test
    public void anEditedTripIsUploadedWithItsTrackAndWaypointPicture() throws Exception {
        Utilities.setUsername(app, "hiker");
        Utilities.setPassword(app, "lake1234");
        // The GPX goes into the outgoing folder; EditTripActivity gets only its bare file name as
        // GPX_FILENAME.
        File out = new File(BCNMapDatabase.SD_CARD_PATH_OUT());
        out.mkdirs();
        StringBuilder gpx = new StringBuilder("<gpx version=\"1.1\"><trk><trkseg>");
        // Five points 0.001 degree of latitude apart on one longitude, starting at 45.40.
        for (int i = 0; i < 5; i++)
            gpx.append("<trkpt lat=\"").append(45.40 + i * 0.001).append("\" lon=\"-121.70\"/>");
        Files.write(new File(out, "upload.gpx").toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes());
        // A short file in the temporary folder serves as the waypoint's picture; only its path is
        // stored with the waypoint.
        File picture = tmp.newFile("view.png");
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // The waypoint at 45.402 lies on the third track point; its database file name goes to the
        // editor next to the GPX name.
        BCNMapDatabase bdb = BCNMapDatabase.newTrip("Upload");
        ContentValues waypoint = new ContentValues();
        waypoint.put("Name", "View");
        waypoint.put("Latitude", 45.402);
        waypoint.put("Longitude", -121.70);
        waypoint.put("ttime", 0L);
        waypoint.put("PictureFile", picture.getPath());
        bdb.insertWayPoint(waypoint);

        Intent edit = new Intent(app, EditTripActivity.class)
                .putExtra("GPX_FILENAME", "upload.gpx").putExtra("WAYPOINT_DB_FILENAME", bdb.getFileName());
        EditTripActivity editor = Robolectric.buildActivity(EditTripActivity.class, edit).setup().get();
        Spinner activities = editor.findViewById(R.id.activityB);
        // The activity spinner is filled from a request to the stub, so the form is used only once
        // its adapter is set.
        waitFor(() -> activities.getAdapter() != null);
        ((EditText) editor.findViewById(R.id.titleET)).setText("Viewpoint upload");
        ((EditText) editor.findViewById(R.id.storyET)).setText("Up to the viewpoint");
        editor.findViewById(R.id.saveB).performClick();
        // Saving starts TripUploadService with the typed title, and the test takes back the intent
        // it was given.
        Intent upload = startedService(TripUploadService.class);
        assertEquals("Viewpoint upload", upload.getStringExtra("TRIP_TITLE"));

        // onHandleIntent runs on the test thread, so the upload is done when it returns; idling
        // the main looper then shows the toast it posted.
        Robolectric.buildService(TripUploadService.class, upload).create().get().onHandleIntent(upload);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.trip_uploaded), ShadowToast.getTextOfLatestToast());
        Trip uploaded = null;
        for (Trip t : EveryTrailAPI.getUserTrips(app, "hiker", "lake1234", 4711))
            if (t.getName().equals("Viewpoint upload")) uploaded = t;
        assertNotNull(uploaded);
        assertEquals("Up to the viewpoint", uploaded.getDescription());
        // Four gaps of 0.001 degree of latitude, about 111.2 m each, give a length of about 444.8,
        // checked to within 1.
        assertEquals(4 * 111.2, uploaded.getLength(), 1.0);
        assertEquals(1, uploaded.getPictures().size());
    }

    @Test
    public void searchAnswersAreFilteredByPlaceAndActivityAndParsedWhole() throws Exception {
        // Position 2 of the fetched activity list holds Skiing with id 3, the id the last search
        // in this test filters on.
        ArrayList<ETActivity> activities = EveryTrailAPI.fetchActivitiesURL();
        assertEquals("Skiing", activities.get(2).getName());
        assertEquals(3, activities.get(2).getId());

        // within 2 miles of Lost Lake
        ArrayList<Trip> near = EveryTrailAPI.fetchSearchURL(app, "", -121.817, 45.50, null, 2);
        assertEquals(1, near.size());
        Trip lost = near.get(0);
        assertEquals("Lost Lake Loop", lost.getName());
        assertEquals("trailrunner", lost.getUsername());
        assertEquals("Lost Lake, Oregon", lost.getLocation());
        assertEquals(45.4995, lost.getLatitude(), 1e-6);
        assertEquals("m", lost.getLength_units());
        assertEquals(4.0f, lost.getRating(), 0);
        // The download address carries trip id 1002, the trip the last test uses as another
        // user's.
        assertTrue(lost.getGpx().endsWith("/downloadGPX.php?trip_id=1002"));
        assertEquals(1, lost.getPictures().size());

        // A list holding only activity id 3 returns the one Skiing trip.
        ArrayList<Trip> skiing = EveryTrailAPI.fetchSearchURL(app, "", 0, 0, new ArrayList<>(Arrays.asList(3)), 0);
        assertEquals(1, skiing.size());
        assertEquals("Skiing", skiing.get(0).getActivity());
    }

    @Test
    public void refusedRequestsComeBackAsTheServiceErrorCodes() throws Exception {
        assertEquals(11, EveryTrailAPI.userLogin(app, "hiker", "lake9999"));
        // the error answer ends the parse: no trips
        assertTrue(EveryTrailAPI.getUserTrips(app, "hiker", "lake9999", 4711).isEmpty());
        Utilities.setUsername(app, "hiker");
        Utilities.setPassword(app, "lake1234");
        // A blank title is refused with 101, while a real title gets a trip id above 999, the same
        // split as for user ids.
        assertEquals(101, EveryTrailAPI.createNewTrip(app, " ", "", "", "", "Hiking"));
        int tripId = EveryTrailAPI.createNewTrip(app, "Empty", "", "", "", "Hiking");
        assertTrue(tripId > 999);
        // no GPX file: nothing uploaded, and a trip without track can't be completed
        assertEquals(0, EveryTrailAPI.addTripLocations(app, tripId, "missing.gpx"));
        assertEquals(103, EveryTrailAPI.commitTrip(app, tripId));
        // another user's trip
        assertEquals(108, EveryTrailAPI.commitTrip(app, 1002));
    }
}
