/*
 * Draws the map overlays (tracks, area boundaries, waypoints, places and APRS stations) from
 * SQLite databases onto one overlay canvas shared through an ILockingCanvas. run() gets the screen
 * bounding box from the tile resolver and clears the overlay. It then renders each open trail map
 * and then the main map database, drawing paths before points and signalling the listener after
 * each stage. Every drawing step acquires the overlay canvas and releases it in a finally block.
 * The task polls param.isCancelled between steps and stops early when it is set, and the paints
 * built in the constructor are reused and recoloured for each item.
 */
package com.garnevik.backcountrynavigator.map.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garnevik.aprsandgotenna.APRSData;
import com.garnevik.aprsandgotenna.APRSDataHandler;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tile.TileResolver;
import com.garnevik.backcountrynavigator.trailmaps.TrailMapFactory;
import com.garnevik.backcountrynavigator.utils.LRUBitmapCaching;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolFactory;
import com.garnevik.specimen.places.Database;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DatabaseRenderTask implements Runnable {

	/**
	 * Scale for the fixed-point coordinates in the PSG and places tables, 2^22 = 4194304. For
	 * example, 10.5 degrees becomes 44040192, and Integer.MAX_VALUE divided by this scale is about
	 * 512 degrees, so any longitude fits in an int.
	 */
	private static final double FIXED_POINT_SCALE = 1 << 22; //For int representation of coordinates
	/**
	 * Stroke paint for plain tracks and for the dot fallback in plotPoints, plotPlaces; its colour
	 * is rewritten for every segment it draws.
	 */
	Paint paintT; //Default track paint
	private Paint paintTrail; //Trail paint

	private Paint paintLabels; //for the labels
    private Paint paintRulerShadow; //for the label shadow background
	private Paint paintPathText; // For Text along paths
	/**
	 * The inner, outer and reverse paints carry arrow-tick dash effects used for boundary paths
	 * with style 1, 2 and 3.
	 */
	private Paint paintInner, paintOuter, paintReverse, paintI;
	/**
	 * Stamps the makePathAtv outline every 20 px along a path, rotated to follow it, over corners
	 * rounded with radius 10.
	 */
	PathEffect atvpathEffect;
    private float densityScale;

	/**
	 * Shared render state: cancel flag, zoom level, view size, centre, databases and the scratch
	 * arrays symbols, names and paths that the plot methods overwrite.
	 */
	RenderParams param;
	WaypointSymbolFactory symFactory;
	private LRUBitmapCaching lruBitmapCaching;
	RenderSignaler sig;
	Context mCtx;

	final float TEXTMULTIPLE = 4;
	/**
	 * Parameters bind in order: level, level, min lon, max lon, min lat, max lat, all as
	 * fixed-point ints. A segment matches when MinLevel < level <= MaxLevel and its bounding box
	 * overlaps the view box on both axes.
	 */
	static final String pgsql = "SELECT BUFFER,Color,Name,cmt,PathType FROM PSG,PATHS WHERE "
			+ "MinLevel <  ? AND MaxLevel >= ? AND "
			+ "MaxLon > ? AND MinLon < ? AND MaxLat > ? AND MinLat < ? "
			+ "AND PSG.PATHID = PATHS.PATHID AND Paths.active = 1";
	//Maximum number of places that are drawn with labels
	final static int SHOWLABELS = 60;

	/**
	 * Scratch buffer for the plotAllTracks query; it is cleared with setLength(0) before each use.
	 */
	StringBuilder builder = new StringBuilder();
	NumberFormat doubleformat = NumberFormat.getInstance(Locale.ENGLISH);

	/**
	 * Create the task for rendering all the overlays for a map view
	 * 
	 * @param sig The signaler for this task
	 * @param param Parameters for this render task
	 * @param symFactory The Waypoint symbol factory
	 * @param mCtx The context
     *  @param lCanvas The Canvas available for acquiring
	 */
	public DatabaseRenderTask(RenderSignaler sig, RenderParams param,
			WaypointSymbolFactory symFactory, Context mCtx, ILockingCanvas lCanvas) {
		super();

        // The overlay canvas must be stored before run() starts, because every plot method
        // acquires it.
        this.lCanvas = lCanvas;
		this.sig = sig;
		this.param = param;
		this.symFactory = symFactory;
		this.mCtx = mCtx;
        // Pixels per density-independent pixel; every density-scaled size below multiplies by it.
        densityScale=mCtx.getResources().getDisplayMetrics().density;
		//Set up default paint for the track
		paintT = new Paint();
		paintT.setColor(0xffff00ff);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
		// Track width is 3, 6 or 9 dp from the track_width preference, so "1" on a density-2
		// screen gives a 12 px stroke.
		paintT.setStrokeWidth(densityScale*getTrackStroke(preferences));
		paintT.setAntiAlias(true);
		paintT.setStyle(Paint.Style.STROKE);
		paintT.setAlpha(128);


		paintI = new Paint();
		paintLabels = new Paint();
		paintLabels.setColor(Color.BLACK);
		paintLabels.setTextAlign(Paint.Align.CENTER);
		paintLabels.setAntiAlias(true);
		paintLabels.setTextSize(16*densityScale);
        // A white blur around the black text keeps labels readable over any map colour.
        paintLabels.setShadowLayer(6*densityScale, 0, 0, Color.WHITE);

        //Set up for ruler shadow
        paintRulerShadow = new Paint();
        paintRulerShadow.setARGB(255,150,150,150);
        paintRulerShadow.setAntiAlias(true);
        paintRulerShadow.setStrokeWidth(4*densityScale);

        //Set up for text along Paths
        paintPathText = new Paint();
        paintPathText.setStyle(Paint.Style.FILL);
        paintPathText.setTypeface(Typeface.SERIF);
        paintPathText.setColor(Color.BLACK);
        paintPathText.setTextAlign(Paint.Align.LEFT);
        paintPathText.setAntiAlias(true);
        paintPathText.setTextSize(16*densityScale);
        paintPathText.setShadowLayer(6*densityScale, 0, 0, Color.WHITE);
        // Rounds corners of label paths with radius 30 so text on a jagged boundary bends smoothly
        // instead of kinking.
        paintPathText.setPathEffect(new CornerPathEffect(30));
        
		paintInner = new Paint (Paint.ANTI_ALIAS_FLAG);
		// These boundary strokes are 12 raw pixels, not scaled by density like the track paint.
		paintInner.setStrokeWidth(12);
		paintInner.setStyle(Paint.Style.STROKE);
		paintInner.setAlpha(128);
		paintOuter = new Paint (Paint.ANTI_ALIAS_FLAG);
		paintOuter.setStrokeWidth(12);
		paintOuter.setStyle(Paint.Style.STROKE);
		paintOuter.setAlpha(128);
		paintReverse = new Paint (Paint.ANTI_ALIAS_FLAG);
		paintReverse.setStrokeWidth(12);
		paintReverse.setStyle(Paint.Style.STROKE);
		paintReverse.setAlpha(128);
		// Each effect stamps its shape every 12 px, starting 6 px in, bending it along the path
		// (MORPH). Reverse uses the downward shape so its ticks sit on the opposite side of the
		// line.
		PathEffect effectInner = new PathDashPathEffect(makePathUp(),12,6,PathDashPathEffect.Style.MORPH);
		PathEffect effectOuter = new PathDashPathEffect(makePathUp(),12,6,PathDashPathEffect.Style.MORPH);
		PathEffect effectReverse = new PathDashPathEffect(makePathDown(),12,6,PathDashPathEffect.Style.MORPH);
		paintInner.setPathEffect(effectInner);
		paintOuter.setPathEffect(effectOuter);
		paintReverse.setPathEffect(effectReverse);
		atvpathEffect = new ComposePathEffect (new PathDashPathEffect(makePathAtv(),20,6,PathDashPathEffect.Style.ROTATE),new CornerPathEffect(10));
		// A single cache instance is shared by the whole app; making it resizeable lets it serve
		// symbols at the several scales that actualSize produces.
		lruBitmapCaching = LRUBitmapCaching.getINSTANCE(mCtx);
		lruBitmapCaching.setIsResizeable(true);
	}

	/**
	 * Every acquireOverlaycanvas call in this class is paired with releaseOverlayCanvas, mostly
	 * through finally, so other users of the canvas are not blocked.
	 */
	private ILockingCanvas lCanvas;

	@Override
	public void run() {
		// The bounding box is in degrees and is the visible area for the current centre, zoom and
		// view size; every query below filters on it.
		final TileResolver resolver = param.source.getTileResolver();
		CoordinateBoundingBox bb = resolver
				.screenBoundingBox(param.center, param.level, param.width,
                        param.height);
		Canvas canvas = lCanvas.acquireOverlaycanvas();
		try {
			// SRC mode writes the transparent colour over every pixel, alpha included, so the
			// previous overlay is erased. A transparent colour in the default blending mode would
			// leave the pixels unchanged.
			canvas.drawColor(Color.argb(0, 255, 255, 255), PorterDuff.Mode.SRC);
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log("clearing overlay layer");
			FirebaseCrashlytics.getInstance().recordException(ex);
			Log.e("DatabaseRenderTask", "clearing overlay layer", ex);
		}
		// Release happens after the catch, so the canvas is freed even when clearing failed.
		lCanvas.releaseOverlayCanvas();

		// Render tracks for all open trailmaps
        try {
            // Trail maps use the fixed-point PSG, PATHS tables, so only plotAllIntTracks is used
            // for their paths.
            for (SQLiteDatabase s: TrailMapFactory.getInstance().getOpenTrailMaps()) {
                if (param.isCancelled.get()) {
                    return;
                }
                // param.paths holds the returned segments only until the next line resets it.
                param.paths = plotAllIntTracks(bb, param.width, param.height,
                        param.level, s, resolver);
                param.paths = null;
                if (param.isCancelled.get()) {
                    return;
                }
                // false marks an intermediate redraw; only the final stage at the end of the main
                // database pass sends true.
                sig.signal(param, false);
                if (param.isCancelled.get()) {
                    return;
                }
                //Wpts
                plotPoints(bb, param, symFactory, resolver, s);
                plotPlaces(bb, param, symFactory, resolver, s);
            }
        }catch (Throwable err) {
            FirebaseCrashlytics.getInstance().log("render trailmaps");
            FirebaseCrashlytics.getInstance().recordException(err);
            Log.e("DatabaseRenderTask", "renderslist", err);
        }
		// Now render the map objects
        try {
            if (param.bdb != null) {
                if (param.isCancelled.get()) {
                    return;
                }
                if (param.isCancelled.get()) {
                    return;
                }
                // First render the ways
                param.paths = plotAllTracks(bb,param.width,param.height,param.level,param.bdb,resolver);
                param.paths = null;
                if (param.isCancelled.get()) {
                    return;
                }
                sig.signal(param, false);
                param.paths = plotAllIntTracks(bb,param.width,param.height,param.level,param.bdb.getDb(),resolver);
                param.paths = null;
                if (param.isCancelled.get()) {
                    return;
                }
                sig.signal(param, false);
                if (param.isCancelled.get()) {
                    return;
                }
                plotPoints(bb, param, symFactory, resolver, param.bdb.getDb());
                plotPlaces(bb, param, symFactory, resolver, param.bdb.getDb());
                // APRSDROID
                if (BCNSettings.isAPRSEnable.get()) {
                    // Station positions come from the APRS data handler, not from the map
                    // database.
                    plotAPRSDroid(bb, param, resolver);
                }
                // This final signal is sent only when bdb is present and no cancellation was seen.
                // When bdb is null, run() ends without signalling from here.
                sig.signal(param, true);
            }
        }catch (Throwable err){
            FirebaseCrashlytics.getInstance().log("rendertrip");
            FirebaseCrashlytics.getInstance().recordException(err);
            Log.e("DatabaseRenderTask", "rendertrip", err);
        }
		if(param.isCancelled.get())
		{
		
		}
	}


	public void plotPoints(CoordinateBoundingBox bb, RenderParams param, WaypointSymbolFactory symFactory, TileResolver resolver, SQLiteDatabase db) {
        // doSymbols and doNames are decided by the row count below, before any row is read.
        boolean doSymbols= false;
		boolean doNames=false;
		// The bounds are strict, so a waypoint lying exactly on the view edge is not returned.
		String text="SELECT Longitude, Latitude, Name, SymbolName FROM WayPoints"
                + " WHERE Latitude > " + bb.minlat
                + " AND Latitude < " + bb.maxlat
                + " AND Longitude > " + bb.minlon
                + " AND Longitude < " + bb.maxlon;
        Cursor cur = db.rawQuery(text        , null);
        int lonIndex = cur.getColumnIndex("Longitude");
        int latIndex = cur.getColumnIndex("Latitude");
        int symIndex=cur.getColumnIndex("SymbolName");
        int nameIndex=cur.getColumnIndex("Name");
        int curSize=cur.getCount();
        // With more than 2000 hits nothing is drawn at all, not even the dot fallback.
        if (curSize >2000){
            //Too many points, not going to do anything with it anyway
            cur.close();
            return;
        }
        // Between 501 and 2000 waypoints, symbols are dropped and the points fall through to the
        // plain-dot drawing at the end.
        if (curSize > 500){
            doSymbols=false;
        }
		else
            doSymbols=true;
		// Labels need the setting above zero and the count within it. With a setting of 50, 40
		// waypoints get labels and 60 get none.
		if ((BCNSettings.ShowWaypointLabels.get() > 0) && (curSize <= BCNSettings.ShowWaypointLabels.get()))
        {
            doNames=true;
        }
        else
            //Skip Labels
            doNames=false;

        // Lon and lat are stored interleaved, two floats per waypoint, which is the layout
        // transformToScreen expects.
        float[] items = new float[curSize*2];
        int cnt=0;
        if (!doSymbols){
            param.symbols=null;
        }else
		    param.symbols = new String[curSize];
        if (!doNames){
            param.names=null;
        }else
            param.names=new String[curSize];

		while (cur.moveToNext()) {
			// loc = 2*cnt addresses the lon slot of the current waypoint; lat follows at loc+1.
			int loc=cnt+cnt;
			double lon = cur.getDouble(lonIndex);
			double lat = cur.getDouble(latIndex);
			items[loc]= (float)lon;
			items[loc+1] = (float)lat;
            if (doSymbols) {
				String symName = cur.getString(symIndex);
	            String fileName=null;
	            // A name found by the symbol factory wins. Otherwise names containing geocache, in
	            // any case, get the geocache icon, and everything else gets the red triangle.
	            if (symFactory != null && symName != null) {
	                fileName=symFactory.getSymbol(symName);
	                if (fileName!=null) {
						param.symbols[cnt] = fileName;
	                }
	            }
	            // If we didn't find a symbol, use the default
	            if (fileName == null) {
					if (symName != null && symName.toLowerCase().contains("geocache"))
						param.symbols[cnt] = "s_geocache.svg";
						else	
	                param.symbols[cnt] = "s_triangle_red.svg";
				}
			}
            // Read the name, if we want labels on points
            if (doNames){
                String name = cur.getString(nameIndex);
                param.names[cnt]=name;
            }
			cnt++;
			// On cancel, the cursor is closed and nothing is drawn, although param.symbols and
			// param.names stay partly filled.
			if (param.isCancelled.get()) {
				cur.close();
				return;
			}
		}
		cur.close();
		// Convert all the points to pixel coordinates
		float[] points = resolver.transformToScreen(items, param.level, param.width,
                param.height, bb);
		// Work out the icon scale factor from the icon scaling setting
		int scale = BCNSettings.IconScaling.get();
		double actualSize;
		// actualSize divides the icon size, so values below 1 enlarge icons. Zero and negative
		// settings are fixed factors; a positive setting is a zoom level below which icons shrink
		// by sqrt(2) per level.
		switch (scale) {
		case -4:
			actualSize = 0.5;
			break;
		case -3:
			actualSize = 0.75;
			break;
		case -2:
			actualSize = 2;
			break;
		case -1:
			actualSize = Math.sqrt(2);
			break;
		case 0:
			actualSize = 1;
			break;
		default:
			// Example: setting 15 at level 11 gives diff 4 and actualSize 4, a quarter-size icon.
			// At level 10, actualSize is about 5.66, which is 5 or more, so icons are skipped and
			// plain dots are drawn.
			if (param.level >= scale)
				actualSize = 1;
			else {
				double diff = (scale - param.level);
				actualSize = Math.pow(2, diff / 2.0);
			}
		}
		if ((param.symbols != null) && !(actualSize >= 5)) {
			Canvas canvas= lCanvas.acquireOverlaycanvas();
			try {
				Resources r = mCtx.getResources();
				float size = r.getDimension(R.dimen.bcn_svg_scale_size);
				// A dimension of 48 px with actualSize 2 gives 24 px squares; the int cast
				// truncates.
				int dimensionScaled = (int) ((size) / (actualSize));
				// Reuse the paint for all images
				Paint tempPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				tempPaint.setAntiAlias(true);
				tempPaint.setFilterBitmap(true);
				tempPaint.setDither(true);
				for (int i=0; i < param.symbols.length; i++) {
					// A null bitmap skips the icon but still lets the label below be drawn at the
					// computed spot.
					Bitmap b = lruBitmapCaching.getSmallBitmapSymbol(param.symbols[i], actualSize);
                    int posLocation = i + i;
                    // The square is centred on the screen point, with half the size taken off each
                    // side.
                    int left = (int) points[posLocation] - dimensionScaled / 2;
                    int right = left + dimensionScaled;
                    int top = (int) points[posLocation + 1] - dimensionScaled / 2;
                    int bottom = top + dimensionScaled;
					if (b != null) {
						canvas.drawBitmap(b, null, new RectF(left, top,
								right, bottom), tempPaint);
					}
                    //Check if we have a name to print
                    if (doNames && (param.names!=null)){
                        String name= param.names[i];
                        if (name!=null){
                            //Some adjusting of label
                            int nameLoc=(left + dimensionScaled/2);
                            // The label baseline sits half an icon height below the icon. For top
                            // 100 and bottom 124, nameTop is 136.
                            int nameTop=(bottom + (bottom-top)/2);
                            // Enlarged-setting labels (-1, -2) move down by 5/actualSize px, 3 or
                            // 2; shrunk ones (-3, -4) move up by 6 or 10 px.
                            if ((scale == -2) || (scale == -1))
                                nameTop+=(int)(5/actualSize);
                            else if ((scale==-3) || (scale==-4))
                                nameTop-=(int)(5/actualSize);
                            //Finally draw label
                            canvas.drawText(name,nameLoc,nameTop, paintLabels);
                        }
                    }
				}
			} finally {
				lCanvas.releaseOverlayCanvas();
			}

            // Returning here keeps the dot fallback below from drawing over the icons.
            return;
        }
		// No symbols to draw or actualSize out of range
		Canvas canvas = lCanvas.acquireOverlaycanvas();
		try {
			// Dots take paintT's current colour and stroke width, so their size follows the track
			// width preference.
			canvas.drawPoints(points, paintT);
		} finally {
			lCanvas.releaseOverlayCanvas();
		}

	}

	public List<TrackSegment> plotAllIntTracks(CoordinateBoundingBox bb,
                                               int width, int height, int level, SQLiteDatabase db,
                                               TileResolver resolver) {
		ArrayList<TrackSegment> result = new ArrayList<>();
		int blobIndex;
		int nameIndex;
		int colorIndex;
		int pathTypeIndex;
        // Track labels apply to plain paths and boundary labels to styled paths; both are read
        // once per call.
        boolean doLabels = BCNSettings.ShowTracksLabels.get();
        boolean doNames = BCNSettings.showBoundaryLabels.get();

		// The PSG table holds fixed-point ints, so the degree box is scaled the same way; the
		// casts truncate toward zero.
		int int_minlon = (int) (bb.minlon * FIXED_POINT_SCALE);
		int int_maxlon = (int) (bb.maxlon * FIXED_POINT_SCALE);
		int int_minlat = (int) (bb.minlat * FIXED_POINT_SCALE);
		int int_maxlat = (int) (bb.maxlat * FIXED_POINT_SCALE);
		// Levels above 20 query as 20, so segments whose MaxLevel is at least 20 stay visible when
		// zoomed in further.
		int lev= 20;
        if  (level<=20)
            lev=level;
		String[] params = {String.valueOf(lev),
				String.valueOf(lev),
				String.valueOf(int_minlon),
				String.valueOf(int_maxlon),
				String.valueOf(int_minlat),
				String.valueOf(int_maxlat) };
		Cursor cur  ;
		try {
			// A failing query, for example on a database without these tables, yields an empty
			// list and no drawing.
			cur = db.rawQuery(pgsql, params);
			if (cur==null){
                return result;
            }
		} catch (Exception ex)
		{
            return result;
		}
		blobIndex = cur.getColumnIndex("Buffer");
		nameIndex = cur.getColumnIndex("name");
		colorIndex=cur.getColumnIndex("color");
		pathTypeIndex = cur.getColumnIndex("PathType");
		TileResolver.PathDescription pathDesc;
        TrackSegment currentTrackSegment =null;
		// Read data from query
		while (cur.moveToNext()) {
			// The blob is read as floats through a ByteBuffer, which defaults to big-endian.
			// transformToPath returns the screen path, a label path, its length and the midpoint.
			pathDesc = resolver.transformToPath(ByteBuffer.wrap(cur.getBlob(blobIndex)).asFloatBuffer(),
					level,
					width,
					height,
					bb);
            currentTrackSegment = new TrackSegment();
            // Orange is used when the Color column is null.
            currentTrackSegment.color=(0xffff5500); // default color
            currentTrackSegment.path =pathDesc.path;
            currentTrackSegment.labelPath  = pathDesc.labelPath;
            currentTrackSegment.totallength=pathDesc.textlength;
            currentTrackSegment.mx=pathDesc.mx;//Middle of track
            currentTrackSegment.my=pathDesc.my;
			if (!cur.isNull(nameIndex)) {
                currentTrackSegment.name=cur.getString(nameIndex);
			}
			if (!cur.isNull(colorIndex)) {
                currentTrackSegment.color=(cur.getInt(colorIndex));
			}
            // Style 0 is a plain track; the inner and outer boundary types map to 1 and 2, and
            // both R variants map to 3.
            currentTrackSegment.style=(0);
			if (!cur.isNull(pathTypeIndex)) {
				String pathType = cur.getString(pathTypeIndex);
				if (pathType.equals("innerBoundaryIs")) {
                    currentTrackSegment.style=(1);
				}
				if (pathType.equals("outerBoundaryIs")) {
                    currentTrackSegment.style=(2);
				}
				if (pathType.equals("innerBoundaryIsR")) {
                    currentTrackSegment.style=(3);
				}
				if (pathType.equals("outerBoundaryIsR")) {
                    currentTrackSegment.style=(3);
				}
			}
            result.add(currentTrackSegment);
			// On cancel, the segments read so far are returned at 485 without being drawn.
			if (param.isCancelled.get()) {
				break;
			}
		}
		cur.close();
		// Were we cancelled?
		if (param.isCancelled.get()) {
			return result;
		}
		// Now draw the paths
        for (TrackSegment s:result){
            if (param.isCancelled.get()) {
				break;
			}
			Canvas canvas= lCanvas.acquireOverlaycanvas();
			try {
                // Segments whose anti-aliased bounds miss the clip are skipped; continue still
                // runs the finally block, so the canvas is released.
                if (canvas.quickReject(s.path, Canvas.EdgeType.AA)) {
                    continue;
                }
                // Boundaries use alpha 96, slightly more transparent than the 128 used for plain
                // tracks.
                if (s.style==1) {
                    paintInner.setColor(s.color);
                    paintInner.setAlpha(96);
                    canvas.drawPath(s.path, paintInner);
                } else if (s.style==2) {
                    paintOuter.setColor(s.color);
                    paintOuter.setAlpha(96);
                    canvas.drawPath(s.path, paintOuter);
                } else if (s.style==3) {
                    paintReverse.setColor(s.color);
                    paintReverse.setAlpha(96);
                    canvas.drawPath(s.path, paintReverse);
                } else
                {
                    // Set path color
                    paintT.setColor(s.color);
                    paintT.setAlpha(128);  // Make it a little transparent
                    canvas.drawPath(s.path, paintT);
                }
                // Plain-track names appear only above zoom 13, with track labels on, drawn
                // left-aligned from the path midpoint.
                if ((param.level > 13) && (s.name != null) && (s.style==0)) {
                    //Names of plain tracks are only drawn above zoom 13
                    if (doLabels && !s.name.equals("null")) {
                        int mx=(int) s.mx;
                        int my=(int) s.my;
                        canvas.drawText(s.name, mx, my, paintPathText);
                    }
                } else if ((param.level > 9) && (s.name != null) && (s.style!=0)) {
                    if (s.name.equals("null")) {
                        //name is "null" so skip
                        continue;
                    }
                    if (s.name.length()<=0) {
                        //no name so skip
                        continue;
                    }
                    if (!doNames) {
                        //don't draw the name
                        continue;
                    }
                    float twidth = paintPathText.measureText(s.name);
                    float start = 0;
                    // Copies of the name are repeated along the label path with a gap of a quarter
                    // of the view height.
                    float inc = param.height/4.0f;
                    //sanity check
                    if (inc >0){
                        // Example: height 800 gives a gap of 200; with twidth 100 and totallength
                        // 700, copies start at 0 and 300, and at 600 the test 700 > 700 fails.
                        while (s.totallength > start+twidth) {
                            //Draw text multiple times
                            if (s.style==2) {
                                // A positive offset puts text below the path and a negative one
                                // above it, so reversed boundaries (style 3) get their labels on
                                // the other side.
                                canvas.drawTextOnPath(s.name, s.labelPath, start, 14*densityScale, paintPathText);
                            }else if (s.style==3) {
                                canvas.drawTextOnPath(s.name, s.labelPath, start, -14*densityScale, paintPathText);
                            }else{
                                canvas.drawTextOnPath(s.name, s.labelPath, start, 14*densityScale, paintPathText);
                            }
                            start += inc + twidth;
                        }
                    }
                }
            } finally {
				lCanvas.releaseOverlayCanvas();
			}
        }
		return result;
	}

    /**
     * Draws the degree-based PathSegments tables of the map database as plain coloured lines, with
     * no styles or labels.
     */
    public List<TrackSegment> plotAllTracks(CoordinateBoundingBox bb, int width, int height, int level, BCNMapDatabase db, TileResolver resolver) {
        List<TrackSegment> result =new ArrayList<>();
        int blobIndex;
        int colorIndex;
        // The builder is shared with the instance, so it must be emptied before the query is
        // built.
        builder.setLength(0);
        builder.append("SELECT BUFFER,color FROM PathSegments,Paths WHERE ");
        builder.append("MinLevel < ");
        // Unlike plotAllIntTracks, the level is used uncapped, and the values are inlined rather
        // than bound.
        builder.append(level);
        builder.append(" AND MaxLevel >= ");
        builder.append(level);
        builder.append(" AND ");
        builder.append("MaxLon > ");
        // These tables hold coordinates in degrees, not fixed point. Appending the doubles
        // directly always uses '.' as the decimal separator and keeps full precision.
        builder.append(bb.minlon);
        builder.append(" AND MinLon < ");
        builder.append(bb.maxlon);
        builder.append(" AND MaxLat > ");
        builder.append(bb.minlat);
        builder.append(" AND MinLat < ");
        builder.append(bb.maxlat);
        builder.append(" AND PathSegments.PathID == Paths.PathID");
        builder.append(" AND Paths.active = 1");
        Cursor cur;
        try {
            // If the query fails, the empty list is returned and nothing is drawn.
            cur = db.getDb().rawQuery(
                    builder.toString(), null);
        } catch (Exception ex) {
            return result;
        }
        TrackSegment currentTrackSegment =null;
        blobIndex = cur.getColumnIndex("Buffer");
        colorIndex=cur.getColumnIndex("color");
        TileResolver.PathDescription pathDesc;
        // Read data from query
        while (cur.moveToNext()) {
            // Each blob becomes a screen path; only the path, length and colour are kept for these
            // segments.
            pathDesc = resolver.transformToPath(ByteBuffer.wrap(cur.getBlob(blobIndex)).asFloatBuffer(),
                    level,
                    width,
                    height,
                    bb);
            currentTrackSegment = new TrackSegment();
            currentTrackSegment.color=(0xffff5500); // default color
            currentTrackSegment.path =pathDesc.path;
            currentTrackSegment.totallength=pathDesc.textlength;
            result.add(currentTrackSegment);
            if (!cur.isNull(colorIndex)) {
                currentTrackSegment.color=(cur.getInt(colorIndex));
            }
            // On cancel, the loop stops and the partial list is returned undrawn at 617.
            if (param.isCancelled.get()) {
                break;
            }
        }
        cur.close();
        // Were we cancelled?
        if (param.isCancelled.get()) {
            return result;
        }
        // Now draw the paths
        for (TrackSegment s:result){
            if (param.isCancelled.get()) {
                break;
            }
            Canvas canvas= lCanvas.acquireOverlaycanvas();
            try {
                // Set path color
                paintT.setColor(s.color);
                paintT.setAlpha(128);  // Make it a little transparent
                if (canvas.quickReject(s.path, Canvas.EdgeType.AA)) {
                    continue;
                }

                canvas.drawPath(s.path, paintT);
            } finally {
                lCanvas.releaseOverlayCanvas();
            }
        }
        return result;
    }


	/**
	 * Builds a closed outline symmetric about x = 0, spanning x from -6 to 6 and y from 0 to 11,
	 * which atvpathEffect stamps every 20 px along a path.
	 */
	private static Path makePathAtv () {
		Path p = new Path();
		p.moveTo(0, 2);
		p.lineTo(4, 2);
		p.lineTo(4, 0);
		p.lineTo(6, 0);
		p.lineTo(6, 4);
		p.lineTo(4, 4);
		p.lineTo(4, 7);
		p.lineTo(6, 7);
		p.lineTo(6, 11);
		p.lineTo(4, 11);
		p.lineTo(4, 9);
		p.lineTo(2, 11);
		p.lineTo(-2, 11);
		p.lineTo(-4, 9);
		p.lineTo(-4, 11);
		p.lineTo(-6, 11);
		p.lineTo(-6, 7);
		p.lineTo(-4, 7);
		p.lineTo(-4, 4);
		p.lineTo(-6, 4);
		p.lineTo(-6, 0);
		p.lineTo(-4, 0);
		p.lineTo(-4, 2);
		p.lineTo(0,2);
        return p;
	}

	/**
	 * Builds a closed 12 px wide shape rising to y = -8, the mirror of makePathUp, so
	 * reverse-boundary ticks point the other way.
	 */
	private static Path makePathDown () {
		Path p = new Path();
		p.moveTo(0, 0);
		p.lineTo(0, -2);
		p.lineTo(4, -8);
		p.lineTo(12, -2);
		p.lineTo(12, 0);
		p.lineTo(0, 0);
        return p;
	}

	/**
	 * Builds a closed 12 px wide shape reaching y = 8; the inner and outer boundary effects stamp
	 * it every 12 px.
	 */
	private static Path makePathUp () {
		Path p = new Path();
		p.moveTo(0, 0);
		p.lineTo(12, 0);
		p.lineTo(12, 2);
		p.lineTo(4, 8);
		p.lineTo(0, 2);
		p.lineTo(0, 0);
		return p;
	}



    public void plotPlaces(CoordinateBoundingBox bb, RenderParams param, WaypointSymbolFactory symFactory, TileResolver resolver, SQLiteDatabase db) {
        // When places are switched off, nothing at all is drawn, not even the dot fallback.
        boolean doSymbols= BCNSettings.ShowPlaces.get();
        boolean doNames= BCNSettings.ShowPlacesLabels.get();
        if (!doSymbols){
            return;
        }

        // Places come from the places database singleton by area; the cursor holds fixed-point
        // coordinates.
        Cursor cur= Database.getInstance().getPlacesForArea(bb.minlat,bb.minlon,bb.maxlat,bb.maxlon);
        int lonIndex = cur.getColumnIndex("longi");
        int latIndex = cur.getColumnIndex("lati");
        int symIndex=cur.getColumnIndex("featureclass");
        int symIndex2=cur.getColumnIndex("featurecode");
        int nameIndex=cur.getColumnIndex("name");
        int curSize=cur.getCount();
        // More than 2000 places draws nothing; more than 60 keeps the icons but drops all labels.
        if (curSize >2000){
            //Too many points, not going to do anything with it anyway
            cur.close();
            return;
        }
        if (curSize > 60){
            doNames=false;
        }
        float[] items = new float[curSize*2];
        int cnt=0;
        if (!doSymbols){
            param.symbols=null;
        }else
            param.symbols = new String[curSize];
        if (!doNames){
            param.names=null;
        }else
            param.names=new String[curSize];

        while (cur.moveToNext()) {
            int loc=cnt+cnt;
            // Dividing by 2^22 turns the stored ints back into degrees, so 44040192 becomes 10.5.
            double lon = cur.getDouble(lonIndex)/FIXED_POINT_SCALE;
            double lat = cur.getDouble(latIndex)/FIXED_POINT_SCALE;
            items[loc]= (float)lon;
            items[loc+1] = (float)lat;
            if (doSymbols) {
                String fileName=null;
                String symName=cur.getString(symIndex);
                String symName2=cur.getString(symIndex2);
                if (symFactory != null && symName2 != null) {
                    // The symbol key is the feature class and feature code joined by a dot, so
                    // class A and code B look up "A.B".
                    fileName=symFactory.getSymbol(symName + "." + symName2);
                    if (fileName!=null) {
                        param.symbols[cnt] = fileName;
                    }
                }
                // If we didn't find a symbol, use the default
                if (fileName == null) {
                    // Unmatched places with geocache in their code get the geocache icon; all
                    // others get the blue circle.
                    if (symName2 != null && symName2.toLowerCase().contains("geocache"))
                        param.symbols[cnt] = "s_geocache.svg";
                    else
                        param.symbols[cnt] = "s_circleblue.svg";
                }
            }
            // Read the name, if we want labels on points
            if (doNames){
                String name = cur.getString(nameIndex);
                param.names[cnt]=name;
            }
            cnt++;
            if (param.isCancelled.get()) {
                cur.close();
                return;
            }
        }
        cur.close();
        // Convert all the points to pixel coordinates
        float[] points = resolver.transformToScreen(items, param.level, param.width,
                param.height, bb);
        // Work out the icon scale factor from the icon scaling setting
        int scale = BCNSettings.IconScaling.get();
        double actualSize;
        // Only -2, -1 and 0 are fixed here; -3 and -4 fall to the default branch, which gives 1
        // whenever the level is at or above the setting.
        switch (scale) {
            case -2:
                actualSize = 2;
                break;
            case -1:
                actualSize = Math.sqrt(2);
                break;
            case 0:
                actualSize = 1;
                break;
            default:
                if (param.level >= scale)
                    actualSize = 1;
                else {
                    double diff = (scale - param.level);
                    actualSize = Math.pow(2, diff / 2.0);
                }
        }
        if ((param.symbols != null) && !(actualSize >= 5)) {
            Canvas canvas= lCanvas.acquireOverlaycanvas();
            try {
                for (int i=0; i < param.symbols.length; i++) {
                    //Find the bitmap for the symbol
                    try {
                        // The icon size comes from the cached bitmap's own size divided by
                        // actualSize, not from the dimension resource used in plotPoints.
                        Bitmap b = lruBitmapCaching.getSmallBitmapSymbol(param.symbols[i], actualSize);
                        BitmapDrawable bd = new BitmapDrawable(mCtx.getResources(), b);
                        int dimensionOriginal =  bd.getIntrinsicWidth();
                        int widthScaled = (int) ((dimensionOriginal) / (actualSize));
                        dimensionOriginal =  bd.getIntrinsicHeight();
                        int heightScaled = (int) ((dimensionOriginal) / (actualSize));
                        int pos=i+i; //*2
                        int left = (int) points[pos]-widthScaled/2;
                        int top = (int) points[pos+1]-heightScaled/2;
                        bd.setBounds(left,top,left+widthScaled,top+heightScaled);
                        bd.setAlpha(255);
                        bd.draw(canvas);
                        //Check if we have a name to print
                        if (doNames && (param.names!=null)){
                            String name= param.names[i];
                            if (name!=null){
                                //Some adjusting of label
                                int nameLoc=(int)points[pos];
                                //Put the text below the icon
                                int nameTop=(top + heightScaled*3/2);
                                //Get the length of the label
                                float textLength = paintLabels.measureText(name);
                                // The grey rounded box spans the text width plus 3 px each side,
                                // from one line height above the baseline (plus 2) to 5 px below
                                // it.
                                float height = paintLabels.getFontSpacing();
                                float xLocation=nameLoc-textLength/2;
                                float top2 = nameTop - height + 2;
                                float bottom2= nameTop +5;
                                float right2 = nameLoc + textLength/2;
                                float left2 = xLocation -3;
                                right2 += 3;
                                try {
                                    RectF rect = new RectF(left2,top2,right2,bottom2);
                                    canvas.drawRoundRect(rect,5*densityScale,5*densityScale,paintRulerShadow);
                                    canvas.drawText(name, nameLoc, nameTop, paintLabels);
                                }catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }catch (Throwable err){
                //Errors such as running out of memory stop the drawing of places
                FirebaseCrashlytics.getInstance().log("PlotPlaces");
                FirebaseCrashlytics.getInstance().recordException(err);
                Log.e("DatabaseRenderTask", "PlotPlaces", err);
            } finally {
                lCanvas.releaseOverlayCanvas();
            }
            return;
        }
        // No symbols to draw or actualSize out of range
        Canvas canvas = lCanvas.acquireOverlaycanvas();
        try {
            // Dots are reached only when actualSize is 5 or more, since doSymbols is always true
            // at this point.
            canvas.drawPoints(points, paintT);
        } finally {
            lCanvas.releaseOverlayCanvas();
        }

    }

	/**
	 * Maps the track_width preference to 3, 6 or 9 dp; missing or unknown values give 3.
	 */
	private float getTrackStroke(SharedPreferences preferences) {
		String prefValue = preferences.getString("track_width", "0");
		if (prefValue.equals("0")) return 3;
		if (prefValue.equals("1")) return 6;
		if (prefValue.equals("2")) return 9;
		return 3;
	}

	private void plotAPRSDroid(CoordinateBoundingBox bb,
                               RenderParams param, TileResolver resolver) {
        DatabaseRenderTask.class.getSimpleName();
        // The bounding box is turned into a WHERE clause on the station latitude and longitude
        // columns, with strict bounds as in plotPoints.
        String text = " WHERE ";
        text += "_latitude > " + bb.minlat + " AND _latitude < "
				+ bb.maxlat + " AND _longitude > " + bb.minlon + " AND _longitude < "
				+ bb.maxlon;
		ArrayList<APRSData> aprsLocations = APRSDataHandler.getInstance()
				.getAPRSLocations(text);

		int size = aprsLocations.size();
		if (aprsLocations != null && size > 0) {
			// Positions are interleaved lon, lat, as transformToScreen expects.
			float[] aprsVector = new float[size * 2];
			for (int i = 0; size > i; i++) {
				APRSData aprsData = aprsLocations.get(i);
				aprsVector[i * 2] = (float) (aprsData.getLongitude());
				aprsVector[i * 2 + 1] = (float) (aprsData.getLatitude());
			}

			/**
			 * Convert all the points to pixel coordinates
			 */
			float[] points = resolver.transformToScreen(aprsVector, param.level,
					param.width, param.height, bb);

			// Work out the icon scale factor from the icon scaling setting
			int scale = BCNSettings.IconScaling.get();
			double actualSize;

			// Same scale mapping as plotPoints, including the enlarged -3 and -4 cases; here the
			// icons are always drawn, whatever the factor.
			switch (scale) {
			case -4:
				actualSize = 0.5;
				break;
			case -3:
				actualSize = 0.75;
				break;
			case -2:
				actualSize = 2;
				break;
			case -1:
				actualSize = Math.sqrt(2);
				break;
			case 0:
				actualSize = 1;
				break;
			default:
				if (param.level >= scale)
					actualSize = 1;
				else {
					double diff = (scale - param.level);
					actualSize = Math.pow(2, diff / 2.0);
				}

			}

			Canvas canvas = lCanvas.acquireOverlaycanvas();
			try {
				Resources r = mCtx.getResources();
				float size2 = r.getDimension(R.dimen.bcn_svg_scale_size);
				int dimensionScaled = (int) ((size2) / (actualSize));
				// Reuse the paint for all images
				Paint tempPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				tempPaint.setAntiAlias(true);
				tempPaint.setFilterBitmap(true);
				tempPaint.setDither(true);
				for (int i = 0; i < size; i++) {
					APRSData aprsData = aprsLocations.get(i);
					// Every station uses the same GPS symbol at the computed scale.
					Bitmap b = lruBitmapCaching.getSmallBitmapSymbol("s_gps.svg", actualSize);
					int left = 0;
					int top = 0;
					int bottom = 0;
					if (b != null) {
						left = (int) points[i * 2] - dimensionScaled / 2;
						int right = left + dimensionScaled;
						top = (int) points[i * 2 + 1] - dimensionScaled / 2;
						bottom = top + dimensionScaled;
						canvas.drawBitmap(b, null, new RectF(left, top, right,
								bottom), tempPaint);
					}
					// The label is the station callsign, placed with the same offsets as waypoint
					// labels.
					if (aprsData.getCallSign() != null) {
						String name = aprsData.getCallSign();
						if (name != null) {
							// Some adjusting of label
							int nameLoc = (left + dimensionScaled / 2);
							int nameTop = (bottom + (bottom - top) / 2);
							if ((scale == -2) || (scale == -1))
								nameTop += (int) (5 / actualSize);
							else if ((scale == -3) || (scale == -4))
								nameTop -= (int) (5 / actualSize);
							// Callsigns longer than 10 characters keep their first 9 plus "..", so
							// a 12-character callsign becomes 11 characters.
							if (name.length() > 10) {
								name = name.substring(0, 9);
								name += "..";
							}

							// Finally draw label
							canvas.drawText(name, nameLoc, nameTop, paintLabels);
						}
					}
				}

			} finally {
				lCanvas.releaseOverlayCanvas();
			}

		}
	}
}
