package com.samsung.android.sdk.accessory;

import java.io.IOException;

/**
 * Stand-in for the Samsung accessory SDK's SASocket (not served): one connection between an
 * agent and a peer (SAPeerAgent). send hands the bytes to the peer; the peer's bytes arrive in
 * onReceive.
 */
public abstract class SASocket {

    public static final int CONNECTION_LOST_PEER_DISCONNECTED = 513;

    private SAPeerAgent peer;

    protected SASocket(String name) {
    }

    void attach(SAPeerAgent peer) {
        this.peer = peer;
        peer.socket = this;
    }

    public boolean isConnected() {
        return peer != null;
    }

    public void send(int channelId, byte[] data) throws IOException {
        SAPeerAgent p = peer;
        if (p == null) {
            throw new IOException("socket is not connected");
        }
        p.deliver(channelId, data);
    }

    public void close() {
        SAPeerAgent p = peer;
        peer = null;
        if (p != null) {
            p.socket = null;
        }
    }

    void connectionLost(int reason) {
        peer = null;
        onServiceConnectionLost(reason);
    }

    public abstract void onError(int channelId, String errorString, int error);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
