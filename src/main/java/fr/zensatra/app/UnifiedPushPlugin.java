/*
 * Exposes push registration to the web layer and connects it to callbacks that arrive in
 * AlertsService. register first makes sure a distributor is selected, then keeps the call in a
 * static map keyed by instance. The service's endpoint or failed call later takes the call out and
 * resolves or rejects it. An endpoint with no waiting call goes to the listeners of the last
 * loaded plugin. Notification taps arrive as intent extras: opened reads them once on launch, or
 * they are forwarded as an "opened" event when the activity is already running.
 */
package fr.zensatra.app;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.unifiedpush.android.connector.UnifiedPush;

/**
 * The interface the frontend uses to reach the UnifiedPush connector.
 */
@CapacitorPlugin(
    name = "UnifiedPush",
    permissions = {
        @Permission(alias = UnifiedPushPlugin.NOTIFICATIONS, strings = {
            android.Manifest.permission.POST_NOTIFICATIONS,
        })
    }
)
public class UnifiedPushPlugin extends Plugin {

    static final String NOTIFICATIONS = "notifications";
    static final String EXTRA_INSTANCE = "fr.zensatra.app.push.instance";
    static final String EXTRA_URL = "fr.zensatra.app.push.url";

    // Register calls waiting for their endpoint, at most one per instance. The map is shared
    // through static methods and every access synchronizes on the map itself.
    private static final Map<String, PluginCall> pending = new HashMap<>();
    // Weak so the plugin instance isn't kept alive by this field. While it is empty, endpoint
    // renewals are not delivered.
    private static WeakReference<UnifiedPushPlugin> loaded = new WeakReference<>(null);

    @Override
    public void load() {
        loaded = new WeakReference<>(this);
    }

