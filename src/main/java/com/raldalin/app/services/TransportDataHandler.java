/*
 * Queues responses for the watch and dispatches its requests, shared as one instance across the
 * app. The send methods wrap data in a Response and enqueue it, dropping older queued entries of
 * the same type; a Sender thread started by runSender takes responses in order, writes them as
 * Gson JSON bytes on channel 104, and stops on disconnect. dataReceived parses incoming JSON into
 * a Request, answers app-running checks and launch requests itself, then offers the request to
 * registered listeners. shutdownSender stops the thread and discards whatever is still queued, and
 * socket failures reach listeners through handleError.
 */
package com.raldalin.app.services;

import android.util.Log;

import com.raldalin.app.interfaces.MapData;
import com.raldalin.app.interfaces.Request;
import com.raldalin.app.interfaces.Response;
import com.raldalin.app.interfaces.Statistics;
import com.raldalin.app.interfaces.UserLocation;
import com.raldalin.app.interfaces.Waypoint;
import com.raldalin.app.utils.Utility;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import static com.raldalin.app.interfaces.MessageType.CURRENT_LOCATION;
import static com.raldalin.app.interfaces.MessageType.GOTO_DATA;
import static com.raldalin.app.interfaces.MessageType.IS_ANDROID_APP_RUNNING;
import static com.raldalin.app.interfaces.MessageType.LAUNCH_ANDROID_APP;
import static com.raldalin.app.interfaces.MessageType.MAP_DATA;
import static com.raldalin.app.interfaces.MessageType.RADAR_WAYPOINT;
import static com.raldalin.app.interfaces.MessageType.STATISTICS;
import static com.raldalin.app.interfaces.MessageType.USER_MARKED_WAYPOINT;

public class TransportDataHandler {

	/**
	 * processRequest returns true to claim a request, which stops it being offered to later
	 * listeners; onError receives socket failures such as SOCKET_DISCONNECTED.
	 */
	public interface DataRequestListener {
        /*
        Callback for receiving requests
         */
        boolean processRequest(Request request);
        public void onError(int error , String message);
    }

	private static final String TAG = TransportDataHandler.class.getSimpleName();

	/**
     * data structures for filtering and sending
     */
    private LinkedBlockingQueue<Response> sendQueue = new LinkedBlockingQueue<>();
    /**
     * Kept in registration order, which is the order dataReceived tries them in.
     */
    private List<DataRequestListener> listeners = new ArrayList<>();
    private BCNavService.SockConnection connectionSocket;

    private boolean isConnected;
	private Sender senderThread;
    /**
     * Loop flag for Sender, cleared by shutdownSender so the thread ends after its current wait.
     */
    private boolean isRunning = false;

	public static final int SOCKET_DISCONNECTED = 1000;
    public static final int CHANNEL_ID = 104;

	private static TransportDataHandler service;

	private TransportDataHandler(){
	}

	/**
	 * Creates the single instance on the first call; every caller shares its queue, listeners and
	 * socket.
	 */
	public static TransportDataHandler getHandler(){
		if(service==null){
			service = new TransportDataHandler();
		}
		return service;
	}

	/**
	 * Interfaces to send data to Samsung App in watch
	 * @param mapData
	 */
	public void sendMap(MapData mapData) {
		addToSendQueue(new Response(MAP_DATA, mapData));
	}

	/**
	 * Keeps only the newest queued response per type, except for maps: a map with an image
	 * replaces every queued map, while one without an image replaces only queued imageless maps.
	 * For example, with an image map and a plain map queued, adding a plain map leaves the image
	 * map plus the new plain map.
	 */
	private void addToSendQueue(Response response) {
		boolean isMap = false;
		boolean isHires = false;
		if (response.getType() == MAP_DATA) {
			isMap = true;
			MapData map = (MapData) response.getResponse();
			if (map.getImage() != null) {
				isHires = true;
			}
		}
		// The queue's iterator tolerates removals during the loop, so entries can be dropped while
		// scanning.
		Iterator<Response> iterator = sendQueue.iterator();
		while (iterator.hasNext()) {
			Response r = iterator.next();
			if (response.getType() == r.getType()) {
				if (!isMap) {
					sendQueue.remove(r);
				}
				else if(isHires){
					sendQueue.remove(r);
				}
				else {
					MapData oldMap = (MapData) r.getResponse();
					if (oldMap.getImage() == null){
						sendQueue.remove(r);
					}
				}

			}
		}
		// The new response always goes to the tail, after any entries that were kept.
		sendQueue.add(response);
	}

	public void sendCurrentLocation(UserLocation userLocation) {
		addToSendQueue(new Response(CURRENT_LOCATION, userLocation));
	}

	public void sendGotoData(Waypoint waypoint) {
		addToSendQueue(new Response(GOTO_DATA, waypoint));
	}

	public void sendRadarWaypoint(Waypoint waypoint) {
		addToSendQueue(new Response(RADAR_WAYPOINT, waypoint));
	}

	public void sendStatistics(Statistics statistics) {
		addToSendQueue(new Response(STATISTICS, statistics));
	}

