/*
 * Renders map frames through three threads. requestRendering posts a RenderParams to a handler on
 * a Looper thread. That handler drops superseded requests, cancels the previous one and queues the
 * newest for a tile thread. The tile thread resolves the tile set, fetches missing tiles through
 * the current TileCache, and posts progress back. The handler throttles that progress and forwards
 * the current params to the view handler, and draw paints tiles, track paths and waypoint symbols
 * from such params. Layer setters swap the cache atomically, and onDestroy raises the shutdown
 * flag, wakes the tile thread and quits the looper.
 */
package com.garnevik.backcountrynavigator.map.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.garnevik.backcountrynavigator.R;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.map.MobileAtlasServer;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.GMTileResolver;
import com.garnevik.backcountrynavigator.tile.MapServerRepoTileRetriever;
import com.garnevik.backcountrynavigator.tile.MapServerTileRetriever;
import com.garnevik.backcountrynavigator.tile.MobileAtlasTileRetriever;
import com.garnevik.backcountrynavigator.tile.RenderableTile;
import com.garnevik.backcountrynavigator.tile.TileCache;
import com.garnevik.backcountrynavigator.tile.TileID;
import com.garnevik.backcountrynavigator.tile.TileResolver;
import com.garnevik.backcountrynavigator.tile.TileSet;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handle all map-specific rendering tasks.
 * 
 */
public class MapPipelineRenderer {
	//
	// Class data
	//

	private Handler mViewHandler;
	/**
	 * renderThread runs the Looper for RenderHandler, and tileThread is started from inside
	 * renderLoop once that handler exists.
	 */
	Thread renderThread, tileThread;
	MapServer mServer;
	TileResolver tileResolver = new GMTileResolver();
	Context mCtx;
	private float densityScale;
	final int THREADPOOLSIZE = 1;

	//
	// Command Queue Records
	//
	public int mDefaultStep = 1;
	// Current tile source and its level cache
	AtomicReference<TileCache> cache = new AtomicReference<TileCache>();
	/**
	 * Tokens start at 1 and increase with every call, even when nothing is rendered, so 0 never
	 * identifies a request.
	 */
	private int nextToken = 1; // Never use zero as our non-token
	final int WHATRENDERREQUEST = 0; // Request a new render associated with a
										// token
	final int WHATPROGRESSREQUEST = 1; // Progress update on current render
	/**
	 * Progress is forwarded to the view at most once per 200 ms, except for the final "complete"
	 * update.
	 */
	final long FRAMEINTERVAL = 200; // Minimum interval between progress refreshes
	/**
	 * Handoff from RenderHandler to the tile thread. The tile thread treats a non-empty queue as a
	 * sign that its current work is stale.
	 */
	LinkedBlockingQueue<RenderParams> renderRequestQueue = new LinkedBlockingQueue<RenderParams>();
	Paint mGridPaint;
	String layerName = "";
	boolean offline = false;
	BCNMapDatabase bdb = null;
	WaypointSymbolFactory symFactory = null;

	AtomicBoolean shutdown = new AtomicBoolean(false);

	private Paint paint;
	private Paint paintT;
	private Paint paintI;
	Paint paintLabels;
	private Paint paintRulerShadow;
	
	//
	// The thread that will execute requests for
	// Tile Resources
	//
	ExecutorService executor;
	/**
	 * Assigned on the render thread and read by callers of requestRendering. The latch guarantees
	 * it is set before any caller uses it.
	 */
	private volatile Handler renderLoophandler;
	private final CountDownLatch handlerReady = new CountDownLatch(1);

