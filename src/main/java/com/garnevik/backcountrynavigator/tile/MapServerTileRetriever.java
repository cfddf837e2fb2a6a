/*
 * Serves map tiles for one map server, reading them from a local tile repository when stored and
 * otherwise downloading them over HTTP into that repository. getTile takes a per-tile lock, checks
 * the repository, then the offline and no-connection flags, then calls retrieveIntoFile, and
 * finally reads the stored bytes back as a RenderableTile. Which repository is used, and whether
 * downloads are streamed or buffered, is fixed by the constructor and storagePath. The
 * noConnection flag is written by checkforConnection and read by every getTile call. Failures come
 * back as RenderableTile status codes rather than exceptions.
 */
package com.garnevik.backcountrynavigator.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import com.garnevik.backcountrynavigator.data.EncodedTileRepository;
import com.garnevik.backcountrynavigator.data.ErrorCollector;
import com.garnevik.backcountrynavigator.data.ITileRepository;
import com.garnevik.backcountrynavigator.data.TileRepository;
import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.http.GarneVikHttpClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;

/**
 * Implements TileRetriever for a single MapServer; the repository key for every tile is the
 * server's short name.
 */
public class MapServerTileRetriever implements TileRetriever {

    /**
     * Apache retry policy instance; its rule is in TileRetryHandler below.
     */
    TileRetryHandler retryHandler = new TileRetryHandler();
    /**
     * Set by setOffline; isOffline reports true regardless when mAlwaysOffline is set.
     */
    boolean offline;
    private static final String ARCHIVES = "/archives/";
    /**
     * Replaced by the constructors with an encoded or archive repository; getTile reads from it
     * and retrieveIntoFile writes into it.
     */
    ITileRepository tileRepository = null;
    MapServer mapServer;
    private String USERAGENT = "Mozilla/5.0";
    /**
     * Stays null unless the two-argument constructor gets a package name other than
     * "maintilecache". When non-null and not "/tiles", downloads are buffered in memory and passed
     * to insertTile instead of being streamed.
     */
    private String storagePath = null;
    protected static final int OUTPUT_BUFFER_SIZE = 4096;

    /**
     * When true, a Referer header is added to each tile request.
     */
    boolean useReferer = false;
    /**
     * Copied onto NOTSTORED tiles so the caller can tell which archive package lacks the tile.
     */
    String mNameOfPackage = "";

    @Override
    public int getTileSize() {
        // Pixel size of one tile side as given by the server's tile resolver.
        return mapServer.getTileResolver().getPixPerTile();
    }

    /**
     * One lock per TileID currently being fetched, so concurrent getTile calls for the same tile
     * run one after another. Entries are removed on release when no thread is waiting, which keeps
     * the map from growing with every tile ever requested.
     */
    ConcurrentHashMap<TileID, ReentrantLock> tileLockHash = new ConcurrentHashMap<>();
    /**
     * Tallies of lockTileID calls, releases that found a lock, and releases that found none.
     */
    int lockCount = 0;
    int unlockCount = 0;
    int missingLockCount = 0;

    /**
     * Client for retrieveIntoFileOk: 10 s to connect or write, 30 s between reads.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * putIfAbsent returns the lock already mapped to the tile, or null when ours was installed.
     * After acquiring, the map is checked again because releaseTileID may have removed that lock
     * between putIfAbsent and lock(). If so, the thread would hold a lock no other thread can
     * find, so it unlocks and retries until the lock it holds is the mapped one.
     */
    private void lockTileID(TileID tID) {

        while (true) {
            ReentrantLock lock = new ReentrantLock();
            ReentrantLock rv = tileLockHash.putIfAbsent(tID, lock);
            if (rv==null) rv = lock;
            rv.lock();
            // The lock may have left the map before it was acquired; take the current one instead.
            if (tileLockHash.get(tID) == rv) break;
            rv.unlock();
        }
        lockCount += 1;

    }

