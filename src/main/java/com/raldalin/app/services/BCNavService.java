/*
 * Runs as a Samsung Accessory provider agent that accepts watch connections and passes their
 * traffic to the shared TransportDataHandler. onCreate initializes the accessory SDK and stops the
 * service when the device cannot support it. Each accepted SockConnection is stored in a map under
 * a small id, marked connected on the handler and given to runSender for outgoing data, while
 * incoming bytes go to dataReceived with this service as context. Lost connections and agent
 * errors mark the handler disconnected and stop its sender, and closeConnection closes and removes
 * every stored socket.
 */
package com.raldalin.app.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.garnevik.backcountrynavigator.library.R;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BCNavService extends SAAgent {

    public static final String TAG = "BCNavService";
    /**
     * Same value as TransportDataHandler.CHANNEL_ID, the channel the sender thread writes to.
     */
    public static final int BCNAV_CHANNEL_ID = 104;
    public static final int INITIAL_IMAGE_INDEX = -1;

    public static final int REASON_OK = 0;

    private SA mAccessory;

    /**
     * Created on the first successful connection, so it stays null until then; keyed by each
     * socket's mConnectionId.
     */
    private HashMap<Integer, SockConnection> mConnectionsMap = null;
    private TransportDataHandler handler = TransportDataHandler.getHandler();
    private final IBinder mBinder = new LocalBinder();

    public BCNavService() {
        // Registers SockConnection as the socket class the agent uses for connections it accepts.
        super(TAG, SockConnection.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate of smart view Provider Service");
        mAccessory = new SA();
        try {
            mAccessory.initialize(this);
        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            if (processUnsupportedException(e) == true) {
                return;
            }
        } catch (Exception e1) {
            Log.e(TAG, "Cannot initialize SAccessory package.");
            e1.printStackTrace();
            stopSelf();
        }
    }

    /**
     * Logs the SDK failure and returns false only for LIBRARY_UPDATE_IS_RECOMMENDED; the vendor
     * and device cases also stop the service, while a missing or outdated library is only logged.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        e.printStackTrace();
        int errType = e.getType();
        if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            Log.e(TAG, "This device does not support SAccessory.");
            stopSelf();
        } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            Log.e(TAG, "You need to install SAccessory package to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            Log.e(TAG, "You need to update SAccessory package to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            Log.e(TAG, "We recommend that you update your Samsung Accessory software before using this application.");
            return false;
        }
        return true;
    }

    @Override
    public void onLowMemory() {
        Log.e(TAG, "onLowMemory  has been hit better to do  graceful  exit now");
        android.widget.Toast.makeText(getBaseContext(), "!!!onLowMemory!!!", android.widget.Toast.LENGTH_LONG).show();
        super.onLowMemory();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service Stopped.");
    }

    /**
     * Copies the keys first so entries can be removed from the map while looping; it returns true
     * in every case, including when no connection was ever made.
     */
    public boolean closeConnection() {
        if (mConnectionsMap != null) {
            List<Integer> list = new ArrayList<Integer>(mConnectionsMap.keySet());
            for (Integer key : list) {
                Log.i(TAG, "KEYS found are" + key);
                SockConnection mConnection = mConnectionsMap.get(key);
                mConnection.close();
                mConnectionsMap.remove(key);
            }
        }
        return true;
    }

    /**
     * Called when the connection is accepted and the connection is ready to
     * send a message receive a message.
     *
     */
    @Override
    protected void onServiceConnectionResponse(SASocket uSocket, int result) {
        if (result == CONNECTION_SUCCESS) {
            if (uSocket != null) {
                SockConnection uHandler = (SockConnection) uSocket;
                if (mConnectionsMap == null) {
                    mConnectionsMap = new HashMap<Integer, SockConnection>();
                }
                // Keeps only the low 8 bits of the clock, so ids range from 0 to 255; for example,
                // a time ending in 1234 ms gives 1234 & 255 = 210.
                uHandler.mConnectionId = (int) (System.currentTimeMillis() & 255);
                Log.d(TAG, "onServiceConnection connectionID = " + uHandler.mConnectionId);
                mConnectionsMap.put(uHandler.mConnectionId, uHandler);
                // The handler is marked connected before runSender, which skips setup only when it
                // is already connected to this same socket.
                handler.setConnected(true);
                handler.runSender(uHandler);
                Toast.makeText(getBaseContext(), getString(R.string.connection_established), Toast.LENGTH_LONG).show();
            } else {
                Log.e(TAG, "SASocket object is null");
            }
        } else {
            Log.e(TAG, "onServiceConnectionResponse result error =" + result);
        }
    }

    @Override
    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
        Log.i(TAG, "onPeerAgentAvailable: Use this info when you want provider to initiate peer id = " + peerAgent.getPeerId());
        Log.i(TAG, "onPeerAgentAvailable: Use this info when you want provider to initiate peer name= " + peerAgent.getAccessory().getName());
    }

    @Override
    protected void onError(String errorMessage, int errorCode) {
        Log.e(TAG, "ERROR: " + errorCode + ": " + errorMessage);
        // An agent-level error stops outgoing traffic the same way a lost connection does, but
        // leaves mConnectionsMap untouched.
        handler.setConnected(false);
        handler.shutdownSender();
    }

    @Override
    protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int status) {
        Log.i(TAG, "Peer Updated with status : " + status);
    }

    public class LocalBinder extends Binder {
        public BCNavService getService() {
            // Return this instance of LocalService so clients can call public
            // methods
            return BCNavService.this;
        }
    }

    public class SockConnection extends SASocket {
        public static final String TAG = "SockConnection";
        /**
         * Assigned in onServiceConnectionResponse and used to remove this socket from
         * mConnectionsMap once it is lost.
         */
        private int mConnectionId;

        public SockConnection() {
            super(SockConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorString, int Error) {
            Log.e(TAG, "Connection is not alive " + "ERROR: " + errorString + "  " + Error);
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            Log.i(TAG, "onReceive ENTER channel = " + channelId);
            // Passes the service itself so request handling has an Android context for checking on
            // and launching the app.
            handler.dataReceived(data, BCNavService.this);
        }

        @Override
        public void onServiceConnectionLost(int reason) {
            Log.e(TAG, "onServiceConectionLost  for peer = " + mConnectionId + "error code =" + reason);
            if (mConnectionsMap != null) {
                mConnectionsMap.remove(mConnectionId);
            }
            handler.setConnected(false);
            handler.shutdownSender();
        }
    }

}