	public MapPipelineRenderer(Handler handler, Context ctx) {
		mViewHandler = handler;
		renderThread = new Thread(new Runnable() {
			public void run() {
				renderLoop();
			}
		}, "MapRendererLoopThread");
		renderThread.setDaemon(true);
		// Label size and shadow stroke scale with screen density, so a density of 2 gives 28 px
		// text and an 8 px stroke.
		densityScale = ctx.getResources().getDisplayMetrics().density;
		mGridPaint = new Paint();
		mGridPaint.setARGB(255, 33, 33, 33);
		renderThread.start();
		mCtx = ctx.getApplicationContext();

		paint = new Paint();

		paint.setColor(Color.WHITE); // General canvas background
		paint.setFilterBitmap(true);

		paintT = new Paint();

		paintT.setColor(Color.MAGENTA); // Trackpoint Color
		paintT.setStrokeWidth(5);
		paintT.setAntiAlias(true);
		paintT.setAlpha(0x80);
		paintI = new Paint();

		paintLabels = new Paint();
		paintLabels.setColor(Color.BLACK);
		paintLabels.setTextAlign(Align.CENTER);
		paintLabels.setAntiAlias(true);
		paintLabels.setTextSize(14 * densityScale);

		// Waypoint name background
		paintRulerShadow = new Paint();
		paintRulerShadow.setARGB(0x60, 0xFF, 0xFF, 0xFF);
		paintRulerShadow.setAntiAlias(true);
		paintRulerShadow.setStrokeWidth(4 * densityScale);

		executor = Executors.newFixedThreadPool(THREADPOOLSIZE);
	}

	/**
	 * Returns a token even when no cache is set, but then posts nothing. The source level is
	 * clamped to the server's maximum zoom: for example, level 18 with a maximum of 16 gives
	 * srclevel 16, which findTileSet later receives as the source level.
	 */
	public int requestRendering(Position pos, int width, int height, int level)
	{
		int token = (nextToken++);
		if (cache.get() != null) {
			RenderParams parm = new RenderParams();
			parm.center = pos;
			parm.width = width;
			parm.height = height;
			parm.level = level;
			parm.token = token;
			parm.cache = cache.get();
			parm.step = mDefaultStep;
			parm.bdb = bdb;
			parm.paths = null;
			parm.symbols = null;
			parm.names = null;
			if (mServer != null){
				if (level > mServer.getMaxZoom())
					parm.srclevel = mServer.getMaxZoom();
				else	
					parm.srclevel = level;
			}
			else
				parm.srclevel = level;
			
			// Blocks until renderLoop has created the handler. If interrupted, it restores the
			// interrupt flag and returns without posting the request.
			try {
				handlerReady.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return token;
			}
			Message renderMessage = renderLoophandler.obtainMessage(WHATRENDERREQUEST, parm);
			renderLoophandler.sendMessage(renderMessage);

		}
		return token;
	}