    /**
     * Must be called once by the thread holding the tile's lock. remove(tID, rv) deletes the entry
     * only if it still maps to rv. A thread that queued on rv just after the hasQueuedThreads
     * check finds the entry gone once it acquires rv and loops again in lockTileID.
     */
    private void releaseTileID(TileID tID) {
        ReentrantLock rv = tileLockHash.get(tID);
        if (rv != null) {
            boolean wasLocked = rv.hasQueuedThreads();
            if (!wasLocked) tileLockHash.remove(tID, rv);
            rv.unlock();
            unlockCount += 1;
        } else {
            // Reached when no entry exists for the tile, so nothing is unlocked.
            missingLockCount += 1;
        }

    }


    /**
     * Starts with a plain TileRepository and switches to EncodedTileRepository, with the Referer
     * header enabled, when the server is encoded. storagePath stays null, so downloads stream into
     * the repository's output streams.
     */
    public MapServerTileRetriever(MapServer ms) {

        tileRepository = new TileRepository();
        this.mapServer = ms;
        if (ms.isEncoded()) {
            tileRepository = new EncodedTileRepository();
            useReferer = true;
        }
    }

    /**
     * Same repository choice as the one-argument constructor, plus a Referer for short names
     * containing "mmos". A non-null package name other than "maintilecache" replaces any
     * repository with an ArchiveTileRepository at FileBase + "/archives/" + package + "/" +
     * shortName + ".db". For example, base "/sd", package "alps" and short name "topo" give
     * "/sd/archives/alps/topo.db". It also makes the retriever permanently offline.
     */
    public MapServerTileRetriever(MapServer ms, String nameOfPackage) {

        tileRepository = new TileRepository();
        this.mapServer = ms;
        if (ms.isEncoded()) {
            tileRepository = new EncodedTileRepository();
            useReferer = true;
        }
        if (ms.getShortName().contains("mmos")) {
            useReferer = true;
        }
        if (nameOfPackage != null) {
            if (!nameOfPackage.equals("maintilecache")) {
                String ex = "/" + ms.getShortName() + ".db";
                String base = BCNSettings.FileBase.get();
                storagePath = base + ARCHIVES + nameOfPackage + ex;
                tileRepository = new ArchiveTileRepository(storagePath);
                mAlwaysOffline = true;
                mNameOfPackage = nameOfPackage;
            }
        }
    }

    /**
     * Set only by the two-argument constructor, so setOffline(false) cannot bring an archive
     * retriever back online.
     */
    private boolean mAlwaysOffline;

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline() {
        if (mAlwaysOffline) return true;
        return this.offline;
    }

    /**
     * Asks the repository under the server's short name; getTile uses this to decide whether to
     * download.
     */
    public boolean hasTile(TileID tileId) {
        boolean bExists = tileRepository.hasTile(mapServer.getShortName(), tileId);
        return bExists;
    }

