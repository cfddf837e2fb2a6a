/*
 * Renders map tiles and a database overlay into a shared canvas on a dedicated background thread.
 * requestRendering turns each view request into a RenderParams carrying a sequential token, a
 * clamped source level and the current tile source, then queues it. renderLoopActive skips every
 * request except the newest one that has a source, shifts or clears the canvas, and hands the
 * overlay to a one-thread executor. It then queues each layer's tiles on a twelve-thread pool and
 * draws the results layer by layer, signalling the view handler at most once per 40 ms frame
 * unless forced. The layer setters and setUrn replace the tile source, and only requests made
 * after that use the new source.
 */
package com.garnevik.backcountrynavigator.map.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.DBAtlasServer;
import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.map.MobileAtlasServer;
import com.garnevik.backcountrynavigator.nav.NavStatRelay;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.GMTileResolver;
import com.garnevik.backcountrynavigator.tile.MapServerDBTileRetriever;
import com.garnevik.backcountrynavigator.tile.MapServerTileRetriever;
import com.garnevik.backcountrynavigator.tile.MapsForgeTileRetriever;
import com.garnevik.backcountrynavigator.tile.MobileAtlasTileRetriever;
import com.garnevik.backcountrynavigator.tile.RenderableTile;
import com.garnevik.backcountrynavigator.tile.TileID;
import com.garnevik.backcountrynavigator.tile.TileResolver;
import com.garnevik.backcountrynavigator.tile.TileSet;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MapRenderer implements RenderSignaler, ILayeredPlane {
    /**
     * Message code sent to the view handler. signal removes any pending message with this code, so
     * at most one render message waits in the handler at a time.
     */
    static final int WHATRENDERSIGNAL = 0;
    /*
     * 25 frames per second
     */
    private static final long FRAMEINTERVAL = (long) (1000 / 25);
    /**
     * Created by the first getInstance call and shared after that.
     */
    static MapRenderer _theInstance;
    /**
     * Source server whose zoom range clamps srclevel in requestRendering. It is replaced by each
     * layer setter and, when the new source has servers, by setUrn.
     */
    MapServer mServer;
    TileResolver tileResolver = new GMTileResolver();
    /**
     * Copied into the step field of every new request.
     */
    public int mDefaultStep = 1;
    /**
     * Unbounded queue shared by requestRendering and release, which add to it, and the render
     * thread, which is its only consumer.
     */
    LinkedBlockingQueue<RenderParams> renderRequestQueue = new LinkedBlockingQueue<>();
    /**
     * One thread for database overlay tasks, so overlay renders run one at a time in the order
     * they were submitted.
     */
    final int DBRENDERTHREADPOOLSIZE = 1;
    final int TILETHREADPOOLSIZE = 12;
    /**
     * Atomic because getInstance and release replace the handler from caller threads while signal
     * reads it from the render thread.
     */
    private AtomicReference<Handler> mViewHandler = new AtomicReference<>();
    /**
     * Tokens start at 1 and rise by one per request, so the view can tell a newer result from an
     * older one.
     */
    private int nextToken = 1;
    /**
     * Time of the last sent view message. It is read and written only inside the synchronized
     * signal.
     */
    private long lastRenderTime = 0;

    Thread renderThread;
    ExecutorService executor;
    ExecutorService tileReqExecutor;

    /**
     * Captured into each request. While it is null, hasNoMap is true and the loop skips any
     * request made in that state.
     */
    TileSource tileSource = null;
    String layerName = "";
    /**
     * Pushed into every layer's retriever at the start of each render pass.
     */
    AtomicBoolean offline = new AtomicBoolean(false);

    BCNMapDatabase bdb = null;
    WaypointSymbolFactory symFactory = null;
    AtomicBoolean shutdown = new AtomicBoolean(false);
    LockedCanvas lCanvas;
    private Context mContext;
    /**
     * Computed once at construction. When set, ready tiles whose x and y are both even get a DEMO
     * label, which is one tile in four.
     */
    private boolean bExpiredMessage;
    private float densityScale;
    Paint mGridPaint;

    private MapRenderer(Handler viewHandler, Context context) {
        lCanvas = LockedCanvas.getInstance(context);
        mViewHandler.set(viewHandler);
        mContext = context.getApplicationContext();
        bExpiredMessage = CommonFunction.isExpiredDemo(mContext);
        renderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                renderLoopActive();
            }
        }, "MapRendererLoopThread");
        // Daemon thread, so the never-ending render loop does not keep the process alive.
        renderThread.setDaemon(true);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales label text and ruler stroke. For example, a density of 2 gives 12 * 2 = 24 px
        // labels and an 8 px ruler shadow stroke.
        densityScale = displayMetrics.density;

        mGridPaint = new Paint();
        mGridPaint.setARGB(0xFF, 0x21, 0x21, 0x21);

        renderThread.start();

        mCtx = context.getApplicationContext();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setFilterBitmap(true);
        paintT = new Paint();
        paintT.setColor(Color.MAGENTA);
        paintT.setStrokeWidth(5);
        paintT.setAntiAlias(true);
        paintT.setAlpha(128);
        paintI = new Paint();
        paintTile = new Paint();
        paintTile.setFilterBitmap(true);
        paintLabels = new Paint();
        paintLabels.setColor(Color.BLACK);
        paintLabels.setTextAlign(Paint.Align.CENTER);
        paintLabels.setAntiAlias(true);
        paintLabels.setTextSize(12 * densityScale);

        paintRulerShadow = new Paint();
        paintDemos = new Paint();
        paintDemos.setColor(0xff333333);
        paintDemos.setTextAlign(Paint.Align.CENTER);
        paintDemos.setAntiAlias(false);
        paintDemos.setTextSize(32);
        paintRulerShadow.setARGB(0x60, 0xff, 0xff, 0xff);
        paintRulerShadow.setAntiAlias(true);
        paintRulerShadow.setStrokeWidth(4 * densityScale);

        paintShadow = new Paint();
        paintShadow.setARGB(255, 192, 192, 192);

        executor = Executors.newFixedThreadPool(DBRENDERTHREADPOOLSIZE);
        tileReqExecutor = Executors.newFixedThreadPool(TILETHREADPOOLSIZE);
    }

    /**
     * Only the first call builds the renderer and uses ctx. Later calls just install the new view
     * handler, and signals go to that handler from then on.
     */
    public static MapRenderer getInstance(Handler viewHandler, Context ctx) {
        if (_theInstance == null) {
            _theInstance = new MapRenderer(viewHandler, ctx);
        } else {
            _theInstance.mViewHandler.set(viewHandler);
        }

        return _theInstance;
    }

    /**
     * Code returned is set in view
     *
     * @param location
     * @param width    - Width of area to render
     * @param height   - Height of area to render
     * @param level
     * @return - A sequential token to associate with request so view can ignore if not interested
     */
    @Override
    public int requestRendering(Position location, int width, int height, int level) {
        // Unsynchronized increment; every call made from a single thread gets a distinct, rising
        // token.
        int token = this.nextToken++;
        RenderParams param = new RenderParams();
        param.center = location;
        param.width = width;
        param.height = height;
        param.level = level;
        param.token = token;
        param.step = mDefaultStep;
        param.bdb = bdb;
        param.paths = null;
        param.paths = null;
        param.symbols = null;
        param.names = null;
        // The source is taken now, so a queued request keeps the layer that was active when it was
        // made, even if a setter changes the source before the request is rendered.
        param.source = this.tileSource;
        if (mServer != null) {
            // Source level is the view level minus the extra-scaling setting, clamped to the
            // server's zoom range. For example, level 15 with scaling 1 gives 14; if the server's
            // maximum is 13, the result is 13.
            param.srclevel = level - BCNSettings.ExtraScaling.get();
            if (param.srclevel < mServer.getMinZoom()) {
                param.srclevel = mServer.getMinZoom();
            }
            if (param.srclevel > mServer.getMaxZoom()) {
                param.srclevel = mServer.getMaxZoom();
            }
        } else {
            param.srclevel = level;
        }

        // add never blocks on this unbounded queue. The render thread wakes on take.
        renderRequestQueue.add(param);
        return token;
    }

    private Paint paint;
    private Paint paintT;
    private Paint paintI;
    private Paint paintTile;
    Paint paintLabels;
    private Paint paintRulerShadow;
    private final Paint paintDemos;
    private Paint paintShadow;

    Context mCtx;

    /**
     * Chooses what to draw from the tile's status. Most status overlays appear only for layer 0,
     * so upper layers do not cover the base layer with icons. Text labels go only on tiles picked
     * by x and y modulo tests, which keeps one label from repeating on every tile.
     */
    public void drawTile(Canvas canvas, RenderableTile tile, Rect rect, float alpha, int layer, TileID tid) {
        // Status overlays are only shown for the bottom layer
        boolean showStatus = layer == 0;
        if (tile != null) {
            if (tile.getStatus() == RenderableTile.READY)   //Real Tile
            {
                Bitmap bitmap = tile.getBitmap();
                if (bitmap != null) {
                    // Maps alpha from the 0..1 range to 0..255, truncating. For example, 0.5
                    // becomes 127.
                    paintTile.setAlpha((int) (alpha * 255f));
                    canvas.drawBitmap(bitmap, null, rect, paintTile);
                    if (bExpiredMessage && (tid.x % 2 == 0 && tid.y % 2 == 0))
                        canvas.drawText("DEMO", (rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2, paintDemos);
                } else {
                    // A ready tile without a bitmap is logged, and a decode-failure icon is drawn
                    // at alpha 100.
                    Log.e("MapRenderer.draw", "Tile failed to decode: " + tid);
                    Drawable d = ContextCompat.getDrawable(mCtx, R.drawable.ic_tile_decode_failure);
                    d.setAlpha(100);
                    d.setBounds(rect);
                    d.draw(canvas);
                }
            } else if (tile.getStatus() == RenderableTile.UNABLETORETRIEVE) {   //Download error
                Drawable d = ContextCompat.getDrawable(mCtx, R.drawable.ic_tile_download_error);
                d.setAlpha(128);
                d.setBounds(rect);
                d.draw(canvas);
            } else if (tile.getStatus() == RenderableTile.NOCONNECTION) {   //No connection
                if (showStatus) {
                    Drawable d = ContextCompat.getDrawable(mCtx, R.drawable.ic_tile_no_connection);
                    d.setAlpha(128);
                    d.setBounds(rect);
                    d.draw(canvas);
                    // Label only where x % 3 == 1 and y % 3 == 1, which is one tile in nine.
                    if (tid.x % 3 == 1 && tid.y % 3 == 1)
                        canvas.drawText(mCtx.getResources().getString(R.string.tile_no_connection), (rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2, paintLabels);
                }
            } else if (tile.getStatus() == -4) {   //No map coverage
                if (showStatus) {
                    Drawable d = ContextCompat.getDrawable(mCtx, R.drawable.ic_tile_out_of_range);
                    d.setBounds(rect);
                    d.draw(canvas);
                    // Label only on tiles with odd x and odd y, which is one in four.
                    if (tid.x % 2 == 1 && tid.y % 2 == 1)
                        canvas.drawText(mCtx.getResources().getString(R.string.tile_nomap_coverage), (rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2, paintLabels);
                }
            } else if (tile.getStatus() == RenderableTile.NOTSTORED) {   //Not in map package
                if (showStatus) {
                    String s = "";
                    // Within each 3x3 block, the tile at x%3==0, y%3==0 gets the generic label and
                    // the tile just below it gets the package name. All other tiles show only the
                    // icon.
                    if (tid.x % 3 == 0 && tid.y % 3 == 0)
                        s = mCtx.getResources().getString(R.string.tile_map_package);
                    else if (tid.x % 3 == 0 && tid.y % 3 == 1)
                        s = tile.getPackageName();
                    Drawable d = ContextCompat.getDrawable(mCtx, R.drawable.ic_tile_out_of_range);
                    d.setAlpha(128);
                    d.setBounds(rect);
                    d.draw(canvas);
                    // The empty string means this tile gets no label.
                    if (s.length() > 0)
                        canvas.drawText(s, (rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2, paintLabels);
                }
            } else if (tile.getStatus() == RenderableTile.NOMAPSOURCE) {   //White source
                Drawable d = ContextCompat.getDrawable(mCtx, R.drawable.ic_tile_white_source);
                d.setAlpha(128);
                d.setBounds(rect);
                d.draw(canvas);
            } else if (tile.getStatus() == -1) {   //Map preview off
                if (showStatus) {
                    String s = "";
                    // Same 3x3 label pattern as for tiles not in the package: the preview-off
                    // text, then the layers-menu hint on the tile below it.
                    if (tid.x % 3 == 0 && tid.y % 3 == 0)
                        s = mCtx.getResources().getString(R.string.tile_preview_off);
                    else if (tid.x % 3 == 0 && tid.y % 3 == 1)
                        s = mCtx.getResources().getString(R.string.tile_layers_menu);
                    Drawable d = ContextCompat.getDrawable(mCtx, R.drawable.ic_tile_no_connection);
                    d.setAlpha(128);
                    d.setBounds(rect);
                    d.draw(canvas);
                    if (s.length() > 0)
                        canvas.drawText(s, (rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2, paintLabels);
                }
            }
        } else {
            // A null tile gets a system drawable at full opacity, whatever the layer.
            Drawable d = Resources.getSystem().getDrawable(android.R.drawable.ic_menu_set_as);
            d.setBounds(rect);
            d.draw(canvas);
        }
    }

    /**
     * Runs forever on the render thread. Any exception or error in one pass is logged and reported
     * to Crashlytics, and the loop then takes the next request.
     */
    void renderLoopActive() {
        RenderParams prevParams = null;

        while (true) {
            try {
                // Blocks until a request arrives. A request is rendered only if nothing newer is
                // queued behind it and it has a source, so the empty request added by release is
                // skipped.
                RenderParams params = renderRequestQueue.take();
                // Only the most recent request with a source is rendered
                if (!renderRequestQueue.isEmpty() || params.source == null)
                    continue;


                if (prevParams != null) {
                    // Marks the previous request cancelled so work still tied to it can stop.
                    prevParams.isCancelled.set(true);//Cancelled Canvas blocks
                    // With the same source and level, the pixel offset between the old and new
                    // centers lets the canvas keep the part that still overlaps. For example, with
                    // a 100x80 view and dx = 30, the shifted rect (30,0)-(129,79) intersects the
                    // view; with dx = 200 it does not, so bInt is false.
                    if (params.source == prevParams.source && params.level == prevParams.level) {
                        TileResolver tr = params.source.getTileResolver();
                        int dxPrev = tr.pixelDistanceX(params.center, prevParams.center, params.level);
                        int dyPrev = tr.pixelDistanceY(params.center, prevParams.center, params.level);
                        Rect rct = new Rect(0, 0, params.width - 1, params.height - 1);//this one is to be drawn
                        Rect urct = new Rect(0, 0, params.width - 1, params.height - 1);
                        rct.offset(dxPrev, dyPrev);
                        boolean bInt = urct.intersect(rct);
                        this.lCanvas.clearCanvas(params.center, params.level, dxPrev, dyPrev, bInt);
                    } else
                        this.lCanvas.clearCanvas(params.center, params.level, 0, 0, false);
                } else
                    this.lCanvas.clearCanvas(params.center, params.level, 0, 0, false);
                prevParams = params;

                // Draw DB layer onto foreground
                DatabaseRenderTask dbRender = new DatabaseRenderTask(this, params, symFactory, mCtx, lCanvas);
                // The overlay is drawn in parallel with the tile work below and receives this
                // renderer and the shared canvas.
                executor.submit(dbRender);

                TileSource tileSource = params.source;
                TileResolver tileResolver = tileSource.getTileResolver();
                int nlayers = tileSource.numberOfLayers();

                int i;

                long stTime = SystemClock.uptimeMillis();
                TileRequestor[] requestors = new TileRequestor[nlayers];

                // For each layer: push the offline state and connection check into its retriever,
                // build a requestor, find the tile set for the viewport at that layer's source
                // level, and queue the tile requests in priority order.
                for (i = 0; i < nlayers; i++) {
                    tileSource.retrievers.get(i).setOffline(isOffline());
                    tileSource.retrievers.get(i).checkforConnection(mContext);
                    requestors[i] = new TileRequestor(tileSource.retrievers.get(i), params);
                    int srclevel = tileSource.getSrcLevel(i, params.level, 0);
                    tileSource.getAlpha(i);

                    TileSet tset = tileResolver.findTileSet(params.center.lon, params.center.lat, params.level, params.width, params.height, srclevel);

                    if (renderRequestQueue.isEmpty()) {
                        List<TileID> tlist = new ArrayList<>();
                        tlist = tset.getPrioritizedList(params.overlapRect);

                        for (TileID tid : tlist) {
                            // Stops queueing tiles as soon as a newer request arrives.
                            if (!renderRequestQueue.isEmpty())//new job has been enqueued, better abandon old one and move to the next
                                break;

                            Rect t = tset.get(tid);
                            requestors[i].requestAsync(tid, t, tileReqExecutor);
                        }
                        // Goes on to the next layer only while no newer request is queued.
                        if (renderRequestQueue.isEmpty()) continue; //if the job is not cancelled, it means the source still the same.
                    }
                    // Reached only when a newer request is waiting. Later layers get no requestor.
                    // Because this thread is the only consumer of the queue, the queue stays
                    // non-empty, so the drawing phase below is skipped.
                    break;
                }
                stTime = SystemClock.uptimeMillis();

                // Draws layers in ascending order, so higher layers are painted over lower ones.
                // Each layer is drained until its requestor reports done.
                if (renderRequestQueue.isEmpty()) {
                    //to draw layer by layer
                    int L;
                    loop:
                    for (L = 0; L < nlayers; L++) {
                        float alpha = tileSource.getAlpha(L);
                        while (!requestors[L].isDone()) {
                            // poll does not block. A null result just goes round again,
                            // re-checking isDone and the queue.
                            TileRequestor.TileResult tileResult = requestors[L].tilesResultQueue.poll();
                            if (tileResult != null) {
                                // Each tile is drawn under its own acquire/release of the map
                                // canvas. finally releases the canvas even when drawTile throws,
                                // and the error is only logged.
                                Canvas c = lCanvas.acquireMapCanvas();
                                try {
                                    drawTile(c, tileResult.tile, tileResult.rect, alpha, L, tileResult.tid);
                                } catch (Throwable t) {
                                    Log.w("RenderLoopActive", "rendering tile " + tileResult.tid, t);
                                } finally {
                                    lCanvas.releaseMapCanvas();
                                }
                                // Counts the result as consumed, then sends a throttled update to
                                // the view.
                                requestors[L].markOneUsed();
                                signal(params, false);
                            }

                            // A newer request abandons the remaining tiles, and the check below
                            // abandons the remaining layers.
                            if (!renderRequestQueue.isEmpty()) break;
                        }
                        SystemClock.uptimeMillis();
                        if (!renderRequestQueue.isEmpty()) break loop;
                    }
                    // The forced final signal delivers the finished state even if the last
                    // throttled signal came less than 40 ms ago. It is also sent when drawing was
                    // abandoned.
                    signal(params, true);
                }
            } catch (InterruptedException e) {
                FirebaseCrashlytics.getInstance().log("Interruption In MapRendering render loop");
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("RenderLoopActive", "Interruption In MapRendering render loop", e);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Exception In MapRendering render loop");
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("RenderLoopActive", "Exception In MapRendering render loop", e);
            } catch (Error e) {
                FirebaseCrashlytics.getInstance().log("Error In MapRendering render loop");
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("RenderLoopActive", "Error In MapRendering render loop", e);
            }
        }
    }

    /**
     * Signal View to update. Unless forced, updates are limited to one per frame interval.
     *
     * @param force
     */
    @Override
    public synchronized void signal(RenderParams params, boolean force) {
        // Synchronized so the throttle check and the lastRenderTime update happen together for all
        // callers. For example, with the last send at 1000 ms, a call at 1040 is dropped because
        // 40 is not > 40, while a call at 1041 is sent.
        long thSignl = SystemClock.uptimeMillis();
        if (force || thSignl - lastRenderTime > FRAMEINTERVAL) {
            Handler viewHandler = mViewHandler.get();
            // After release there is no handler: nothing is sent, and lastRenderTime keeps its old
            // value.
            if (viewHandler == null) return;
            // Drops a stale pending message so the view handles only the newest params.
            if (viewHandler.hasMessages(WHATRENDERSIGNAL)) {
                viewHandler.removeMessages(WHATRENDERSIGNAL);
            }
            // Set on the shared params object before sending, so the view can tell the final
            // forced update from intermediate ones.
            params.forced = force;
            viewHandler.sendMessage(viewHandler.obtainMessage(WHATRENDERSIGNAL, params));
            lastRenderTime = thSignl;
        }
    }

    public void setPreview(MapServer server) {
        // The cache directory comes from preferences, defaulting to "maintilecache". The new
        // source applies to requests made after this call.
        SharedPreferences pref = mContext.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE);
        String dir = pref.getString("cmapstorage", "maintilecache");
        MapServerTileRetriever retriever = new MapServerTileRetriever(server, dir);
        tileSource = new TileSource(retriever, server);
        layerName = server.getShortName();
        mServer = server;
    }

    /**
     * Method to call when MobileAtlas layer is added
     *
     * @param server
     */
    public void setMobileAtlasLayer(MobileAtlasServer server) {
        MobileAtlasTileRetriever retriever = new MobileAtlasTileRetriever(server);
        tileSource = new TileSource(retriever, server);
        layerName = server.getShortName();
        mServer = server;
    }


    /**
     * Method to call when DBMobileAtlas layer is added
     *
     * @param server
     */
    public void setDBMobileAtlasLayer(DBAtlasServer server) {
        MapServerDBTileRetriever retriever = new MapServerDBTileRetriever(server, server.getDBPath());
        tileSource = new TileSource(retriever, server);
        layerName = server.getShortName();
        mServer = server;
    }

    public void setMapsForgeLayer(MapsForgeAtlasServer server) {
        MapsForgeTileRetriever retriever = new MapsForgeTileRetriever(server, mContext);
        tileSource = new TileSource(retriever, server);
        layerName = server.getShortName();
        mServer = server;
    }

    public MapServer getMServer() {
        return mServer;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setNoMap() {
    }

    /**
     * @return true when no tile source is set
     */
    public boolean hasNoMap() {
        // True when no layer has been set, or when setUrn could not build a source.
        return tileSource == null;
    }

    public boolean isOffline() {
        return offline.get();
    }

    public void setOffline(boolean offline) {
        this.offline.set(offline);
    }

    public BCNMapDatabase getBdb() {
        return bdb;
    }

    public void setBdb(BCNMapDatabase d) {
        // The database is captured per request in requestRendering and also passed to
        // NavStatRelay.
        this.bdb = d;
        NavStatRelay n= NavStatRelay.getInstance(mCtx);
        n.setBdb(d);
    }

    public WaypointSymbolFactory getSymFactory() {
        return symFactory;
    }

    public void setSymFactory(WaypointSymbolFactory symFactory) {
        this.symFactory = symFactory;
    }

    public void release() {

        // The empty request has no source, so it wakes the render loop and is skipped there. With
        // the handler cleared, later signals are dropped.
        renderRequestQueue.add(new RenderParams());
        mViewHandler.set(null);
    }

    @Override
    public Bitmap getBaseMapBitmap() {
        return lCanvas.getBaseMapBitmap();
    }

    @Override
    public void releaseForegroundBitmap() {
        lCanvas.releaseForegroundBitmap();
    }

    @Override
    public Bitmap getForegroundBitmap() {
        return lCanvas.getForegroundBitmap();
    }

    @Override
    public void releaseBasemapBitmap() {
        lCanvas.releaseBasemapBitmap();
    }

    @Override
    public int getW() {
        return lCanvas.getW();
    }

    @Override
    public int getH() {
        return lCanvas.getH();
    }

    public void setUrn(String urn, boolean overridenetwork) {
        // If createFromUrn returns null or a source with no servers, mServer and layerName keep
        // their old values. The network override is stored as the offline flag.
        this.tileSource = TileSource.createFromUrn(urn, mCtx);
        offline.set(overridenetwork);
        if (tileSource != null) {
            if (!tileSource.servers.isEmpty()) {
                this.mServer = tileSource.servers.get(0);
                this.layerName = urn;
            }
        }

    }

    @Override
    public Position getRenderedAt() {
        return lCanvas.getRenderedAt();
    }

    @Override
    public int getRenderedLevel() {
        return lCanvas.getRenderedLevel();
    }

    public int getminlevel() {
        // 7 is returned when no tile source is set.
        if (tileSource == null)
            return 7;
        return tileSource.getMinLevel();
    }
}
