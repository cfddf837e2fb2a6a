/*
 * Part of the small firebase-database replacement (see FirebaseDatabase): a path in the local
 * JSON tree.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.Set;

/**
 * Each listener gets one snapshot of its path, looked up in the unchanging tree when the posted
 * call runs; Firebase calls again on each change.
 */
public class DatabaseReference {
    private static final Set<ValueEventListener> active = new HashSet<>();
    private final JsonElement root;
    private final String path;

    DatabaseReference(JsonElement root, String path) {
        this.root = root;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(root, path == null ? name : path + "/" + name);
    }

    /**
     * Empty here; Firebase keeps this path synced.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (active) {
            active.add(listener);
        }
        deliver(listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        deliver(listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (active) {
            active.remove(listener);
        }
    }

    private void deliver(final ValueEventListener listener, final boolean single) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (active) {
                if (!single && !active.contains(listener)) return;
            }
            listener.onDataChange(new DataSnapshot(key(), find()));
        });
    }

    private String key() {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    private JsonElement find() {
        JsonElement node = root;
        if (path == null) return node;
        for (String name : path.split("/")) {
            if (node == null || !node.isJsonObject()) return null;
            node = node.getAsJsonObject().get(name);
        }
        return node;
    }
}
