/*
 * Part of the small firebase-database replacement (see FirebaseDatabase): a node of the JSON tree.
 * Children come in key order (integer keys first, numerically), values are converted with Gson.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final JsonElement node;

    DataSnapshot(String key, JsonElement node) {
        this.key = key;
        this.node = node == null || node.isJsonNull() ? null : node;
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node != null && node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : node.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        } else if (node != null && node.isJsonArray()) {
            for (int i = 0; i < node.getAsJsonArray().size(); i++) {
                children.add(new DataSnapshot(String.valueOf(i), node.getAsJsonArray().get(i)));
            }
        }
        children.sort((a, b) -> compareKeys(a.key, b.key));
        return children;
    }

    /** A String, Long, Double or Boolean for a leaf, a Map or List for a branch, or null. */
    public Object getValue() {
        if (node == null) return null;
        if (node.isJsonPrimitive()) {
            JsonPrimitive p = node.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) {
                double d = p.getAsDouble();
                return d == Math.rint(d) && !p.getAsString().contains(".") ? (Object) p.getAsLong() : (Object) d;
            }
            return p.getAsString();
        }
        return new Gson().fromJson(node, Object.class);
    }

    public <T> T getValue(Class<T> valueType) {
        return node == null ? null : new Gson().fromJson(node, valueType);
    }

    private static int compareKeys(String a, String b) {
        boolean ia = a.matches("-?\\d{1,18}"), ib = b.matches("-?\\d{1,18}");
        if (ia && ib) return Long.compare(Long.parseLong(a), Long.parseLong(b));
        if (ia != ib) return ia ? -1 : 1;
        return a.compareTo(b);
    }
}
