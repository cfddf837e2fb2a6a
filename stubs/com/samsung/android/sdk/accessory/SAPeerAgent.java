package com.samsung.android.sdk.accessory;

/**
 * Stand-in for the Samsung accessory SDK's SAPeerAgent (not served): the watch side of a
 * connection. A peer is connected with SAAgent.connectPeer; it then sends bytes to the agent's
 * socket with send and receives what the socket sends through its Receiver.
 */
public class SAPeerAgent {

    /**
     * Gets the messages the agent's socket sends to this peer.
     */
    public interface Receiver {
        void onReceive(int channelId, byte[] data);
    }

    private final String peerId;
    private final SAPeerAccessory accessory;
    private Receiver receiver;
    SASocket socket;

    public SAPeerAgent(String peerId, String accessoryName, Receiver receiver) {
        this.peerId = peerId;
        this.accessory = new SAPeerAccessory(accessoryName);
        this.receiver = receiver;
    }

    public String getPeerId() {
        return peerId;
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    /**
     * Sends bytes from the watch to the connected socket.
     */
    public void send(int channelId, byte[] data) {
        SASocket s = socket;
        if (s == null || !s.isConnected()) {
            throw new IllegalStateException("peer " + peerId + " is not connected");
        }
        s.onReceive(channelId, data);
    }

    /**
     * The watch drops the connection: the socket reports the loss.
     */
    public void disconnect() {
        SASocket s = socket;
        socket = null;
        if (s != null && s.isConnected()) {
            s.connectionLost(SASocket.CONNECTION_LOST_PEER_DISCONNECTED);
        }
    }

    void deliver(int channelId, byte[] data) {
        if (receiver != null) {
            receiver.onReceive(channelId, data);
        }
    }
}
