/*
 * Relays peer-agent results from the adapter callback to the owning SAAgent. Find-peer responses
 * are posted to the agent's c_3 and handled there: one callback per peer on success, or a single
 * null callback carrying the code otherwise. Peer updates are forwarded directly on the calling
 * thread, one callback per peer, tagged 1 or 2.
 */
package com.samsung.android.sdk.accessory;

import android.util.Log;

import com.samsung.accessory.api.SAAdapter;

import java.util.Iterator;
import java.util.List;

final class SAAgent$3 implements SAAdapter.c {
    final SAAgent val$a;

    SAAgent$3(SAAgent agent) {
        this.val$a = agent;
    }

    @Override
    public final void a(final int code, final List<SAPeerAgent> peers) {
        // If c_3 is null, the find response is dropped and no callback reaches the agent.
        if (this.val$a.c_3 != null) {
            this.val$a.c_3.post(new Runnable() {
                @Override
                public final void run() {
                    // access$7300 runs before any result is delivered, in both branches.
                    SAAgent.access$7300(SAAgent$3.this.val$a);
                    Iterator<SAPeerAgent> iterator;
                    SAPeerAgent peer;
                    // Code 0 delivers each peer with status 0, so an empty list produces no
                    // callback at all.
                    if (code == 0) {
                        iterator = peers.iterator();

                        while(iterator.hasNext()) {
                            peer = iterator.next();
                            Log.i(SAAgent.a_3, "onFindPeerAgentResponse : PEER_AGENT_FOUND for service " + this.getClass().getSimpleName());
                            SAAgent$3.this.val$a.onFindPeerAgentResponse(peer, 0);
                        }
                    } else {
                        Log.d(SAAgent.a_3, "no matching peers found  send  null  to indicate UI");
                        // Any nonzero code is passed through unchanged, paired with a null peer.
                        SAAgent$3.this.val$a.onFindPeerAgentResponse(null, code);
                    }

                }
            });
        }

    }

    @Override
    public final void b(int code, List<SAPeerAgent> peers) {
        // Codes other than 1 and 2 are silently ignored.
        if (code == 1) {
            Iterator<SAPeerAgent> availableIterator = peers.iterator();

            while(availableIterator.hasNext()) {
                SAPeerAgent availablePeer = availableIterator.next();
                Log.i(SAAgent.a_3, "onPeerAgentUpdated : PEER_AGENT_AVAILABLE for service " + this.getClass().getSimpleName());
                this.val$a.onPeerAgentUpdated(availablePeer, 1);
            }
        } else if (code == 2) {
            Iterator<SAPeerAgent> unavailableIterator = peers.iterator();

            while(unavailableIterator.hasNext()) {
                SAPeerAgent unavailablePeer = unavailableIterator.next();
                Log.i(SAAgent.a_3, "onPeerAgentUpdated : PEER_AGENT_UNAVAILABLE for service " + this.getClass().getSimpleName());
                this.val$a.onPeerAgentUpdated(unavailablePeer, 2);
            }
        }

    }
}