	public void draw(Canvas canvas, RenderParams parm) {
		if (shutdown.get())
			return;
		// The background is filled before the cancellation check, so a stale frame shows only the
		// plain background.
		canvas.drawPaint(paint);
		if (parm.isCancelled.get())
			return; // Something's been cancelled and this frame is old news

		TileCache cache = parm.cache;

		TileSet tset = parm.tset.get();
		if (tset == null)
			return; // We haven't figured it out yet!
		// Each tile in the resolved set is drawn into its destination rectangle. An alert, grid,
		// cross or placeholder icon marks, in turn, an undecodable, unavailable, unretrievable or
		// not yet cached tile.
		for (Map.Entry<TileID, Rect> entry : tset.entrySet()) {
			RenderableTile tile = cache.getTile(entry.getKey());
			if (tile != null){
				if (tile.getStatus() == RenderableTile.READY) { // tile available
					Bitmap bitmap = tile.getBitmap();
					if (bitmap != null)
						canvas.drawBitmap(bitmap, null, entry.getValue(), paint);
					else {
						
						Log.e("MapRenderer.draw","Tile failed to decode: "+entry.getKey().toString());
						Drawable d = android.content.res.Resources.getSystem().getDrawable(android.R.drawable.ic_dialog_alert);
						d.setBounds(entry.getValue());
						d.draw(canvas);
						cache.purgeTile(entry.getKey());  // Drop it and it will be reacquired
					}
				} else if (tile.getStatus() == -1) { // tile unavailable
					Drawable d = mCtx.getResources().getDrawable(R.drawable.grid);
					d.setAlpha(100);
					d.setBounds(entry.getValue());
					d.draw(canvas);
				} else if (tile.getStatus() == RenderableTile.UNABLETORETRIEVE) { // tile could not be read
					Drawable d = android.content.res.Resources.getSystem().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
					d.setBounds(entry.getValue());
					d.draw(canvas);
				}	
			} else {
				Drawable d = android.content.res.Resources.getSystem().getDrawable(android.R.drawable.ic_menu_set_as);
				d.setBounds(entry.getValue());
				d.draw(canvas);
			}
		}
		if (parm.paths != null){
			for (TrackSegment path : parm.paths) {
				// setColor replaces the alpha, so the half-transparent alpha must be applied again
				// afterwards for each path.
				paintT.setColor(path.color);
				paintT.setAlpha(0x80);
				canvas.drawPath(path.path, paintT);
			}	
		}
		
		if (parm.points != null) {
			double scalefactor;
			int scalepreference = BCNSettings.IconScaling.get();
			// A preference of -2 halves icon size, and -1 or 0 divides it by the square root of 2.
			// Any other value is a zoom level threshold: with preference 14 and level 10 the
			// factor is 2^(4/2) = 4, a quarter size. Once the level is 5 or more below the
			// threshold, the factor reaches at least 5.66 and plain points are drawn instead.
			switch(scalepreference){
			case -2:
				scalefactor = 2;
				break;
			case -1:
			case 0:
				scalefactor = Math.sqrt(2);
				break;
			default:
				// The preference is the zoom level below which icons shrink
				if (parm.level >= scalepreference){
					scalefactor = 1;
				} else
					scalefactor = Math.pow(2, (scalepreference-parm.level)/2.);
				break;
			}
				
			boolean showPics = (parm.symbols != null);
			if (!showPics || (scalefactor >= 5)) {
				canvas.drawPoints(parm.points, paintT);
			} else {
				// points holds flat x,y pairs, and symbol i is centred on points[2i],
				// points[2i+1].
				for (int i = 0; i < parm.symbols.length; i++) {
					Drawable symbol = mCtx.getResources().getDrawable(CommonFunction.getResourceDrawableId(mCtx, parm.symbols[i]));
					int W = symbol.getIntrinsicWidth();
					int H = symbol.getIntrinsicHeight();
					W = (int) (W / scalefactor);
					H = (int) (H / scalefactor);
					int L= (int)parm.points[2*i] - W/2;
					int T = (int)parm.points[2*i+1] - H/2;
					symbol.setBounds(L,T,L+W,T+H);
					symbol.setAlpha(0xff);
					symbol.draw(canvas);
					if (parm.names != null) {
						String name = parm.names[i];
						if (name != null) {
							int LX = (int) parm.points[2 * i];
							// T is the centre minus H/2, so this baseline lies one full icon
							// height below the centre. With H = 32 the label sits 16 px under the
							// icon's bottom edge.
							int LY = T + H *3/2;
							float width = paintLabels.measureText(name);
							float height = paintLabels.getFontSpacing();
							// The label background pads the text 3 px on each side and spans from
							// the font spacing above the baseline to 5 px below it.
							RectF rect = new RectF(
									LX - width / 2f - 3, LY -height +2,
								    LX + width / 2f + 3 , LY +5 );
							
							canvas.drawRoundRect(rect, 5*densityScale, 5*densityScale, paintRulerShadow); 
							
							canvas.drawText(name, LX, LY, paintLabels);
						}
					}
				}
			}
		}
	}

	// Our little message queue handlers

