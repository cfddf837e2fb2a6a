/*
 * Fetches map tiles on an executor and hands each finished tile to a consumer through a shared
 * queue. requestAsync counts the request and submits runRequest, which asks the retriever for the
 * tile and adds a TileResult to tilesResultQueue unless the render parameters have been cancelled.
 * The counter drops only when the consumer calls markOneUsed, so isDone turns true once the
 * consumer has marked every requested tile as used.
 */
package com.garnevik.backcountrynavigator.map.view;

import android.graphics.Rect;

import com.garnevik.backcountrynavigator.tile.RenderableTile;
import com.garnevik.backcountrynavigator.tile.TileID;
import com.garnevik.backcountrynavigator.tile.TileRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class TileRequestor {
//this sends the actual request to the retreiver for the tiles
    private RenderParams param;
    /**
     * Worker threads add to this and the consumer drains it; a LinkedBlockingQueue lets the two
     * sides work concurrently.
     */
    public LinkedBlockingQueue<TileResult> tilesResultQueue = new LinkedBlockingQueue<TileResult>();
    AtomicInteger pendingTiles = new AtomicInteger(0);
    private TileRetriever retriever;

    public TileRequestor(TileRetriever r, RenderParams p) {
        this.retriever = r;
        this.param = p;
    }


    /**
     * Returns the count left after this tile, so zero means the last pending tile has been used.
     */
    public int markOneUsed() {
        return pendingTiles.decrementAndGet();
    }

    public void requestAsync(final TileID tid, final Rect r, ExecutorService executor) {
        // Counting before submitting means isDone cannot report zero while a task is queued but
        // not yet started.
        pendingTiles.incrementAndGet();
        executor.submit(
            new Runnable() {
                @Override
                public void run() {
                    runRequest(tid, r);
                }
            }
        );

    }

    public boolean isDone() {
        return pendingTiles.get() == 0;
    }

    void runRequest(TileID id, Rect rect) {
        if (param.isCancelled.get()) {
            return;
        }
        RenderableTile tile = retriever.getTile(id);
        // Checked again after the fetch, because getTile can take long and a cancel during it
        // should drop the result.
        if (param.isCancelled.get()) {
            return;
        }
        TileResult tr = new TileResult();
        tr.rect = rect;
        tr.tid = id;
        tr.tile = tile;
        tilesResultQueue.add(tr);
    }

    public class TileResult {
        public Rect rect;
        public TileID tid;
        public RenderableTile tile;
    }
}