    /** Asks for permission to display notifications (Android 13+). */
    @PluginMethod
    public void permit(PluginCall call) {
        // Below Android 13 notifications need no runtime permission, so the call resolves granted:
        // true without prompting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState(NOTIFICATIONS) == PermissionState.GRANTED) {
            call.resolve(granted(true));
        } else {
            // "permitted" names the callback method below. Capacitor calls it with the same call
            // once the user answers.
            requestPermissionForAlias(NOTIFICATIONS, call, "permitted");
        }
    }

    @PermissionCallback
    private void permitted(PluginCall call) {
        // A denial resolves granted: false rather than rejecting the call.
        call.resolve(granted(getPermissionState(NOTIFICATIONS) == PermissionState.GRANTED));
    }

    /**
     * Registers the app with the distributor and resolves the call once the endpoint
     * arrives. If no distributor is in use yet and there is more than one, the user is
     * asked to pick one.
     */
    @PluginMethod
    public void register(PluginCall call) {
        String instance = call.getString("instance");
        String vapid = call.getString("vapid");
        // name defaults to an empty string. It is saved as the zone's display name and also passed
        // to the connector.
        String name = call.getString("name", "");
        if (instance == null || vapid == null) {
            call.reject("instance and vapid are required");
            return;
        }

        List<String> distributors = UnifiedPush.getDistributors(getContext());
        if (distributors.isEmpty()) {
            call.reject("No UnifiedPush distributor on this phone", "NO_DISTRIBUTOR");
            return;
        }

        // The boolean says whether a distributor is now in use. Each lambda returns Unit.INSTANCE
        // because the callbacks are Kotlin functions.
        UnifiedPush.tryUseCurrentOrDefaultDistributor(getActivity(), chosen -> {
            if (chosen) {
                registerWith(call, instance, vapid, name);
                return Unit.INSTANCE;
            }
            if (distributors.size() == 1) {
                // Only one distributor: save it directly.
                UnifiedPush.saveDistributor(getContext(), distributors.get(0));
                registerWith(call, instance, vapid, name);
                return Unit.INSTANCE;
            }
            // There is more than one distributor and none is chosen, so a picker is shown and the
            // call stays open until the user answers.
            UnifiedPush.tryPickDistributor(getActivity(), picked -> {
                if (picked) {
                    registerWith(call, instance, vapid, name);
                } else {
                    call.reject("No distributor chosen", "NO_DISTRIBUTOR");
                }
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    private void registerWith(PluginCall call, String instance, String vapid, String name) {
        Registrations.saveName(getContext(), instance, name);

        PluginCall earlier;
        synchronized (pending) {
            // A second register for the same instance, made before the endpoint arrives, takes the
            // slot. The earlier call is rejected so it doesn't stay open forever.
            earlier = pending.put(instance, call);
        }
        if (earlier != null) {
            earlier.reject("Replaced by a newer registration", "FAILED");
        }

        try {
            // The endpoint comes back asynchronously through AlertsService.onNewEndpoint, which
            // resolves the stored call.
            UnifiedPush.register(getContext(), instance, name, vapid);
        } catch (Exception error) {
            // Takes the call back out so a later endpoint or failure for this instance doesn't
            // reach a call that was already rejected.
            take(instance);
            call.reject(error.getMessage(), "FAILED");
        }
    }

    @PluginMethod
    public void unregister(PluginCall call) {
        String instance = call.getString("instance");
        if (instance == null) {
            call.reject("instance is required");
            return;
        }
        // Stored data is removed right away. onUnregistered removes it again when the connector
        // reports back.
        UnifiedPush.unregister(getContext(), instance);
        Registrations.remove(getContext(), instance);
        call.resolve();
    }

    /** Which zones this app has registered. */
    @PluginMethod
    public void registrations(PluginCall call) {
        JSObject result = new JSObject();
        result.put("instances", Registrations.all(getContext()));
        call.resolve(result);
    }

    /** The zone page this launch asks for, or an empty object. Cleared once read. */
    @PluginMethod
    public void opened(PluginCall call) {
        Intent intent = getActivity().getIntent();
        JSObject opened = openedFrom(intent);
        if (opened != null) {
            // Not handed out twice.
            intent.removeExtra(EXTRA_INSTANCE);
            intent.removeExtra(EXTRA_URL);
        }
        call.resolve(opened != null ? opened : new JSObject());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // The app was already running and the user tapped a notification.
        JSObject opened = openedFrom(intent);
        if (opened != null) {
            // retainUntilConsumed is true, so the event is kept for a listener added later.
            notifyListeners("opened", opened, true);
        }
    }

    // Called by AlertsService for each new endpoint, including renewals that arrive while no
    // register call is waiting.
    static void endpoint(String instance, JSObject message) {
        PluginCall call = take(instance);
        if (call != null) {
            call.resolve(message);
            return;
        }

        // No call is waiting for it: tell the listeners about the new endpoint.
        UnifiedPushPlugin plugin = loaded.get();
        if (plugin != null) {
            JSObject renewal = new JSObject();
            renewal.put("instance", instance);
            renewal.put("endpoint", message.getString("endpoint"));
            renewal.put("p256dh", message.getString("p256dh"));
            renewal.put("auth", message.getString("auth"));
            plugin.notifyListeners("endpoint", renewal, true);
        }
    }

    static void failed(String instance, String reason) {
        // With no waiting call the failure is dropped, and no listener event is sent.
        PluginCall call = take(instance);
        if (call != null) {
            call.reject("Registration failed: " + reason, "FAILED");
        }
    }

    private static PluginCall take(String instance) {
        synchronized (pending) {
            return pending.remove(instance);
        }
    }

    private static JSObject openedFrom(Intent intent) {
        // Both extras are required. After opened has cleared them, this returns null for the same
        // intent.
        String instance = intent == null ? null : intent.getStringExtra(EXTRA_INSTANCE);
        String url = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        if (instance == null || url == null) return null;

        JSObject opened = new JSObject();
        opened.put("instance", instance);
        opened.put("url", url);
        return opened;
    }

    private static JSObject granted(boolean granted) {
        JSObject result = new JSObject();
        result.put("granted", granted);
        return result;
    }
}