	// This loop is for incrementing render operations and
	// dealing with progress update imposition
	class RenderHandler extends Handler {
		Queue<Future<Boolean>> taskQueue = new LinkedList<Future<Boolean>>();
		/**
		 * The latest accepted request. It is cancelled when a newer one replaces it, and it is
		 * what every progress update forwards to the view.
		 */
		private RenderParams parm;
		long lastRenderTime = 0;

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHATRENDERREQUEST) {
				// Pending progress updates belong to the old request and are dropped. If another
				// render request is already queued, this one is skipped, so a burst of requests
				// collapses to its last member.
				removeMessages(WHATPROGRESSREQUEST);
				if (!hasMessages(WHATRENDERREQUEST)) {
					if (parm != null)
						parm.isCancelled.set(true);
					parm = (RenderParams) msg.obj;
					try {
						renderRequestQueue.put(parm);
					} catch (InterruptedException e) {

						Log.e("RenderLoop", "requestqueue", e);
					}
				}
			} else if (msg.what == WHATPROGRESSREQUEST) {
				// Progress is ignored while a newer render is pending. arg1 is tiles completed and
				// arg2 is the total, and a complete update bypasses the frame interval.
				if (hasMessages(WHATRENDERREQUEST))
					return;
				boolean complete = msg.arg1 >= msg.arg2;
				long uptime = SystemClock.uptimeMillis();
				if (complete || uptime - lastRenderTime > FRAMEINTERVAL) {
					Message viewMessage = mViewHandler.obtainMessage();
					viewMessage.obj = parm;
					mViewHandler.sendMessage(viewMessage);
					lastRenderTime = uptime;
				}
			}
		}
	}

	// This loop is for loading the tiles that need to be fetched
	class TileCollection extends Thread {

		@Override
		public void run() {
			loopTiles();
		}
		
		void loopTiles() {
			while (true) {
				RenderParams param = null;
				try {
					// onDestroy's empty RenderParams wakes this take(), and the shutdown check
					// returns before its fields are read.
					param = renderRequestQueue.take();
					if (shutdown.get())
						return;
					// The queue is re-checked after each costly step, so a newer request abandons
					// the current one early.
					if (renderRequestQueue.isEmpty()) {
						TileResolver resolver = param.cache.getTileResolver();
						int srclevel=param.srclevel;
						// Stores the tile set that draw reads, so frames drawn before this point
						// return without tiles.
						param.tset.set(resolver.findTileSet(param.center.lon, param.center.lat, param.level, param.width, param.height, srclevel));
						if (renderRequestQueue.isEmpty()) {
							TileCache cache = param.cache;
							List<TileID> unfetchedTile = new ArrayList<TileID>();
							int alreadyHave=0;
							for (TileID id:param.tset.get().getPrioritizedList()){
								if (cache.hasTile(id))
									alreadyHave++;
								else
									unfetchedTile.add(id);
							}
							if (renderRequestQueue.isEmpty()) {	
								int togo=unfetchedTile.size();
								int completed = alreadyHave;
								if (shutdown.get())
									return;
								Message msg = renderLoophandler.obtainMessage(WHATPROGRESSREQUEST,alreadyHave,alreadyHave+togo);
								renderLoophandler.sendMessage(msg);
								int progress = alreadyHave;
								// A failed fetch still lowers togo but not progress, so the
								// reported total shrinks. With 2 cached tiles and 3 missing: 2/5,
								// then a success gives 3/5, a failure sends nothing, and a final
								// success gives 4/4.
								for (TileID tid:unfetchedTile) {
									
									if (!renderRequestQueue.isEmpty())
										break;
									togo--;
									//Fetch the tile now
									if (cache.requestTile(tid)==TileCache.SUCCESSFUL_REQUEST){
										progress++;
										if (progress>completed){
											completed=progress;
											if (shutdown.get())
												return;
											if (renderRequestQueue.isEmpty()){
												msg = renderLoophandler.obtainMessage(WHATPROGRESSREQUEST, completed, completed + togo);
												renderLoophandler.sendMessage(msg);
											}	 
										}
									}
								}
								// completed always equals progress here, so a final
								// completed/completed update is sent. This lets the handler
								// forward the frame regardless of the interval.
								if (completed >= progress) // Final progress update
								{
									if (shutdown.get())
										return;
									msg = renderLoophandler.obtainMessage(WHATPROGRESSREQUEST, completed, completed);
									renderLoophandler.sendMessage(msg);

								}
							}
						}
					}

				} catch (InterruptedException e) {
				
					Log.e("TileLoop", "Interruption In Tile capture loop", e);
				} catch (Throwable e) {
					Log.e("TileLoop", "Exception In Tile capture loop", e);
				}

			}
		}
	}

	void renderLoop() {
		try {
			// The Looper must be prepared before the handler is constructed on this thread. The
			// tile thread starts only after the handler exists because it posts progress to it.
			Looper.prepare();
			renderLoophandler = new RenderHandler();
			handlerReady.countDown();
			// Our tile dispatch thread
			tileThread = new TileCollection();
			tileThread.start();
			
			// Blocks until onDestroy quits the looper.
			Looper.loop();
			Log.i("MapRenderer", "RenderLoop exiting gracefully");
		} catch (Throwable t) {
			Log.e("renderLoop", "RenderLoop halted due to an error", t);
		}
	}

	public void setPreview(MapServer server) {
		MapServerTileRetriever retriever = new MapServerTileRetriever(server);
		// Each layer switch builds a fresh cache. Requests already queued keep their own cache
		// reference in their params.
		TileCache pcache = new TileCache(retriever);
		pcache.setTileResolver(server.getTileResolver());
		cache.set(pcache);
		mDefaultStep = 1;
		offline = false;
		layerName = server.getDisplayName();
		mServer = server;
	}

	public void setOfflineLayer(MapServer server) {
		MapServerRepoTileRetriever retriever = new MapServerRepoTileRetriever(server);
		TileCache pcache = new TileCache(retriever);

		pcache.setTileResolver(server.getTileResolver());
		cache.set(pcache);
		mDefaultStep = 5;
		offline = true;
		layerName = server.getDisplayName();
		mServer = server;
	}

	public void setNoMap() {
	}

	public void setMobileAtlasLayer(MobileAtlasServer server) {
		MobileAtlasTileRetriever retriever = new MobileAtlasTileRetriever(server);
		TileCache pcache = new TileCache(retriever);
		// The tile resolver comes from the retriever here rather than from the server.
		pcache.setTileResolver(retriever.getTileResolver());
		cache.set(pcache);
		mDefaultStep = 5;
		offline = true;
		layerName = server.getDisplayName();
		mServer = server;
	}

	public MapServer getMServer() {
		return mServer;
	}

	public String getLayerName() {
		return layerName;
	}

	public boolean isOffline() {
		return offline;
	}

	public BCNMapDatabase getBdb() {
		return bdb;
	}

	public void setBdb(BCNMapDatabase bdb) {
		this.bdb = bdb;
	}

	public WaypointSymbolFactory getSymFactory() {
		return symFactory;
	}

	public void setSymFactory(WaypointSymbolFactory symFactory) {
		this.symFactory = symFactory;
	}

	public void onDestroy() {
		// The flag is set before the dummy params are queued, so the woken tile thread returns
		// instead of processing them. Quitting the looper then ends renderLoop.
		shutdown.set(true);
		renderRequestQueue.add(new RenderParams());
		Handler loopHandler = renderLoophandler;
		if (loopHandler != null)
			loopHandler.getLooper().quit();
		renderThread = null;

		mCtx = null;
		cache.set(null);
		mGridPaint = null;
		mViewHandler = null;
		symFactory = null;
		paint = null;
		paintT = null;
		mServer = null;
	}
}