    /**
     * The tile's lock is held for the whole method and released in finally, so two threads never
     * download the same tile at once. Cached tiles are returned first, except for "NoCache"
     * servers. A "nomapsource" server yields NOMAPSOURCE. When offline, the result is NOTSTORED
     * with the package name for archives, or status -1 otherwise. A false noConnection flag is
     * needed before any network access. A thrown download gives UNABLETORETRIEVE, a server 403 or
     * 404 gives -4, and any other failure gives UNABLETORETRIEVE.
     */
    public RenderableTile getTile(TileID tileId) {
        lockTileID(tileId);
        try {
            String batchDownlod = mapServer.getBatchDownload();
            AtomicBoolean missingTile = new AtomicBoolean(false);

            // A null batch-download setting is treated as empty so the equals calls below cannot
            // throw.
            if (batchDownlod == null) batchDownlod = "";
            // For "NoCache" servers a stored tile is ignored and the tile is always downloaded.
            if (this.hasTile(tileId) && (!batchDownlod.equals("NoCache"))) {
                RenderableTile rv = getTileFromRepository(tileId);
                return rv;
            }

            SystemClock.uptimeMillis();
            RenderableTile rv = null;

            if (mapServer.getShortName().equalsIgnoreCase("nomapsource")) {
                return new RenderableTile(RenderableTile.NOMAPSOURCE);
            }
            // Checked before the connection flag, so archive retrievers never reach the network.
            if (this.isOffline()) {
                if (mAlwaysOffline) {
                    rv = new RenderableTile(RenderableTile.NOTSTORED);
                    rv.setPackageName(mNameOfPackage);

                } else {
                    rv = new RenderableTile(-1); // can not download, no cached tile in offline mode
                }
                return rv;
            }
            if (this.noConnection.get()) {
                return new RenderableTile(RenderableTile.NOCONNECTION); // can not download, no connection
            }

            boolean isDownloaded = false;
            try {
                // Returns true both when the tile was stored and when the server answered 403 or
                // 404; missingTile tells these apart.
                isDownloaded = retrieveIntoFile(mapServer.getShortName(), tileRepository, tileId, missingTile);

            } catch (Exception ex) {
                Log.e("MapServerTileRetriever", Thread.currentThread().getName() + "- Exception downloading tile " + tileId, ex);
                rv = new RenderableTile(RenderableTile.UNABLETORETRIEVE);
                return rv;
            }
            if (isDownloaded) {
                if (!missingTile.get()) {
                    if (batchDownlod.equals("NoCache")) {
                        // "NoCache" downloads were written to the repository's temporary stream,
                        // so they must be read back from there.
                        rv = getTileFromRepositoryTemp(tileId);
                    } else {
                        rv = getTileFromRepository(tileId);
                    }
                } else rv = new RenderableTile(-4);
            } else {
                if (!missingTile.get()) {
                    rv = new RenderableTile(RenderableTile.UNABLETORETRIEVE);
                } else rv = new RenderableTile(-4);

            }
            return rv;
        } finally {
            releaseTileID(tileId);
        }

    }

    /**
     * Swallows exceptions and OutOfMemoryError and returns false for them. missingTile is
     * discarded, so a 403 or 404 still counts as true here.
     */
    public boolean retrieveToFile(String keyName, ITileRepository tiles, TileID tileId) {

        AtomicBoolean missingTile = new AtomicBoolean(false);
        try {
            boolean rv = retrieveIntoFile(keyName, tiles, tileId, missingTile);
            return rv;
        } catch (Exception ex) {
            Log.w("MapServerTileRetriever", "Exception downloading tile", ex);
        } catch (OutOfMemoryError mem) {
            Log.e("MapServerTileRetreiver", "OutOfMemoryError in tile download", mem);
        }
        return false;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. Only the input is closed; closing the
     * output is left to the caller.
     */
    private void writeTo(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[OUTPUT_BUFFER_SIZE];
            int l;
            while ((l = in.read(buffer)) != -1) {
                out.write(buffer, 0, l);
            }
        } finally {
            in.close();
        }
    }

    /**
     * OkHttp form of the download. It returns true when insertTile succeeds or when the server
     * answered 403 or 404, and false otherwise. The body is written through the tileRepository
     * field.
     */
    private boolean retrieveIntoFileOk(String keyName, ITileRepository tiles, TileID tileId, AtomicBoolean missingTile) {
        String tileURL = mapServer.getURLforTileID(tileId);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(tileURL);
        if (useReferer)

            requestBuilder.header("Referer", "http://www.tiles.example");
        // The User-Agent is overridden only for certain short-name substrings; other servers get
        // OkHttp's default.
        if (mapServer.getShortName().contains("caltopo") ||
                mapServer.getShortName().contains("usimg")) {

            requestBuilder.header("User-Agent", "BCN");
        } else if (mapServer.getShortName().contains("italy")) {
            requestBuilder.header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.10; rv:39.0) Gecko/20100101 Firefox/39.0");
        }
        Request rq = requestBuilder.build();

