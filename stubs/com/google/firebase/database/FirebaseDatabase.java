/*
 * Small working replacement for firebase-database (not served): the database is a local JSON tree,
 * read from the class-path resource firebase-database.json (shipped in stubs/); an absent file is
 * an empty tree. Listeners are called on the main thread, as Firebase does.
 */
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final JsonElement root;
    private boolean persistenceEnabled;

    private FirebaseDatabase(JsonElement root) {
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            JsonElement tree = new JsonObject();
            try (InputStream in = FirebaseDatabase.class.getClassLoader().getResourceAsStream("firebase-database.json")) {
                if (in != null) tree = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("firebase-database.json is not valid JSON", e);
            }
            instance = new FirebaseDatabase(tree);
        }
        return instance;
    }

    /** Must come before the first getReference, as in Firebase. */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        persistenceEnabled = enabled;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(root, null);
    }
}
