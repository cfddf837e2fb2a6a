/*
 * Part of the stub server: a replacement for the EveryTrail web API (version 3) as EveryTrailAPI
 * calls it and parses its XML answers: activities, trip search, user login, account creation,
 * the user's trips, favorites and purchases, one trip, and the upload of a trip (create, add GPX,
 * add pictures, complete). It also serves what the answers link to: the trip's GPX
 * (downloadGPX.php) and KML, its pictures and its map page (iframe2.php).
 * It knows the user "hiker" with the password "lake1234" and a few trips made for it; new users
 * and uploaded trips are kept while the process runs. Lengths come from the track points.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves requests one at a time: handle holds the class lock while it dispatches on the path, so
 * the static USERS, TRIPS and PICTURES maps and the id counters are read and changed by one
 * exchange at a time. An upload goes in the order create, addgpx, media, complete. createTrip
 * stores an unfinished trip with no points, addgpx replaces its points, and complete refuses a
 * trip that still has none. Until the trip is complete, search, the user's trips, GPX and KML
 * leave it out, and the trip request shows it only to its owner.
 */
public class EveryTrailHandler implements HttpHandler {

    public static final String[] PATHS = {"/api/", "/iframe2.php", "/downloadGPX.php"};

    private static final String HOST = "http://www.everytrail.com";
    static final String[] ACTIVITIES = {"Hiking", "Mountain biking", "Skiing", "Running", "Snowshoeing"};

    static final class User {
        final int id;
        final String name, password, email;
        final List<Integer> favorites = new ArrayList<>();

