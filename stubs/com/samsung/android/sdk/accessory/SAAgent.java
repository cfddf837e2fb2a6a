package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the Samsung accessory SDK's SAAgent (not served): a Service that accepts peers.
 * connectPeer makes a socket of the class given to the constructor (an inner class gets this
 * agent as its outer instance), joins it to the peer and reports it through
 * onServiceConnectionResponse.
 */
public abstract class SAAgent extends Service {

    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_FAILURE_NETWORK = 1793;

    private final String name;
    private final Class<? extends SASocket> socketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.name = name;
        this.socketClass = socketClass;
    }

    /**
     * A watch asks to connect: the agent gets a new socket joined to the peer, or a failure.
     */
    public void connectPeer(SAPeerAgent peer) {
        SASocket socket;
        try {
            Class<?> outer = socketClass.getEnclosingClass();
            if (outer != null && !Modifier.isStatic(socketClass.getModifiers())) {
                Constructor<? extends SASocket> c = socketClass.getDeclaredConstructor(outer);
                c.setAccessible(true);
                socket = c.newInstance(this);
            } else {
                Constructor<? extends SASocket> c = socketClass.getDeclaredConstructor();
                c.setAccessible(true);
                socket = c.newInstance();
            }
        } catch (Exception e) {
            onError(name + ": cannot create socket " + e, CONNECTION_FAILURE_NETWORK);
            onServiceConnectionResponse(null, CONNECTION_FAILURE_NETWORK);
            return;
        }
        socket.attach(peer);
        onServiceConnectionResponse(socket, CONNECTION_SUCCESS);
    }

    protected void onServiceConnectionResponse(SASocket socket, int result) {
    }

    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
    }

    protected void onError(String errorMessage, int errorCode) {
    }

    protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int status) {
    }
}
