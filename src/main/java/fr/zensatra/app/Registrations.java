/*
 * Keeps two private SharedPreferences files keyed by instance: one holds each registration as JSON
 * text, the other holds its display name. Writes use apply(), which updates the in-memory values
 * at once and writes to disk later. remove clears an instance from both files, and all rebuilds
 * every stored registration into one object keyed by instance.
 */
package fr.zensatra.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import java.util.Map;

import org.json.JSONException;

/**
 * Stores the endpoints the app has registered and the name given for each instance.
 * Used by both the plugin and the service.
 */
final class Registrations {

    private static final String ENDPOINTS = "ec_push_endpoints";
    private static final String NAMES = "ec_push_names";

    private Registrations() {}

    /**
     * Overwrites any earlier registration for the same instance.
     */
    static void save(Context context, String instance, JSObject registration) {
        preferences(context, ENDPOINTS).edit()
            .putString(instance, registration.toString())
            .apply();
    }

    static void saveName(Context context, String instance, String name) {
        preferences(context, NAMES).edit().putString(instance, name).apply();
    }

    /**
     * Returns null when no name was saved for the instance.
     */
    static String name(Context context, String instance) {
        return preferences(context, NAMES).getString(instance, null);
    }

    static void remove(Context context, String instance) {
        preferences(context, ENDPOINTS).edit().remove(instance).apply();
        preferences(context, NAMES).edit().remove(instance).apply();
    }

    static JSObject all(Context context) {
        JSObject result = new JSObject();
        for (Map.Entry<String, ?> entry : preferences(context, ENDPOINTS).getAll().entrySet()) {
            try {
                // Values were stored as strings, so String.valueOf gives back the JSON text. For
                // example, key "z1" holding the endpoint JSON becomes result.z1 as a nested
                // object.
                result.put(entry.getKey(), new JSObject(String.valueOf(entry.getValue())));
            } catch (JSONException ignored) {
                // Skips an entry that isn't valid JSON.
            }
        }
        return result;
    }

    private static SharedPreferences preferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