        try {
            Response response = client.newCall(rq).execute();
            int respCode = response.code();

            // Both 403 and 404 are treated as the server not having the tile.
            if (respCode == 403) {
                missingTile.set(true);
            } else if (respCode == 404) {
                missingTile.set(true);
            } else {
                missingTile.set(false);
            }
            if (response.isSuccessful()) {
                byte[] imgBuffer = response.body().bytes();
                boolean rv = tileRepository.insertTile(keyName, tileId, imgBuffer);

                response.close();
                return rv;
            } else {
                Log.w("GetTile", response.message() + ":" + mapServer.getShortName());
                // True here means the request completed and the tile is known to be absent, which
                // getTile turns into status -4.
                if (missingTile.get()) {
                    return true;
                } else return false;
            }
        } catch (Exception ex) {
            Log.w("GetTile", "execute request:" + mapServer.getShortName() + " : " + tileId.toString(), ex);
            return false;
        }
    }

    /**
     * Main download path, used by getTile and retrieveToFile. The URL first passes through
     * BCNSettings.serverUrl. There are three storage routes: "NoCache" writes to the repository's
     * temporary stream; a storagePath other than "/tiles" buffers the body and calls insertTile;
     * otherwise the body streams into the repository's output stream. Failures after the
     * connection opens are logged and return false.
     */
    private boolean retrieveIntoFile(String keyName, ITileRepository tiles, TileID tileId, AtomicBoolean missingTile) throws IOException {
        String tileURL = mapServer.getURLforTileID(tileId);
        // A malformed URL throws here, outside the try, and propagates to getTile's catch as
        // UNABLETORETRIEVE.
        URL urlTile = new URL(BCNSettings.serverUrl(tileURL));
        HttpURLConnection urlConnection = (HttpURLConnection) urlTile.openConnection();

        if (useReferer)
            urlConnection.setRequestProperty("Referer", "https://app.example");
        // Short-name rules here differ from the other two download methods: prefixes "ct" and
        // "usforestservice" also get the short User-Agent.
        if (mapServer.getShortName().contains("caltopo") ||
                mapServer.getShortName().startsWith("ct") ||
                mapServer.getShortName().startsWith("usforestservice")) {

            urlConnection.setRequestProperty("User-Agent", "BCN");
        } else if (mapServer.getShortName().contains("italy")) {
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.10; rv:39.0) Gecko/20100101 Firefox/39.0");
        }
        // HttpURLConnection still does not follow redirects that switch between http and https.
        urlConnection.setInstanceFollowRedirects(true);

        try {
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();

            int respCode = urlConnection.getResponseCode();

            if (respCode == 403) {
                missingTile.set(true);
            } else if (respCode == 404) {
                missingTile.set(true);
            } else {
                missingTile.set(false);
            }
            // Any code other than 200, including other 2xx codes, is handled as a failed download.
            if (respCode != HttpURLConnection.HTTP_OK) {
                // download didnt work

                Log.w("GetTile", urlConnection.getResponseMessage() + ":" + mapServer.getShortName());

                if (missingTile.get()) {
                    return true;
                } else return false;
            } else {


                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                try {
                    // Written as a constant-first equals so a null batch-download setting counts
                    // as caching.
                    boolean cacheNoCache = "NoCache".equals(mapServer.getBatchDownload());

                    OutputStream outStream = null;
                    if (cacheNoCache) outStream = tiles.getOutputStreamTemp(keyName, tileId);
                    else {
                        if (storagePath != null) {
                            if (!storagePath.equals("/tiles")) {

                                ByteArrayOutputStream streamOut = null;
                                // getContentLength is -1 when the length is unknown. max(32,
                                // length) then gives a starting capacity of 32, while 15000 stays
                                // 15000. The buffer grows as needed either way.
                                int length = urlConnection.getContentLength();
                                int avail = Math.max(32, length);
                                streamOut = new ByteArrayOutputStream(avail);

                                writeTo(inputStream, streamOut);

                                byte[] imgBuffer = streamOut.toByteArray();
                                return tileRepository.insertTile(keyName, tileId, imgBuffer);


                            } else {
                                outStream = tiles.getOutputStream(keyName, tileId);
                            }
                        } else {
                            outStream = tiles.getOutputStream(keyName, tileId);
                        }
                    }

                    // A non-null stream with a storagePath other than "/tiles" happens only on the
                    // "NoCache" route, which returns false here without writing.
                    if (outStream != null) {

                        if (storagePath != null) {
                            if (!storagePath.equals("/tiles")) {

                                Log.w("GetTile", "outstream is null:" + mapServer.getShortName() + " : " + tileId.toString());
                                return false;
                            }
                        }


                        try {
                            // On a failed copy the partial tile is removed so hasTile cannot
                            // report a truncated image. The stream is closed in finally on both
                            // outcomes.
                            writeTo(inputStream, outStream);
                            outStream.flush();
                            // Called only after the copy and flush have both completed.
                            ErrorCollector.fileSuccess();

                        } catch (Exception ex1) {
                            Log.w("GetTile", "failure reading stream" + mapServer.getShortName() + " : " + tileId.toString());
                            tiles.removeTile(keyName, tileId);
                            return false;
                        } finally {
                            outStream.close();
                        }
                        return true;
                    } else {
                        Log.w("GetTile", "outstream is null:" + mapServer.getShortName() + " : " + tileId.toString());
                        return false;
                    }
                } catch (Exception ex) {
                    Log.w("GetTile", "Exception " + mapServer.getShortName() + " : " + tileId.toString() + " - " + ex.getMessage());
                    return false;
                }


            }
        } catch (Exception ex) {
            Log.w("GetTile", "execute request:" + mapServer.getShortName() + " : " + tileId.toString(), ex);
            return false;
        } finally {
            // Runs on every exit, including the early returns above.
            urlConnection.disconnect();
        }

    }

    /**
     * Apache HttpClient form, using the shared GarneVikHttpClient instance. If the first execute
     * throws, the request is sent once more. A successful second attempt leaves statusCode at 0,
     * so it takes the non-OK branch and returns false with missingTile false. Entities are
     * consumed on each path so the client can release the connection.
     */
    private boolean retrieveIntoFileOld(String keyName, ITileRepository tiles, TileID tileId, AtomicBoolean missingTile) throws IOException, ClientProtocolException {
        String tileURL = mapServer.getURLforTileID(tileId);
        HttpClient httpClient = GarneVikHttpClient.getInstance();
        // throws MalformedURLException for an invalid tile URL
        URL urlTile = new URL(tileURL);
        HttpGet httpRequest = new HttpGet(tileURL);

        if (useReferer)
            httpRequest.addHeader("Referer", "http://www.tiles.example");
        if (mapServer.getShortName().contains("caltopo") ||
                mapServer.getShortName().contains("usimg")) {

            httpRequest.setHeader("User-Agent", "BCN");
        } else if (!tileURL.contains("api.mapbox.com"))
            if (mapServer.getShortName().contains("italy")) {
                httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.10; rv:39.0) Gecko/20100101 Firefox/39.0");
            }

        int statusCode = 0;
        HttpResponse response;

        try {
            response = httpClient.execute(httpRequest);
            statusCode = response.getStatusLine().getStatusCode();
        } catch (Exception ex) {
            Log.w("GetTile", "execute request:" + mapServer.getShortName() + " : " + tileId.toString(), ex);
            try {
                missingTile.set(false);
                response = httpClient.execute(httpRequest);
                statusCode = 0;
            } catch (Exception ex1) {
                Log.w("GetTile", "execute request second try:" + mapServer.getShortName() + " : " + tileId.toString(), ex);
                httpRequest.abort();
                return false;
            }
        }

        if (statusCode == 403) {
            missingTile.set(true);
        } else if (statusCode == 404) {
            missingTile.set(true);
        } else {
            missingTile.set(false);
        }
        if (statusCode != HttpStatus.SC_OK) {
            Header[] headers = response.getAllHeaders();
            Log.w("GetTile", response.getStatusLine().getReasonPhrase() + ":" + mapServer.getShortName() + " : " + tileId.toString() + headers);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                long length = entity.getContentLength();
                // consumeContent reads out the remaining body so the pooled connection can be
                // reused.
                entity.consumeContent();
            }
            if (missingTile.get()) {
                return true;
            } else return false;
        } else {
            HttpEntity hEntity = response.getEntity();
            long length = hEntity.getContentLength();

            OutputStream outStream = null;
            if (mapServer.getBatchDownload().equals("NoCache")) outStream = tiles.getOutputStreamTemp(keyName, tileId);
            else {
                if (storagePath != null) {
                    if (!storagePath.equals("/tiles")) {

                        ByteArrayOutputStream streamOut = null;
                        // Same capacity rule as retrieveIntoFile; an unknown length of -1 becomes
                        // 32.
                        int avail = Math.max(32, (int) length);
                        streamOut = new ByteArrayOutputStream(avail);

                        hEntity.writeTo(streamOut);

                        byte[] imgBuffer = streamOut.toByteArray();
                        return tileRepository.insertTile(keyName, tileId, imgBuffer);


                    } else {
                        outStream = tiles.getOutputStream(keyName, tileId);
                    }
                } else {
                    outStream = tiles.getOutputStream(keyName, tileId);
                }
            }

            if (outStream != null) {

                if (storagePath != null) {
                    if (!storagePath.equals("/tiles")) {

                        Log.w("GetTile", "outstream is null:" + mapServer.getShortName() + " : " + tileId.toString());
                        hEntity.consumeContent();
                        return false;
                    }
                }


                try {
                    hEntity.writeTo(outStream);
                    hEntity.consumeContent();
                    outStream.flush();
                    outStream.close();
                    ErrorCollector.fileSuccess();

                } catch (Exception ex1) {
                    Log.w("GetTile", "failure reading stream" + mapServer.getShortName() + " : " + tileId.toString());
                    // Removes the partly written tile so it is not later served as cached.
                    tiles.removeTile(keyName, tileId);
                    return false;
                } finally {
                    hEntity.consumeContent();
                }
                return true;
            } else {
                Log.w("GetTile", "outstream is null:" + mapServer.getShortName() + " : " + tileId.toString());
                hEntity.consumeContent();
                return false;
            }
        }
    }


    /**
     * Retry policy in the Apache HttpClient form: InterruptedIOException, which includes socket
     * timeouts, is never retried. Any other IOException is retried while executionCount is below
     * 3. Since the first attempt counts as 1, that allows at most three attempts.
     */
    class TileRetryHandler implements HttpRequestRetryHandler {

        @Override
        public boolean retryRequest(IOException exception, int executionCount,
                                    HttpContext context) {
            if (exception instanceof InterruptedIOException) {
                return false;
            }
            return executionCount < 3;
        }
    }

    /**
     * Downloads into this retriever's own repository without taking the tile lock or checking the
     * cache first.
     */
    public boolean retrieveTile(TileID tileId) {
        boolean rv = retrieveToFile(mapServer.getShortName(), tileRepository, tileId);
        return rv;
    }

    /**
     * A missing byte array gives a tile with a null bitmap and status -1, the same code getTile
     * uses for an offline miss.
     */
    protected RenderableTile getTileFromRepository(TileID tileId) {
        RenderableTile rv = null;
        byte img[] = tileRepository.retrieveTile(mapServer.getShortName(), tileId);
        if (img != null) return new RenderableTile(img);
        else {
            rv = new RenderableTile((Bitmap) null);
            rv.setStatus(-1);
        }
        return rv;
    }

    /**
     * Reads from the temporary store that "NoCache" downloads are written to; a miss gives the
     * same status -1 tile.
     */
    protected RenderableTile getTileFromRepositoryTemp(TileID tileId) {
        RenderableTile rv = null;
        byte img[] = tileRepository.retrieveTileTemp(mapServer.getShortName(), tileId);
        if (img != null) return new RenderableTile(img);

        else {
            rv = new RenderableTile((Bitmap) null);
            rv.setStatus(-1);
        }
        return rv;
    }

    /**
     * Starts false, so downloads are attempted until checkforConnection reports otherwise. It is
     * atomic because checkforConnection and getTile may run on different threads.
     */
    private AtomicBoolean noConnection = new AtomicBoolean(false);

    @Override
    public void checkforConnection(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = connMgr.getActiveNetworkInfo();
        if (ni == null) {
            noConnection.set(true);
        } else if (!ni.isConnected()) {
            noConnection.set(true);
        } else {
            noConnection.set(false);
        }
    }
}
