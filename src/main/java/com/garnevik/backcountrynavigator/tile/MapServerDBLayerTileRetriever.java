/*
 * Serves tiles for one MapServer from its own TileRepoDatabase file, downloading missing tiles
 * over HTTP and storing them before returning. getTile first serves cached tiles, then gives up if
 * offline, and otherwise downloads through retrieveIntoDB. retrieveTile and retrieveToDB run the
 * same download for prefetching and report only whether bytes arrived. The offline flag is set by
 * callers and read on each getTile.
 */
package com.garnevik.backcountrynavigator.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.garnevik.backcountrynavigator.data.ErrorCollector;
import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tiledb.TileRepoDatabase;
import com.garnevik.http.GarneVikHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;

public class MapServerDBLayerTileRetriever implements TileRetriever{
	MapServer mapServer;
	TileRepoDatabase tileDB;
	boolean offline;
	TileRetryHandler retryHandler=new TileRetryHandler();	
	private String USERAGENT = "Mozilla/5.0";
	public   MapServerDBLayerTileRetriever(MapServer mapServer) {
		this.mapServer=mapServer;
		// Each server gets its own file, FileBase + "/tiles/" + short name + ".db", so short name
		// "topo" opens .../tiles/topo.db.
		this.tileDB=TileRepoDatabase.getInstance(BCNSettings.FileBase.get() + "/tiles/" + mapServer.getShortName() + ".db");
	}

	@Override
	public RenderableTile getTile(TileID tileID) {
		// The database check comes before the offline check, so cached tiles are still served when
		// offline.
		if (tileDB.hasTile(tileID)) {
			return getTileFromDB(tileID);
		}
		SystemClock.uptimeMillis();
		if (isOffline()) {
			return new RenderableTile(-1);
		}
		try {
			byte[] image = retrieveIntoDB(tileDB, tileID);
			if (image != null) {
				return new RenderableTile(image);
			}
			// null means was empty in database but not available online
			RenderableTile t = new RenderableTile((Bitmap) null);
			t.setStatus(-1);
			return t;

		} catch (Exception e) {
			// An exception while reading the body gives UNABLETORETRIEVE. A failed request or a
			// non-200 reply makes retrieveIntoDB return null, which gives the status -1 tile
			// above.
			Log.e("MapServerTileRetriever", Thread.currentThread().getName()+"- Exception downloading tile "+ tileID, e);
			return new RenderableTile(RenderableTile.UNABLETORETRIEVE);
		}
	}

	
	/**
	 * Returns true only when bytes were fetched; whether the insert into targetDatabase succeeded
	 * does not change the result.
	 */
	public boolean retrieveToDB(TileRepoDatabase targetDatabase, TileID tileID) {
		byte[] image; 
		try {
			image = retrieveIntoDB(targetDatabase, tileID);
		} catch (Exception e) {
			Log.w("MapServerTileRetriever", "Exception downloading tile", e);
			return false;
		} catch (OutOfMemoryError ome ) {
			// OutOfMemoryError from buffering a large body is caught here and reported as false
			// instead of propagating.
			Log.e("MapServerTileRetreiver", "OutOfMemoryError in tile download", ome);
			return false;
		}
		if (image!=null) {
			return true;
		}
		return false;
	}
	
	/**
	 * When execute fails, the request is aborted and null is returned. A 200 reply buffers the
	 * whole body and inserts it into targetDatabase. Any other status drains the body and returns
	 * null.
	 */
	private byte[] retrieveIntoDB(TileRepoDatabase targetDatabase, TileID tileID) throws IOException, ClientProtocolException {
	   	byte[] bytesimg=null;	
		String urlstr=mapServer.getURLforTileID(tileID);
		HttpClient httpclient = GarneVikHttpClient.getInstance();
        
        HttpGet request = new HttpGet(BCNSettings.serverUrl(urlstr));
        request.addHeader("Referer", "http://www.tileclient.example");
        HttpResponse response;
        try {
        	response = httpclient.execute(request);
        } catch (Exception e) {
        	request.abort();
        	return null;
        }
        if (response.getStatusLine().getStatusCode() == 200) {
            HttpEntity entity = response.getEntity();
            long contentLength=entity.getContentLength();
            // getContentLength is -1 when the length is unknown. Math.max keeps the initial buffer
            // at least 32 bytes, and the stream grows as needed.
            ByteArrayOutputStream byteArray=new ByteArrayOutputStream(Math.max(32, (int) contentLength));
			entity.writeTo(byteArray);
			// Consuming the entity releases the underlying connection of the shared client for
			// reuse.
			entity.consumeContent();
            	bytesimg=byteArray.toByteArray();
            	byteArray.flush();
            	byteArray.close();
        } else {
            Log.w("GetTile", response.getStatusLine().getReasonPhrase() + ":" + mapServer.getShortName() + " : " + tileID.toString());
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // read the content fully.
                entity.getContentLength();
                entity.consumeContent();
            }
            return null;
        }
		
		// A failed insert still returns the downloaded bytes, so the tile is shown but not cached;
		// only a successful insert is counted by ErrorCollector.
		if (targetDatabase.insertTile(tileID, bytesimg)) {
			ErrorCollector.fileSuccess();
		}
		return bytesimg;
	}
	
	/**
	 * When hasTile was true but no bytes come back, returns an empty tile with status -1 rather
	 * than null.
	 */
	protected RenderableTile getTileFromDB(TileID tileID) {
		byte[] image = tileDB.retrieveTile(tileID);
		if (image!=null) {
			return new RenderableTile(image);
		}
		RenderableTile tile=new RenderableTile((Bitmap) null);
		tile.setStatus(-1);
		return tile;
	}
	
	@Override
	public int getTileSize() {
		// Tile size follows the server's resolver, not a fixed value.
		return mapServer.getTileResolver().getPixPerTile();
	}



	@Override
	public void setOffline(boolean offline) {
		this.offline=offline;
	}

	@Override
	public boolean isOffline() {
		return offline;
	}

	@Override
	public boolean hasTile(TileID tileID) {
		return tileDB.hasTile(tileID);
	}
	@Override
	public boolean retrieveTile(TileID tileID) {
		return retrieveToDB(tileDB, tileID);
	}

	@Override
	public void checkforConnection(Context context) {
		
	}
	
	/**
	 * Allows up to three executions of a request, retrying while executeCount is 1 or 2.
	 */
	class TileRetryHandler implements HttpRequestRetryHandler {
		public boolean retryRequest(IOException exception, int executeCount,
				HttpContext context) {
			// Interrupted I/O, which in Java includes socket timeouts, is never retried.
			if(exception instanceof InterruptedIOException)
				return false;
			
			if (executeCount < 3)
				return true;
			else
				return false;
		}
		
	}

}
