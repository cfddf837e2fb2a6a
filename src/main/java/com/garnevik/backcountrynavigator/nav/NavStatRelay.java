/*
 * Relays navigation data (location, goto waypoint, trip statistics, map images and offsets,
 * nearest waypoints, GPS/tracking toggles) over two channels: TransportDataHandler, which every
 * relay method calls, and the Wearable Data Layer through a GoogleApiClient, which is used only
 * while mConnected is true. One shared instance from getInstance registers itself as a
 * TransportDataHandler listener and builds the client; start() connects, onConnected sets
 * mConnected, and stop() clears it and disconnects. Map bitmaps go through a single-thread
 * executor with a pending counter, so that only the latest queued image is compressed and sent.
 * The last map is cached in mapDataCached, and relayMapOffset updates that cache in place.
 * Nearest-waypoint lookups need a database supplied through setBdb.
 */
package com.garnevik.backcountrynavigator.nav;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.raldalin.app.interfaces.MapData;
import com.raldalin.app.interfaces.MessageType;
import com.raldalin.app.interfaces.Request;
import com.raldalin.app.interfaces.Response;
import com.raldalin.app.interfaces.Statistics;
import com.raldalin.app.interfaces.UserLocation;
import com.raldalin.app.interfaces.Waypoint;
import com.raldalin.app.services.TransportDataHandler;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class NavStatRelay implements TransportDataHandler.DataRequestListener,GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener{

	/**
	 * A single worker thread runs map compression one task at a time, away from the caller's
	 * thread.
	 */
	ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	
	Statistics lastStatistics = null;
	/**
	 * Counts the relayMapChunk(Bitmap) calls that are queued but whose task has not yet run.
	 */
	AtomicInteger numImagesWaiting = new AtomicInteger(0);
	Context ctx;
	
	private static final String TAG = "NavStatRelayDataLayer";

	public static NavStatRelay _theInstance = null;

	/**
	 * Volatile because the executor thread writes it while other threads read it; readers copy it
	 * into a local before using it.
	 */
	volatile MapData mapDataCached = null;

	private BCNMapDatabase bdb = null;
	private static final String GOTO_PATH = "/nav/goto";
	public static final String LOC_PATH = "/nav/location";
	public static final String STAT_PATH = "/nav/statistics";
	private static final String MAP_CHUNK_PATH = "/nav/map";
	private static final String MAP_OFFSET_PATH = "/nav/mapoffset";
	
	/**
	 * Get the singleton (we only want one NavStatRelay in existence for entire APP)
	 */
	public synchronized static NavStatRelay getInstance(Context cx){
		// Only the first caller's context is used; later calls return the existing instance and
		// ignore cx.
		if(_theInstance==null) _theInstance = new NavStatRelay(cx);
		return _theInstance;
	}
	
	private NavStatRelay(Context cx) {
		TransportDataHandler.getHandler().addListener(this);
		// The application context is kept instead of cx, so the singleton does not hold on to a
		// shorter-lived context.
		ctx = cx.getApplicationContext();
		
        // The client is only built here; it does not connect until start() is called.
        apiClient = new GoogleApiClient.Builder(ctx)
        .addApi(Wearable.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
	}

	/**
	 * Send a UserLocation object to any connected device.
	 */
	public void relayLocation(final UserLocation loc) {
		TransportDataHandler tdb = TransportDataHandler.getHandler();
		
		Log.i("NavstatRelay:location",loc.toString());
		tdb.sendCurrentLocation(loc);

		// The phone channel above is always used, but the Data Layer put only happens after
		// onConnected and before a suspension or stop().
		if(mConnected){
			// Every put uses the same path, so each one overwrites the previous location data item
			// instead of adding another.
			PutDataMapRequest putDataMapReq = PutDataMapRequest.create(LOC_PATH);
			DataMap map = putDataMapReq.getDataMap();
			map.putString("DeclinationValue", loc.getDeclinationValue());
			map.putString("Accuracy",loc.getAccuracy());
			map.putString("Description", loc.getDescription());
			map.putString("Elevation",loc.getElevation());
			map.putString("Speed",loc.getSpeed());
			map.putString("Title",loc.getTitle());
			map.putDouble("Heading", loc.getHeading());
			
			PutDataRequest request = putDataMapReq.asPutDataRequest();
			PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
				    .putDataItem(apiClient, request);
			
			
			// The callback only logs the status; a failed put is not retried.
			pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
				@Override
				public void onResult(DataApi.DataItemResult result) {
					Log.d(TAG, "Sending loc was successful: " + result.getStatus()
							.isSuccess());
				}
			});
		}

	}

	/**
	 * Send the goto Waypoint to any connected device.
	 */
	public void relayGotoWaypoint(final Waypoint waypoint) {
		TransportDataHandler tdb = TransportDataHandler.getHandler();
		Log.i("NavstatRelay:gotowaypoint",waypoint.toString());
		// Mobile Support
		tdb.sendGotoData(waypoint);
		
		if(mConnected){

			PutDataMapRequest putDataMapReq = PutDataMapRequest.create(GOTO_PATH);
			DataMap map = putDataMapReq.getDataMap();
			map.putString("Name", waypoint.getName());
			map.putString("Description",waypoint.getDescription());
			map.putString("HtmlDescription", waypoint.getHtmlDescription());
			map.putString("Id",waypoint.getId());
			map.putDouble("DistanceTo",waypoint.getDistanceTo());
			map.putDouble("Bearing",waypoint.getBearing());
			
			PutDataRequest request = putDataMapReq.asPutDataRequest();
			PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
				    .putDataItem(apiClient, request);
			
			
			pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
				@Override
				public void onResult(DataApi.DataItemResult result) {
					Log.d(TAG, "Sending goto was successful: " + result.getStatus()
							.isSuccess());
				}
			});
		}
		
	}

	/**
	 * Returns true if either channel is connected: the TransportDataHandler or the Wearable
	 * client.
	 */
	public boolean isListening(){
		TransportDataHandler tdb = TransportDataHandler.getHandler();
		if (tdb.isConnected())
			return true;
		else if (mConnected)
			return true;
		else
			return false;
	}
	
	public void relayStatistics(final Statistics stat) {
		TransportDataHandler tdb = TransportDataHandler.getHandler();
		Log.i("NavstatRelay:stats",stat.toString());
		// Mobile
		tdb.sendStatistics(stat);
		
		if(mConnected){
			// Every statistics value is sent as a string, exactly as the Statistics getters return
			// it.
			PutDataMapRequest putDataMapReq = PutDataMapRequest.create(STAT_PATH);
			DataMap map = putDataMapReq.getDataMap();
			map.putString("AvgMovingSpeed", stat.getAvgMovingSpeed());
			map.putString("DistanceTravelled",stat.getDistanceTravelled());
			map.putString("ElevationGain", stat.getElevationGain());
			map.putString("ElevationLoss",stat.getElevationLoss());
			map.putString("MaxElevation",stat.getMaxElevation());
			map.putString("MaxGrade",stat.getMaxGrade());
			map.putString("MinElevation",stat.getMinElevation());
			map.putString("MaxSpeed", stat.getMaxSpeed());
			map.putString("MinGrade",stat.getMinGrade());
			map.putString("MovingTime",stat.getMovingTime());
			
			PutDataRequest request = putDataMapReq.asPutDataRequest();
			PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
				    .putDataItem(apiClient, request);
			
			
			pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
				@Override
				public void onResult(DataApi.DataItemResult result) {
					Log.d(TAG, "Sending stat was successful: " + result.getStatus()
							.isSuccess());
				}
			});
		}
	}

	public void relayMapChunk(final Bitmap bitmap, final int offx, final int offy) {

		// Trace: three calls in quick succession raise the counter to 3. The first task decrements
		// to 2 and returns, the second to 1 and returns, and the third reaches 0 and sends its own
		// bitmap, so only the last one goes out.
		numImagesWaiting.incrementAndGet();
		mExecutor.execute( new Runnable(){
				public void run(){
					int numImages = numImagesWaiting.decrementAndGet();
					
					Log.i("NavStatRelayDataLayer","Waiting Images: "+numImages);
					
					// Only the most recently queued image is sent
					if(numImages>0) return;
					
					runMapSender(bitmap,offx,offy);
			}
		});
	}

	
	/**
	 * Initial buffer capacity of 64 KiB; the stream grows past this if the PNG is larger.
	 */
	final static private int BYTE_SIZE = 1024*64;
	
	private void runMapSender(Bitmap bitmap, final int offx, final int offy){
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream(BYTE_SIZE);
		// PNG is lossless, so the quality argument of 100 has no effect. On failure nothing is
		// sent and the cache keeps the previous map.
		if( !bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
			Log.w("BCNMapView", "extractWatchMap failed to write bytes" );
		}else{
			
			relayMapChunk(stream.toByteArray(), offx, offy);
		}
	
		
		
	}
	
	/**
	 * Runs on the executor thread when reached through runMapSender, and on the caller's thread
	 * when called directly with bytes.
	 */
	public void relayMapChunk(final byte [] image, final int offx, final int offy) {
		TransportDataHandler tdb = TransportDataHandler.getHandler();
		// Cache the map bitmap
		MapData mapData = new MapData();
		mapData.setImage(image);
		// Offsets are mirrored within 0..255, for example offx 10 gives 245 and offx 0 gives 255;
		// relayMapOffset applies the same formula.
		mapData.setOffsetX(256-offx-1);
		mapData.setOffsetY(256-offy-1);
		// The cache is replaced before sending, so sendCachedMapDataIfAvailable can later resend
		// this image, even if both sends below fail.
		mapDataCached  = mapData;
		
		
		Log.i("NavstatRelay:mapchunk",mapData.toString()+":"+image.length+" bytes:"+mapData.getOffsetX()+","+mapData.getOffsetY());
		// Mobile Phone
		tdb.sendMap(mapData);
		
		if(mConnected){
			// The PNG bytes travel as an Asset, not inline in the DataMap; the offsets go as ints
			// beside it.
			Asset asset = toAsset(image);
			
			PutDataMapRequest dataMap = PutDataMapRequest.create(MAP_CHUNK_PATH);
			dataMap.getDataMap().putAsset("Image", asset);
			dataMap.getDataMap().putInt("OffsetX", (int)mapData.getOffsetX());
			dataMap.getDataMap().putInt("OffsetY", (int)mapData.getOffsetY());
			
			PutDataRequest request = dataMap.asPutDataRequest();
			PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
				    .putDataItem(apiClient, request);
			
			
			pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
				@Override
				public void onResult(DataApi.DataItemResult result) {
					Log.d(TAG, "Sending image was successful: " + result.getStatus()
							.isSuccess());
				}
			});
		}
	}
	
	private static Asset toAsset(byte[] mapData){
		
		Asset retval=Asset.createFromBytes(mapData);
		
		return retval;
	}
	
	/**
	 * Offset-only update: the MapData built here has no image, and it is what the phone channel
	 * receives.
	 */
	public void relayMapOffset(final int offx,final int offy){
		TransportDataHandler tdb = TransportDataHandler.getHandler();
		// Update the offset of the cached map
		MapData mapData = new MapData();
		mapData.setOffsetX(256-offx-1);
		mapData.setOffsetY(256-offy-1);
		// A local copy of the volatile field is used, then the cached object is changed in place,
		// so a later cached send carries the new offsets with the old image.
		MapData cache = mapDataCached;
		if (cache!= null ) {
			cache.setOffsetX(mapData.getOffsetX());
			cache.setOffsetY(mapData.getOffsetY());
		}

		Log.i("NavstatRelay:mapoffset",mapData.toString()+":"+mapData.getOffsetX()+","+mapData.getOffsetY());
		// Mobile Phone
		tdb.sendMap(mapData);
		
		if(mConnected){
			
			
			PutDataMapRequest dataMap = PutDataMapRequest.create(MAP_OFFSET_PATH);
			dataMap.getDataMap().putInt("OffsetX", (int)mapData.getOffsetX());
			dataMap.getDataMap().putInt("OffsetY", (int)mapData.getOffsetY());
			
			PutDataRequest request = dataMap.asPutDataRequest();
			PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
				    .putDataItem(apiClient, request);
			
			
			pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
				@Override
				public void onResult(DataApi.DataItemResult result) {
					Log.d(TAG, "Sending image was successful: " + result.getStatus()
							.isSuccess());
				}
			});
		}
	}
	

	/**
	 * Conditionally send cached Map
	 * 
	 * return true if sent else false
	 */
	public boolean sendCachedMapDataIfAvailable() {
		// Returns false when no map has been relayed yet; otherwise it sends through
		// TransportDataHandler only, never through the Data Layer.
		MapData cache = mapDataCached;
		if (cache == null)
			return false;
		TransportDataHandler tdb = TransportDataHandler.getHandler();
		Log.i("NavstatRelay:mapchunkcached",cache.toString()+":"+cache.getOffsetX()+","+cache.getOffsetY());
		tdb.sendMap(cache);
		return true;
	}

	static final String WAYPOINTSQUERY = "SELECT PointID as _id,Longitude,Latitude,Elevation,Name,Description,"
			+ "SymbolName,ttime FROM WayPoints";

	public void relayNearestWaypoints(Position pos) {
		// Without a database set, nothing is sent at all, not even an empty list.
		if (bdb==null) return;
		// The query reads six columns, and the WAYPOINTSQUERY constant is not used by it.
		String cols[]={"PointID","Longitude","Latitude","Name","Description","LongDescription"};
		// Order by squared distance from the given position
		String ord="("+ "Longitude - " + pos.lon + ")"
				+ " * " + "(Longitude - " + pos.lon + ")" + " + "
				+ "(Latitude - " + pos.lat + ")"
				+ " * " + "(Latitude - " + pos.lat + ")";
		// Orders by the squared difference in degrees, nearest first. For pos lon 10, lat 60 the
		// clause is (Longitude - 10.0) * (Longitude - 10.0) + (Latitude - 60.0) * (Latitude -
		// 60.0) ASC. Longitude and latitude degrees are weighted equally in this ranking.
		ord=ord+" ASC";
		Cursor cursor = null;
		
		List<Waypoint> list = new ArrayList<Waypoint>(20);
		try {

			// The limit "20" caps the result at twenty rows, matching the list's initial capacity.
			cursor = bdb.getDb().query("WayPoints",cols,null,null,null,null,ord,"20");
			
			// A null cursor returns early, so the finally block runs but nothing is sent.
			if(cursor==null) return;
			
			while(cursor.moveToNext()) {
				Waypoint wp = new Waypoint();
				double lon = cursor.getDouble(cursor.getColumnIndex("Longitude"));
				double lat = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				wp.setPosition(new com.raldalin.app.interfaces.Position(lat,lon));
				float[] dis = new float[3];
				// distanceBetween writes the distance in meters to dis[0] and the initial bearing
				// in degrees to dis[1]; dis[2], the final bearing, is not used.
				Location.distanceBetween(pos.lat,pos.lon,lat,lon,dis);
				wp.setDistanceTo(dis[0]);
				wp.setBearing(dis[1]);
				wp.setName(cursor.getString(cursor.getColumnIndex("Name")));
				wp.setDescription(cursor.getString(cursor.getColumnIndex("Description")));
				wp.setHtmlDescription(cursor.getString(cursor.getColumnIndex("LongDescription")));
				wp.setId(String.valueOf(cursor.getLong(cursor.getColumnIndex("PointID"))));
				list.add(wp);
			}
		}catch(Exception ex2){
			// After an exception the rows read so far stay in the list, and that partial list is
			// still sent below.
			Log.e("NavStatRelay", "Exception finding nearest waypoints", ex2);
		}finally {
			if(cursor!=null) cursor.close();
			cursor=null;
		}
		TransportDataHandler tdb = TransportDataHandler.getHandler();
		// The list is sent through TransportDataHandler only, and it can be empty if no rows
		// matched.
		tdb.sendUserWaypointsList(list);
	}
	
	/**
	 * Send message to the Watch that GPS or TRACKING Turned On or Off
	 */
	public void relayToggles(boolean gpsOn,boolean trackOn){
		TransportDataHandler tdb = TransportDataHandler.getHandler();
        // Two separate responses are sent, GPS first and then tracking, each carrying its own
        // flag.
        tdb.sendGenericResponse(new Response(MessageType.GPS_TOGGLE,gpsOn));
        tdb.sendGenericResponse(new Response(MessageType.TRACKING_TOGGLE,trackOn));
	}

	/**
	 * Process a request from the watch or phone. The request is only
	 * logged and is not consumed.
	 */
	@Override
	public boolean processRequest(Request r) {
		MessageType mt = r.getType();
		if(mt!=null) mt.toString();
		Log.i("NavStatRelay", "processrequest: "+mt);

		// The ordinal is computed and discarded; the method has no branch on the request type.
		if(mt!=null) r.getType().ordinal();
		return false;
	}

	@Override
	public void onError(int state, String detail) {
		Log.w("NavStatRelay.onError", detail+":"+state);
	}

	public BCNMapDatabase getBdb() {
		return bdb;
	}

	public void setBdb(BCNMapDatabase bdb) {
		this.bdb = bdb;
	}
	
	/**
	 * Send Response that MARK WAYPOINT request was completed
	 */
	public void reportWaypointRecording(boolean success){
		Response response = new Response(MessageType.MARK_WAYPOINT_RESPONSE,success);
		TransportDataHandler.getHandler().sendGenericResponse(response);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Setting the flag lets the relay methods start putting data items.
		mConnected = true;
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspension only clears the flag; reconnecting is left to the client, which sets the
		// flag again through onConnected.
		mConnected = false;		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failed connection only logs; mConnected stays as it was.
		Log.i("NavStatRelay","onConnectionFailed: ");
	}

	/**
	 * Volatile because the client callbacks set it while relay methods, including those on the
	 * executor thread, read it.
	 */
	volatile boolean mConnected = false;
	
	public void start(){
		apiClient.connect();
	}
	
	public void stop(){
		// The flag is cleared before disconnecting, so relay calls that come in during the
		// disconnect skip the Data Layer.
		mConnected = false;
		apiClient.disconnect();
	}
	
	/**
	 * Assigned once in the constructor and used for every Data Layer put and for
	 * connect/disconnect.
	 */
	protected GoogleApiClient apiClient;
}