        User(int id, String name, String password, String email) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.email = email;
        }
    }

    static final class Trip {
        final int id, owner;
        final String name, description, tips, date, activity, location;
        final float rating;
        List<double[]> points = new ArrayList<>();
        final List<Integer> pictures = new ArrayList<>();
        boolean complete;

        Trip(int id, int owner, String name, String description, String tips, String date, String activity,
             String location, float rating) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.description = description;
            this.tips = tips;
            this.date = date;
            this.activity = activity;
            this.location = location;
            this.rating = rating;
        }
    }

    private static final Map<String, User> USERS = new LinkedHashMap<>();
    private static final Map<Integer, Trip> TRIPS = new LinkedHashMap<>();
    /** Uploaded pictures; the pictures of the made trips are drawn when asked for. */
    private static final Map<Integer, byte[]> PICTURES = new LinkedHashMap<>();
    private static int nextUserId = 4713, nextTripId = 5001, nextPictureId = 101;

    static {
        User hiker = new User(4711, "hiker", "lake1234", "hiker@example.org");
        USERS.put(hiker.name, hiker);
        USERS.put("trailrunner", new User(4712, "trailrunner", "runner99", "runner@example.org"));
        trip(new Trip(1001, 4711, "Mirror Lake Trail",
                "A short climb through old forest to a small lake that mirrors Mt. Hood, then on along the ridge above it.",
                "Start early, the parking at the trailhead fills up on summer weekends.", "2012-07-14", "Hiking",
                "Mt. Hood, Oregon", 4.5f), WebStubUtil.walk(45.3036, -121.7915, 30, 12, 150, 25), 11, 12);
        trip(new Trip(1002, 4712, "Lost Lake Loop", "Easy loop around Lost Lake with views of Mt. Hood across the water.",
                "Bring a swimsuit.", "2013-08-03", "Hiking", "Lost Lake, Oregon", 4.0f),
                WebStubUtil.walk(45.4995, -121.8170, 0, 17, 160, 22), 13);
        trip(new Trip(1003, 4712, "Timberline to Silcox Hut", "Spring skiing from the lodge up to the old hut and back down.",
                "Firm snow in the morning.", "2014-04-12", "Skiing", "Timberline Lodge, Oregon", 3.5f),
                WebStubUtil.walk(45.3311, -121.7113, 5, 0, 200, 10), 14);
        hiker.favorites.add(1002);
    }

    private static void trip(Trip t, List<double[]> points, Integer... pictures) {
        t.points = points;
        t.pictures.addAll(List.of(pictures));
        t.complete = true;
        TRIPS.put(t.id, t);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (EveryTrailHandler.class) {
            if (path.equals("/api/activities")) activities(ex);
            else if (path.equals("/api/trip/search")) search(ex);
            else if (path.equals("/api/user/login")) login(ex);
            else if (path.equals("/api/user/create")) createUser(ex);
            else if (path.equals("/api/user/trips")) userTrips(ex);
            else if (path.equals("/api/user/favoritetrips")) favoriteTrips(ex);
            else if (path.equals("/api/user/purchases")) purchases(ex);
            else if (path.equals("/api/trip")) trip(ex);
            else if (path.equals("/api/trip/create")) createTrip(ex);
            else if (path.equals("/api/trip/addgpx")) addGpx(ex);
            else if (path.equals("/api/media/create")) addPicture(ex);
            else if (path.equals("/api/trip/complete")) complete(ex);
            else if (path.matches("/api/trip/\\d+\\.kml")) kml(ex, Integer.parseInt(path.replaceAll("\\D", "")));
            else if (path.matches("/api/media/\\d+\\.png")) picture(ex, Integer.parseInt(path.replaceAll("\\D", "")));
            else if (path.equals("/downloadGPX.php")) gpx(ex);
            else if (path.equals("/iframe2.php")) map(ex);
            else WebStubUtil.sendText(ex, 404, "text/plain", "not found");
        }
    }

    private static void send(HttpExchange ex, String xml) throws IOException {
        WebStubUtil.sendText(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
    }

    /** The user and login requests answer errors as <error>code</error>. */
    private static void error(HttpExchange ex, String root, int code) throws IOException {
        send(ex, "<" + root + " status=\"error\">\n<error>" + code + "</error>\n</" + root + ">\n");
    }

    /** The trip upload requests answer errors as <code>code</code> inside <errors>. */
    private static void tripError(HttpExchange ex, String root, int code) throws IOException {
        send(ex, "<" + root + " status=\"error\">\n<errors><error><code>" + code + "</code></error></errors>\n</" + root + ">\n");
    }

    /** The user named by the username and password parameters, null when they do not match. */
    private static User auth(HttpExchange ex) {
        User u = USERS.get(String.valueOf(WebStubUtil.param(ex, "username")));
        return u != null && u.password.equals(WebStubUtil.param(ex, "password")) ? u : null;
    }

    private static User userById(int id) {
        for (User u : USERS.values())
            if (u.id == id) return u;
        return null;
    }

    private static int activityId(String name) {
        for (int i = 0; i < ACTIVITIES.length; i++)
            if (ACTIVITIES[i].equalsIgnoreCase(name)) return i + 1;
        return 0;
    }

    private void activities(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("<etActivitiesResponse status=\"success\">\n<activities>\n");
        for (int i = 0; i < ACTIVITIES.length; i++)
            sb.append("<activity id=\"").append(i + 1).append("\">").append(ACTIVITIES[i]).append("</activity>\n");
        send(ex, sb.append("</activities>\n</etActivitiesResponse>\n").toString());
    }

    /**
     * Completed trips whose name, description or location holds q; with lat and lon, those whose
     * start is within proximity miles; with activities (ids, 0 for all), those of the activities.
     */
    private void search(HttpExchange ex) throws IOException {
        String q = WebStubUtil.param(ex, "q");
        double lat = WebStubUtil.number(ex, "lat", Double.NaN), lon = WebStubUtil.number(ex, "lon", Double.NaN);
        double proximity = WebStubUtil.number(ex, "proximity", 0);
        List<Integer> activities = new ArrayList<>();
        String list = WebStubUtil.param(ex, "activities");
        if (list != null)
            for (String a : list.split(",")) activities.add(Integer.parseInt(a.trim()));
        List<Trip> found = new ArrayList<>();
        for (Trip t : TRIPS.values()) {
            if (!t.complete)
                continue;
            if (q != null && !(t.name + " " + t.description + " " + t.location).toLowerCase().contains(q.toLowerCase()))
                continue;
            if (!Double.isNaN(lat) && !Double.isNaN(lon) && proximity > 0
                    && WebStubUtil.distance(lat, lon, t.points.get(0)[0], t.points.get(0)[1]) > proximity * 1609.344)
                continue;
            if (!activities.isEmpty() && !activities.contains(0) && !activities.contains(activityId(t.activity)))
                continue;
            found.add(t);
        }
        send(ex, trips("etTripSearchResponse", found));
    }

    private static String trips(String root, List<Trip> trips) {
        StringBuilder sb = new StringBuilder("<" + root + " status=\"success\">\n<trips>\n");
        for (Trip t : trips) {
            double[] start = t.points.isEmpty() ? new double[]{0, 0} : t.points.get(0);
            User owner = userById(t.owner);
            sb.append("<trip id=\"").append(t.id).append("\">\n")
                    .append("<name>").append(WebStubUtil.xml(t.name)).append("</name>\n")
                    .append("<user id=\"").append(t.owner).append("\">").append(owner == null ? "" : owner.name).append("</user>\n")
                    .append("<activity>").append(WebStubUtil.xml(t.activity)).append("</activity>\n")
                    .append("<description>").append(WebStubUtil.xml(t.description)).append("</description>\n")
                    .append("<tips>").append(WebStubUtil.xml(t.tips)).append("</tips>\n")
                    .append("<date>").append(WebStubUtil.xml(t.date)).append("</date>\n")
                    .append(String.format(Locale.US, "<length units=\"m\">%.1f</length>\n", WebStubUtil.length(t.points)))
                    .append("<visibility>public</visibility>\n")
                    .append("<rating>").append(t.rating).append("</rating>\n")
                    .append("<location lat=\"").append(WebStubUtil.coord(start[0])).append("\" lon=\"").append(WebStubUtil.coord(start[1]))
                    .append("\">").append(WebStubUtil.xml(t.location)).append("</location>\n")
                    .append("<gpx>").append(HOST).append("/downloadGPX.php?trip_id=").append(t.id).append("</gpx>\n")
                    .append("<kml>").append(HOST).append("/api/trip/").append(t.id).append(".kml</kml>\n")
                    .append("<pictures>\n");
            // the app's parser wants the thumbnail right after the picture's start tag
            for (int p : t.pictures)
                sb.append("<picture id=\"").append(p).append("\"><thumbnail>").append(HOST).append("/api/media/").append(p)
                        .append(".png</thumbnail></picture>\n");
            sb.append("</pictures>\n</trip>\n");
        }
        return sb.append("</trips>\n</").append(root).append(">\n").toString();
    }

    private void login(HttpExchange ex) throws IOException {
        User u = auth(ex);
        if (u == null) {
            error(ex, "etUserLoginResponse", 11);
            return;
        }
        send(ex, "<etUserLoginResponse status=\"success\">\n<userID>" + u.id + "</userID>\n</etUserLoginResponse>\n");
    }

    private void createUser(HttpExchange ex) throws IOException {
        String name = WebStubUtil.param(ex, "username"), password = WebStubUtil.param(ex, "password");
        String email = WebStubUtil.param(ex, "email");
        int code = 0;
        if (name == null || name.isEmpty()) code = 1;
        else if (name.length() < 2 || name.length() > 15) code = 16;
        else if (!name.matches("[A-Za-z0-9_-]+")) code = 8;
        else if (password == null || password.length() < 6) code = 2;
        else if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) code = 4;
        else if (USERS.containsKey(name)) code = 6;
        else
            for (User u : USERS.values())
                if (u.email.equalsIgnoreCase(email)) code = 7;
        if (code != 0) {
            error(ex, "etUserCreateResponse", code);
            return;
        }
        User u = new User(nextUserId++, name, password, email);
        USERS.put(name, u);
        send(ex, "<etUserCreateResponse status=\"success\">\n<userID>" + u.id + "</userID>\n</etUserCreateResponse>\n");
    }

    private void userTrips(HttpExchange ex) throws IOException {
        User u = auth(ex);
        if (u == null) {
            error(ex, "etUserTripsResponse", 11);
            return;
        }
        if (u.id != (int) WebStubUtil.number(ex, "user_id", 0)) {
            error(ex, "etUserTripsResponse", 15);
            return;
        }
        List<Trip> own = new ArrayList<>();
        for (Trip t : TRIPS.values())
            if (t.owner == u.id && t.complete) own.add(t);
        send(ex, trips("etUserTripsResponse", own));
    }

    private void favoriteTrips(HttpExchange ex) throws IOException {
        User u = userById((int) WebStubUtil.number(ex, "user_id", 0));
        if (u == null) {
            error(ex, "etUserFavoriteTripsResponse", 15);
            return;
        }
        List<Trip> favorites = new ArrayList<>();
        for (int id : u.favorites) favorites.add(TRIPS.get(id));
        send(ex, trips("etUserFavoriteTripsResponse", favorites));
    }

    /** No guides are sold here, so every user's purchases are empty. */
    private void purchases(HttpExchange ex) throws IOException {
        if (auth(ex) == null) {
            error(ex, "etUserPurchasesResponse", 11);
            return;
        }
        send(ex, "<etUserPurchasesResponse status=\"success\">\n<guides>\n</guides>\n</etUserPurchasesResponse>\n");
    }

    /** A trip by trip_id: completed trips for anyone, the owner's own unfinished ones too. */
    private void trip(HttpExchange ex) throws IOException {
        String username = WebStubUtil.param(ex, "username");
        User u = auth(ex);
        if (username != null && !username.isEmpty() && u == null) {
            error(ex, "etTripResponse", 11);
            return;
        }
        Trip t = TRIPS.get((int) WebStubUtil.number(ex, "trip_id", 0));
        if (t == null || !t.complete && (u == null || u.id != t.owner)) {
            error(ex, "etTripResponse", 105);
            return;
        }
        send(ex, "<etTripResponse status=\"success\">\n<trip id=\"" + t.id + "\">\n<name>" + WebStubUtil.xml(t.name) + "</name>\n"
                + "<gpx>" + HOST + "/downloadGPX.php?trip_id=" + t.id + "</gpx>\n<kml>" + HOST + "/api/trip/" + t.id
                + ".kml</kml>\n</trip>\n</etTripResponse>\n");
    }

    private void createTrip(HttpExchange ex) throws IOException {
        User u = auth(ex);
        if (u == null) {
            tripError(ex, "etTripCreateResponse", 11);
            return;
        }
        String title = WebStubUtil.param(ex, "title");
        if (title == null || title.trim().isEmpty()) {
            tripError(ex, "etTripCreateResponse", 101);
            return;
        }
        Trip t = new Trip(nextTripId++, u.id, title, orEmpty(WebStubUtil.param(ex, "description")),
                orEmpty(WebStubUtil.param(ex, "tips")), orEmpty(WebStubUtil.param(ex, "time")),
                orEmpty(WebStubUtil.param(ex, "activity")), "", 0f);
        TRIPS.put(t.id, t);
        send(ex, "<etTripCreateResponse status=\"success\">\n<tripID>" + t.id + "</tripID>\n</etTripCreateResponse>\n");
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** The user's own trip named by trip_id, or null after answering the error code. */
    private static Trip ownTrip(HttpExchange ex, String root) throws IOException {
        User u = auth(ex);
        Trip t = TRIPS.get((int) WebStubUtil.number(ex, "trip_id", 0));
        int code = u == null ? 11 : t == null ? 105 : t.owner != u.id ? 108 : 0;
        if (code != 0) {
            tripError(ex, root, code);
            return null;
        }
        return t;
    }

    private void addGpx(HttpExchange ex) throws IOException {
        byte[] body = WebStubUtil.readBody(ex);
        Trip t = ownTrip(ex, "etTripAddgpxResponse");
        if (t == null)
            return;
        byte[] gpx = part(ex, body, "gpx");
        List<double[]> points = new ArrayList<>();
        if (gpx != null) {
            Matcher m = Pattern.compile("<(?:trkpt|rtept)\\s([^>]*)>").matcher(new String(gpx, StandardCharsets.UTF_8));
            while (m.find()) {
                Matcher lat = Pattern.compile("lat=\"([-0-9.]+)\"").matcher(m.group(1));
                Matcher lon = Pattern.compile("lon=\"([-0-9.]+)\"").matcher(m.group(1));
                if (lat.find() && lon.find())
                    points.add(new double[]{Double.parseDouble(lat.group(1)), Double.parseDouble(lon.group(1))});
            }
        }
        if (points.isEmpty()) {
            tripError(ex, "etTripAddgpxResponse", 103);
            return;
        }
        t.points = points;
        send(ex, "<etTripAddgpxResponse status=\"success\"/>\n");
    }

    private void addPicture(HttpExchange ex) throws IOException {
        byte[] body = WebStubUtil.readBody(ex);
        Trip t = ownTrip(ex, "etMediaCreateResponse");
        if (t == null)
            return;
        byte[] data = part(ex, body, "data");
        if (data == null || data.length == 0) {
            tripError(ex, "etMediaCreateResponse", 104);
            return;
        }
        int id = nextPictureId++;
        PICTURES.put(id, data);
        t.pictures.add(id);
        send(ex, "<etMediaCreateResponse status=\"success\">\n<mediaID>" + id + "</mediaID>\n</etMediaCreateResponse>\n");
    }

    private void complete(HttpExchange ex) throws IOException {
        Trip t = ownTrip(ex, "etTripCompleteResponse");
        if (t == null)
            return;
        if (t.points.isEmpty()) {
            tripError(ex, "etTripCompleteResponse", 103);
            return;
        }
        t.complete = true;
        send(ex, "<etTripCompleteResponse status=\"success\">\n<tripID>" + t.id + "</tripID>\n</etTripCompleteResponse>\n");
    }

    /** The content of the multipart/form-data part of that name, null when there is none. */
    private static byte[] part(HttpExchange ex, byte[] body, String name) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0)
            return null;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 keeps one char per byte, so the offsets are the byte offsets
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String p : s.split(Pattern.quote(boundary))) {
            int headers = p.indexOf("\r\n\r\n");
            if (headers < 0 || !p.substring(0, headers).contains("name=\"" + name + "\""))
                continue;
            String content = p.substring(headers + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private void kml(HttpExchange ex, int id) throws IOException {
        Trip t = TRIPS.get(id);
        if (t == null || !t.complete) {
            WebStubUtil.sendText(ex, 404, "text/plain", "no such trip");
            return;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n")
                .append("<name>").append(WebStubUtil.xml(t.name)).append("</name>\n<Placemark>\n<name>").append(WebStubUtil.xml(t.name))
                .append("</name>\n<description>").append(WebStubUtil.xml(t.description)).append("</description>\n<LineString>\n<coordinates>\n");
        for (double[] p : t.points)
            sb.append(String.format(Locale.US, "%.6f,%.6f,%.1f\n", p[1], p[0], ElevationHandler.elevation(p[0], p[1])));
        WebStubUtil.sendText(ex, 200, "application/vnd.google-earth.kml+xml",
                sb.append("</coordinates>\n</LineString>\n</Placemark>\n</Document>\n</kml>\n").toString());
    }

    private void gpx(HttpExchange ex) throws IOException {
        Trip t = TRIPS.get((int) WebStubUtil.number(ex, "trip_id", 0));
        if (t == null || !t.complete) {
            WebStubUtil.sendText(ex, 404, "text/plain", "no such trip");
            return;
        }
        WebStubUtil.sendText(ex, 200, "application/gpx+xml", WebStubUtil.gpx(t.name, t.points));
    }

    private void picture(HttpExchange ex, int id) throws IOException {
        byte[] data = PICTURES.get(id);
        if (data == null) {
            boolean known = false;
            for (Trip t : TRIPS.values()) known |= t.pictures.contains(id);
            if (!known) {
                WebStubUtil.sendText(ex, 404, "text/plain", "no such picture");
                return;
            }
            // each made picture gets its own mountain colour
            data = WebStubUtil.picture(150, 100, 0x1B5E20 + id * 0x0F0A05);
        }
        StubServer.send(ex, 200, "image/png", data);
    }

    /** The trip's map page: its track drawn as a line in width x height pixels. */
    private void map(HttpExchange ex) throws IOException {
        Trip t = TRIPS.get((int) WebStubUtil.number(ex, "trip_id", 0));
        if (t == null || t.points.isEmpty()) {
            WebStubUtil.sendText(ex, 404, "text/html", "<html><body>No such trip</body></html>");
            return;
        }
        int w = (int) WebStubUtil.number(ex, "width", 400), h = (int) WebStubUtil.number(ex, "height", 300);
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (double[] p : t.points) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]);
            maxLon = Math.max(maxLon, p[1]);
        }
        double scale = Math.min(w / Math.max(1e-9, maxLon - minLon), h / Math.max(1e-9, maxLat - minLat)) * 0.9;
        StringBuilder line = new StringBuilder();
        for (double[] p : t.points)
            line.append(String.format(Locale.US, "%.1f,%.1f ", w * 0.05 + (p[1] - minLon) * scale, h * 0.95 - (p[0] - minLat) * scale));
        WebStubUtil.sendText(ex, 200, "text/html", "<html><head><title>" + WebStubUtil.xml(t.name) + "</title></head><body>"
                + "<svg width=\"" + w + "\" height=\"" + h + "\"><polyline fill=\"none\" stroke=\"red\" stroke-width=\"2\" points=\""
                + line.toString().trim() + "\"/></svg></body></html>");
    }
}
