/*
 * Renders map tiles on demand from a local Mapsforge map file instead of fetching them. The
 * constructor opens the file and sizes an in-memory tile cache to the screen. It then builds a
 * renderer and a display model, and picks a render theme: an external theme file filtered by saved
 * menu choices, or else a bundled osmarender theme. getTile builds a RendererJob for the tile. It
 * returns the cached bitmap when one exists; otherwise it renders, caches and returns a new one,
 * optionally stamping the tile coordinates on it. Tiles are fixed at 256 pixels, the same size
 * given to the resolver.
 */
package com.garnevik.backcountrynavigator.tile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Set;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.CMDatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public class MapsForgeTileRetriever implements TileRetriever {
    private static final String TAG = "MapsForgeTileRetriever";
    private static final float DEFAULT_TEXT_SCALE = 1f;
    private static final int TILESIZE = 256;

    /**
     * Built with TILESIZE so that screen math uses the same 256-pixel tiles that getTile renders.
     */
    private TileResolver mTileResolver = new GMTileResolver(TILESIZE);

    CMDatabaseRenderer databaseRenderer;
    MapDataStore mapDataStore;

    /**
     * Shared by the renderer, the label store and getTile; rendered bitmaps are stored here keyed
     * by their RendererJob.
     */
    InMemoryTileCache tileCache;


    String pathToMapsForgeFile = "";
    private File mapFile;

    /**
     * When true, getTile draws each tile's level:x,y label and outline onto its bitmap.
     */
    boolean bDrawTileCoordinates = false;


    private DisplayModel displayModel;
    private Context mContext;
    private SharedPreferences preferences;
    private XmlRenderTheme renderTheme;
    RenderThemeFuture mRenderThemeFuture;

    /**
     * Fallback theme, loaded from the classpath resource /osmarender/osmarender.xml when the
     * external theme file cannot be opened. It has no style menu, so setMenuCallback ignores its
     * argument.
     */
    private static class OsmaRenderTheme implements XmlRenderTheme {

        private static final long serialVersionUID = 6950279421476388131L;

        private static final String xmlFile = "osmarender.xml";

        private static final String pathPrefix = "/osmarender/";

        @Override
        public InputStream getRenderThemeAsStream() {
            return this.getClass().getResourceAsStream(pathPrefix + xmlFile);
        }

        @Override
        public XmlRenderThemeMenuCallback getMenuCallback() {
            return null;
        }

        @Override
        public String getRelativePathPrefix() {
            return pathPrefix;
        }

        @Override
        public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {
        }

    }


    /**
     * Menu callback for the external theme that decides which style categories are rendered. It
     * uses choices stored in the preferences given to setPreference, which must be called before
     * the theme is parsed because getCategories reads them.
     */
    private static class ElevateTheme implements XmlRenderThemeMenuCallback {

        private SharedPreferences preferences;

        /**
         * Constructor to create ElevateTheme menu callback
         */
        public ElevateTheme() {
        }


        public void setPreference(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        /**
         * @return an XML render theme for selection
         * @throws FileNotFoundException
         */
        public XmlRenderTheme getRenderTheme() throws FileNotFoundException {
            // The file path comes from settings. A missing file surfaces as FileNotFoundException,
            // and the constructor answers it by using the bundled theme.
            return new ExternalRenderTheme(new File(BCNSettings.mapStyleConfigurationPath.get()), this);
        }


        @Override
        public Set<String> getCategories(
                XmlRenderThemeStyleMenu style) {
            /**
             * Retain reference to style menu
             */
            BCNSettings.mapsForgeThemeStyleMenu.set(style);

            /**
             * Step 1
             *
             * Retrieve base layer
             */
            String currentStyleId = this.preferences
                    .getString("selected_mapsforge_category_id", style.getDefaultValue());

            Log.w(TAG, "Default ID : " + currentStyleId);
            // The saved id, or the style's default when none is saved, selects the base layer
            // whose categories start the returned set.
            XmlRenderThemeStyleLayer baseLayer = style.getLayer(currentStyleId);

            if (baseLayer == null) {
                Log.w(TAG, "Invalid style id : " + currentStyleId);
                // An unknown id yields no category set rather than falling back to the default
                // layer.
                return null;
            }

            /**
             * Step 2
             *
             * Retrieve categories for base layer
             */
            Set<String> categories = baseLayer.getCategories();

            /*
             * Step 3
             *
             * Retrieve categories for enabled overlays
             */
            for (XmlRenderThemeStyleLayer overlay : baseLayer.getOverlays()) {
                // Each overlay is switched by a preference keyed by its own id, defaulting to the
                // overlay's enabled flag in the theme; enabled overlays add their categories to
                // the base set.
                if (preferences.getBoolean(overlay.getId(), overlay.isEnabled())) {
                    categories.addAll(overlay.getCategories());
                }
            }

            return categories;
        }
    }

    /**
     * Display model with a fixed tile size and the user's scale factor.
     */
    class NonScalingDisplayModel extends DisplayModel {
        /**
         * Tile size stays at 256 whatever the screen density, while the user scale factor from
         * settings still enlarges or shrinks the rendered content.
         */
        NonScalingDisplayModel() {
            setFixedTileSize(TILESIZE);
            setMaxTextWidthFactor(0.9f);
            setUserScaleFactor(BCNSettings.mapsforgeScaleFactor.get().floatValue());
        }
    }


    public MapsForgeTileRetriever(MapsForgeAtlasServer source, Context context) {
        this(source.getFilePath(), context);
    }

    public MapsForgeTileRetriever(String mapsForgeFilePath, Context context) {
        Log.d(TAG, "creating MapsForge TileRetriever");
        pathToMapsForgeFile = mapsForgeFilePath;

        mapFile = new File(pathToMapsForgeFile);

        // The Cache needs to be able to contain all the tiles drawn on the screen.
        // Otherwise, there will be an unpleasent CPU meltdown every time the screen redraws!

        Resources res = context.getResources();

        int h = res.getDisplayMetrics().heightPixels;
        int w = res.getDisplayMetrics().widthPixels;
        // Sizes the cache from the screen diagonal so a rotated view is still covered. For a 1080
        // by 1920 screen the diagonal is ceil(sqrt(4852800)) = 2203, which divides by 256 to 8
        // tiles. Adding 2 for padding gives 10, and squaring gives a capacity of 100 tiles.
        int tiles_needed = (int) Math.ceil(Math.sqrt(h * h + w * w));
        tiles_needed = tiles_needed / TILESIZE + 2;  // Go with a bit of padding
        tiles_needed *= tiles_needed;
        tileCache = new InMemoryTileCache(tiles_needed);

        // The label store capacity follows the cache's first-level capacity, so labels are kept
        // for as many tiles as bitmaps are.
        TileBasedLabelStore labelStore = new TileBasedLabelStore(tileCache.getCapacityFirstLevel());

        String lang = BCNSettings.mapsforgeLanguage.get();
        // The "default" setting is passed as null, so no particular language is requested from the
        // map file.
        if (lang.equals("default")) lang = null;
        mapDataStore = new MapFile(mapFile, lang);

        databaseRenderer = new CMDatabaseRenderer(mapDataStore,
                AndroidGraphicFactory.INSTANCE, tileCache, labelStore, true, true, null);

        this.displayModel = new NonScalingDisplayModel();
        mContext = context;

        // Menu choices live in their own preferences file, opened in mode 0 (private); the theme
        // callback reads style and overlay choices from it.
        preferences = context.getSharedPreferences("bcn_mapsforge_menu", 0);

        try {
            ElevateTheme theme = new ElevateTheme();
            theme.setPreference(preferences);
            renderTheme = theme.getRenderTheme();
        } catch (FileNotFoundException e) {
            renderTheme = new OsmaRenderTheme();
        }

        mRenderThemeFuture = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, renderTheme, displayModel);
        // Thread.run is called directly, so the theme is parsed on the calling thread and is ready
        // before the constructor returns.
        new Thread(mRenderThemeFuture).run();


        Log.d(TAG, "opening file..." + renderTheme.getRelativePathPrefix());

        Log.d(TAG, "constructor finished");
    }

    @Override
    public void setOffline(boolean offline) {
        // Do nothing
    }

    @Override
    public boolean isOffline() {
        // This is always offline
        return true;
    }

    @Override
    public boolean hasTile(TileID tcoord) {
        // Everything has a tile, because we're showing the raw data.
        return true;
    }
    @Override
    public boolean retrieveTile(TileID tcoord) {
        // Nothing is fetched, because tiles are rendered from the local file when asked for;
        // hasTile is therefore always true and there is never a download to report.
        return false;
    }

    public TileResolver getTileResolver() {
        return mTileResolver;
    }

    /**
     * @return start position of map file
     */
    public Position getCenter() {
        LatLong center = databaseRenderer.getStartPosition();
        // Position takes longitude before latitude.
        return new Position(center.longitude, center.latitude);
    }

    @Override
    public RenderableTile getTile(TileID tcoord) {
        Bitmap b;
        // The zoom level is narrowed to a byte as Tile requires, and the size comes from
        // getTileSize so the job matches the display model's fixed 256.
        Tile tile = new Tile(tcoord.x, tcoord.y, (byte) tcoord.level, getTileSize());

        // Text scale is read on each call, so a settings change affects tiles rendered afterwards.
        float textScale = BCNSettings.mapsforgeTextScale.get().floatValue();

        RendererJob rendererJob = new RendererJob(
                tile, mapDataStore, mRenderThemeFuture, this.displayModel, textScale, false, false);

        // The job serves as the cache key, so a hit reuses a bitmap rendered earlier for this tile
        // without rendering again.
        if (this.tileCache.containsKey(rendererJob)) {
            b = AndroidGraphicFactory.getBitmap(this.tileCache.get(rendererJob));
        } else {
            b = this.executeJob(rendererJob);
            // Clears the tile from the renderer's in-progress record once this call has rendered
            // it.
            this.databaseRenderer.removeTileFromInProgress(tile);
        }

        if (bDrawTileCoordinates) {
            String boxstring = String.format("%d:%d,%d", tcoord.level, tcoord.x, tcoord.y);

            Canvas c = new Canvas(b);
            Paint paint = new Paint();
            // Draws in half-transparent black stroke. Text centred at 128,128 lands in the middle
            // of a 256-pixel tile, and the rectangle outlines its edges from 0 to 255.
            paint.setARGB(127, 0, 0, 0);
            paint.setTextSize(30);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.SERIF);
            c.drawText(boxstring, 128, 128, paint);

            c.drawRect(0.0f, 0.0f, 255.0f, 255.0f, paint);
        }
        return new RenderableTile(b);
    }


    public int getZoomLevelMax() {
        return this.databaseRenderer.getZoomLevelMax();

    }


    @Override
    public int getTileSize() {
        return TILESIZE;
    }


    /**
     * Synchronized so that only one thread renders through this retriever at a time. A result is
     * put into the cache before it is converted to an Android bitmap; a null result is logged and
     * returned as null without caching.
     */
    private synchronized Bitmap executeJob(RendererJob rendererJob) {
        TileBitmap bitmap = this.databaseRenderer.executeJob(rendererJob);

        if (bitmap == null) {
            Log.e(TAG, "TileBitmap is null");
            return null;
        }
        this.tileCache.put(rendererJob, bitmap);
        return AndroidGraphicFactory.getBitmap(bitmap);
    }

    public int byteSizeOf(Bitmap b) {
        // Picks the most precise size the API level offers: allocation size from API 19, byte
        // count from API 12, otherwise row bytes times height. For example, 1024 row bytes by 256
        // rows gives 262144.
        if (Build.VERSION.SDK_INT >= 19) { // Requires API 19
            return b.getAllocationByteCount();
        } else if (Build.VERSION.SDK_INT >= 12) { // Requires API 12
            return b.getByteCount();
        } else {
            return b.getRowBytes() * b.getHeight();
        }
    }


    @Override
    public void checkforConnection(Context cOntext) {
        // Do nothing
    }

}