	public void sendUserWaypointsList(List<Waypoint> waypointList) {
		addToSendQueue(new Response(USER_MARKED_WAYPOINT, waypointList));
	}

	public void sendGenericResponse(Response response) {
		addToSendQueue(response);
	}


	/**
	 * Interfaces to accept response
	 * @param listener
	 */
	public void addListener(DataRequestListener listener){
		listeners.add(listener);
	}

	public void removeListener(DataRequestListener listener){
		listeners.remove(listener);
	}


	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean connected) {
		this.isConnected = connected;
	}

	/**
	 * Sender is seperated from receiver to handle each independently
	 */

    private class Sender extends Thread {

        @Override
        public void run() {
            Gson gson = new Gson();
            // shutdownSender interrupts a blocked take; the exception is caught below and the loop
            // then exits because isRunning is false.
            while (isRunning) {
                try {
                	if(!connectionSocket.isConnected()){
                		shutdownSender();
                	}
                	// Blocks until a response is queued.
                	Response response = sendQueue.take();
                	if(connectionSocket != null && connectionSocket.isConnected()) {
                    	// The whole response, type included, is serialized to JSON, and the logged
                    	// byte length is exactly what goes over the channel.
                    	byte[] databytes = gson.toJson(response).getBytes();
                    	Log.i("TransportDataHandler:sendingthread","Sending TransportResponse:" +response.toString() 
                    		 +":"+response.getType().toString()+" size="+databytes.length);
                    	
                    	connectionSocket.send(CHANNEL_ID, databytes);
                    }
                	else{
                		// A missing or dropped socket notifies listeners and ends this thread; the
                		// response just taken is not sent.
                		setConnected(false);
                		handleError(SOCKET_DISCONNECTED, "Socket is null or not connected");
                		shutdownSender();
                		isRunning = false;
                	}
                    
                } catch (Exception e) {
                	e.printStackTrace();
                    continue;
                }
            }
        }
    }

    /**
     * Null or empty input is ignored. An IS_ANDROID_APP_RUNNING message gets an immediate reply
     * saying whether the app runs, and LAUNCH_ANDROID_APP starts it; in both cases the request
     * still goes on to the listeners.
     */
    void dataReceived(byte[] data, BCNavService service) {
        if(data == null || data.length ==0){
            return;
        }

        Request request = new Gson().fromJson(new String(data), Request.class);
        boolean isRequest = request != null;
        boolean isAndroidMsg = isRequest && (request.getType()==IS_ANDROID_APP_RUNNING);
        // After this, isRequest is true only for an IS_ANDROID_APP_RUNNING message.
        isRequest &= isAndroidMsg;

        if(isRequest){
            boolean flag = Utility.isBcNavAppRunning(service);
            sendGenericResponse(new Response(IS_ANDROID_APP_RUNNING,flag));
        } else if(request!=null && request.getType()==LAUNCH_ANDROID_APP){
            Utility.launchBcnApp(service);
        }
        // Listeners are tried in order until one returns true; if Gson yields null, each listener
        // is handed null.
        for(DataRequestListener listener:listeners){
            if(listener.processRequest(request)){
                break;
            }
        }
    }

	/**
	 * Callback to notify all the listeners once there is an error in
	 * sockets.
	 * @param error
	 * @param message
	 */
	void handleError(int error , String message){
		// Clearing the socket as well means a later runSender call for any socket is not skipped
		// as already connected.
		setConnected(false);
		connectionSocket = null;
		for(DataRequestListener listener:listeners) {
			listener.onError(error, message);
		}
	}


    /*
    Helper methods for Sender
     */

    void runSender(final BCNavService.SockConnection connSocket) {
        // Setup runs on its own thread so the caller, such as the connection callback, is not held
        // up by the half-second pause.
        Thread sThread = new Thread() {
            public void run() {
                try {
                    // Returns early only when this same socket is already installed and marked
                    // connected.
                    if(isConnected && connectionSocket==connSocket) {
                        Log.d(TAG, "Socket already connected. Exiting");
                        return;
                    }
                    // Stops any earlier sender and empties the queue before the new socket is
                    // installed, so responses queued for the old connection are not sent on the
                    // new one.
                    shutdownSender();
                    Thread.sleep(500);
                    connectionSocket= connSocket;
                    // The shutdown above set senderThread to null, so a fresh Sender starts for
                    // the new socket unless another one was created in the meantime.
                    if(senderThread!=null){
                        return;
                    }
                    senderThread = new Sender();
                    isRunning=true;
                    if(!senderThread.isAlive()){
                        senderThread.start();
                    }
                }catch(Exception e){
                    Log.e(TAG,"runSender crashed",e);
                }
            }
        };
        sThread.start();
    }

    /**
     * Works even when no sender exists; in every case it drops the socket and all queued
     * responses.
     */
    void shutdownSender(){
        try {
            isRunning = false;
            if(senderThread!=null){
            	senderThread.interrupt();
                senderThread = null;
            }
            connectionSocket=null;
            sendQueue.clear();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
