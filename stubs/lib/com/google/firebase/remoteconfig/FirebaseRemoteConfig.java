/*
 * Stand-in for FirebaseRemoteConfig of Firebase Remote Config (com.google.firebase:firebase-config),
 * which is not served here. Only the members the app calls. The "server" of this stand-in is the
 * JVM's system properties: fetch() reads every property named "remoteconfig.KEY" as the value of
 * KEY, and activateFetched() makes the fetched values the ones getString returns.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    static final String PROPERTY_PREFIX = "remoteconfig.";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // Kept but never read; the library's settings change how its fetches are throttled.
        this.settings = settings;
    }

    public synchronized Task<Void> fetch() {
        Map<String, String> values = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PROPERTY_PREFIX)) {
                values.put(name.substring(PROPERTY_PREFIX.length()), System.getProperty(name));
            }
        }
        fetched = values;
        // Completes at once and never fails or is throttled, where the library's fetch is an
        // asynchronous network call.
        return Tasks.forResult(null);
    }

    /** Returns true when fetched values were there to activate. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    /** The active value, or "" when the key has none (as the service does). */
    public synchronized String getString(String key) {
        String value = active.get(key);
        return value != null ? value : "";
    }
}
