/*
 * Runs MainActivity under Robolectric and drives the UnifiedPush plugin as the frontend would: it
 * posts JSON messages through the WebView's androidBridge interface and reads each reply from the
 * last JavaScript the bridge evaluated. Plugin work runs on the CapacitorPlugins looper and the
 * main looper, which idle() drains by hand. Push events arrive as started services, which settle()
 * runs one at a time through AlertsService. Distributor plays the distributor app and encrypt()
 * plays the push server, so a test can go from register to a shown notification. Every post
 * advances a shared callback counter, and sent() finds a reply only if it is the bridge's latest
 * message.
 */
package fr.zensatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.google.crypto.tink.apps.webpush.WebPushHybridEncrypt;

import distributor.Distributor;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android does and plays its frontend through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Sent as the vapid option of every register call and accepted by the connector; the test that
     * passes "not a key" instead expects a FAILED rejection.
     */
    private static final String VAPID =
        "BIDuGVeIn0sdwjWZ1e7pFfzItwTofczdAgAPmxGfrRRgSlI0SGVIxvXvDLEjhjhU2GrvSMv-A270adPpzAlBtqA";

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    /**
     * Source of callback ids. JUnit makes a new instance for each test, so ids restart at "1" in
     * every test.
     */
    private int callbacks;

    void launch(Intent intent) {
        // setup() takes the activity through creation to resume. A later launch replaces
        // controller, so post and sent then talk to the new activity's bridge.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    void launch() {
        launch(new Intent(app, MainActivity.class));
    }

    /** Posts a plugin call as Capacitor's JavaScript does; answers its callback id. */
    String post(String method, String options) {
        // Pre-increment, so the first post of a test gets id "1". Listener ids stay fixed, and
        // later events reuse them.
        String id = String.valueOf(++callbacks);
        ((MessageHandler) shadowOf(controller.get().getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"UnifiedPush\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // Drains the loopers so the plugin method has run before the id is returned. Services it
        // started are not run here; call and settle do that.
        idle();
        return id;
    }

    /** Posts a call, runs what it starts and answers what the bridge sent back. */
    JSONObject call(String method, String options) throws Exception {
        String id = post(method, options);
        // Needed when the call reaches the distributor: the answer comes back as a started service
        // that must run before the call resolves.
        settle();
        return sent(id);
    }

    /** The bridge's last message to the WebView, when it is for this callback; else null. */
    JSONObject sent(String id) throws Exception {
        String script = shadowOf(controller.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        // The script has the form f({...}); the JSON runs from the first '(' to just before the
        // closing ')'. For "f({\"callbackId\":\"2\"})" this gives {"callbackId":"2"}.
        JSONObject sent = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
        // Only the latest message is checked, so an earlier reply to this id counts as absent and
        // yields null.
        return id.equals(sent.getString("callbackId")) ? sent : null;
    }

    void idle() {
        // Three rounds let work pass from the plugin thread to the main looper and back, for
        // example a dialog answer that then resolves the call. A longer chain is left pending.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only the live CapacitorPlugins thread is drained. After a relaunch, the thread
                // of an earlier bridge may have stopped, and its looper is skipped.
                if (looper.getThread().getName().equals("CapacitorPlugins") && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Does the host's part: runs each push service started, as its intent-filter finds it. */
    void settle() {
        idle();
        // The loop idles after each service, so broadcasts that a service sends, and any services
        // they start in turn, are handled before it ends.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; idle()) {
            // Checks that the started intent resolves to AlertsService through the manifest's
            // intent-filter, as the system would find it.
            assertEquals(AlertsService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
            // flags 0 and startId 1; each intent gets its own service instance.
            Robolectric.buildService(AlertsService.class, started).create().startCommand(0, 1);
        }
    }

    /**
     * A launch intent carrying the instance and page extras that a notification tap delivers.
     */
    private Intent zone(String instance, String url) {
        return new Intent(app, MainActivity.class)
            .putExtra(UnifiedPushPlugin.EXTRA_INSTANCE, instance)
            .putExtra(UnifiedPushPlugin.EXTRA_URL, url);
    }

    @Test
    public void permitAsksForTheNotificationPermissionUntilGranted() throws Exception {
        launch();
        String id = post("permit", "{}");
        // post has already reached the point where the plugin asked for the permission, so the
        // request can be read before any answer.
        PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED, so the pending call resolves with granted false.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        idle();
        assertFalse(sent(id).getJSONObject("data").getBoolean("granted"));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, permit resolves true through call with no request
        // handled.
        assertTrue(call("permit", "{}").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void registrationsListsEachSavedRegistrationUnderItsInstance() throws Exception {
        launch();
        // Writes through Registrations directly, so this lists saved entries without any
        // distributor.
        Registrations.save(app, "north", new JSObject().put("endpoint", "1"));
        Registrations.save(app, "south", new JSObject().put("endpoint", "2"));
        assertEquals(2, instances().length());
        assertEquals("2", instances().getJSONObject("south").getString("endpoint"));
    }

    @Test
    public void openedHandsOutTheLaunchedZonePageOnce() throws Exception {
        launch(zone("north", "north.html"));
        // A second opened call in the same launch gets an empty object, so the launch page is
        // handed out only once.
        assertEquals("{\"instance\":\"north\",\"url\":\"north.html\"}", call("opened", "{}").getString("data"));
        assertEquals("{}", call("opened", "{}").getString("data"));

        // An intent without an instance gives no page, even though a URL is present.
        launch(zone(null, "north.html"));
        assertEquals("{}", call("opened", "{}").getString("data"));
    }

    @Test
    public void aTapWhileRunningFiresTheOpenedEvent() throws Exception {
        launch();
        String listener = post("addListener", "{\"eventName\":\"opened\"}");
        // newIntent plays a tap that arrives while the activity is already running; the reply
        // reuses the listener's callback id.
        controller.newIntent(zone("south", "south.html"));
        idle();
        assertEquals("south.html", sent(listener).getJSONObject("data").getString("url"));
    }

    private static String options(String instance, String vapid) {
        return "{\"instance\":\"" + instance + "\",\"vapid\":\"" + vapid + "\",\"name\":\"North\"}";
    }

    private JSONObject register(String instance) throws Exception {
        return call("register", options(instance, VAPID)).getJSONObject("data");
    }

    private JSONObject instances() throws Exception {
        return call("registrations", "{}").getJSONObject("data").getJSONObject("instances");
    }

    private static String error(JSONObject sent) throws Exception {
        JSONObject error = sent.getJSONObject("error");
        return error.optString("code") + ": " + error.getString("message");
    }

    /** What a push server sends for this registration (RFC 8291). */
    private static byte[] encrypt(JSONObject registration, String payload) throws Exception {
        return new WebPushHybridEncrypt.Builder()
            .withAuthSecret(Base64.decode(registration.getString("auth"), Base64.URL_SAFE))
            .withRecipientPublicKey(Base64.decode(registration.getString("p256dh"), Base64.URL_SAFE))
            .build()
            .encrypt(payload.getBytes(), null);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void registerResolvesWithTheEndpointOnceItArrives() throws Exception {
        // Only one distributor is installed, and no dialog is answered here, yet register
        // resolves.
        Distributor.install("org.example.distributor");
        launch();
        // The resolved data must equal what registrations later lists for the instance.
        JSONObject registration = register("north");
        assertEquals(registration.toString(), instances().getJSONObject("north").toString());
    }

    @Test
    public void registerWithTwoDistributorsAsksForOneAndRejectsItsErrors() throws Exception {
        launch();
        // Without vapid the rejection has no code, so the string starts with ": ".
        assertEquals(": instance and vapid are required", error(call("register", "{\"instance\":\"north\"}")));
        // No distributor is installed yet.
        assertTrue(error(call("register", options("north", VAPID))).startsWith("NO_DISTRIBUTOR"));

        Distributor.install("org.example.first");
        Distributor second = Distributor.install("org.example.second");
        String id = post("register", options("north", VAPID));
        // Cancelling the picker makes the connector answer false, which the plugin rejects as
        // NO_DISTRIBUTOR.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("NO_DISTRIBUTOR: No distributor chosen", error(sent(id)));
        id = post("register", options("north", VAPID));
        // Item 1 is the second installed distributor. It is saved, so later registrations in this
        // test go to second, which is why refuseNext is called on it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertTrue(sent(id).getBoolean("success"));

        // The connector cannot decode "not a key" as a P-256 point, and register rejects with
        // FAILED.
        assertTrue(error(call("register", options("south", "not a key"))).startsWith("FAILED"));
        second.refuseNext("NETWORK");
        // The distributor answers REGISTRATION_FAILED with reason NETWORK, which appears in the
        // message.
        assertEquals("FAILED: Registration failed: NETWORK", error(call("register", options("south", VAPID))));
        id = post("register", options("east", VAPID));
        // post only idles and runs no services, so the first east call is still pending when the
        // second arrives, and the first is rejected.
        post("register", options("east", VAPID));
        assertEquals("FAILED: Replaced by a newer registration", error(sent(id)));
        settle();
        // After settling, east is saved; south never is, because both of its attempts failed.
        assertTrue(instances().has("east") && !instances().has("south"));
    }

    @Test
    public void unregisterRemovesTheZone() throws Exception {
        Distributor distributor = Distributor.install("org.example.distributor");
        launch();
        register("north");
        // The distributor drops south on its own side; the UNREGISTERED event is handled during
        // the next call's settle and removes south from the list.
        distributor.unregister(register("south").getString("endpoint"));
        assertTrue(call("unregister", "{\"instance\":\"north\"}").getBoolean("success"));
        assertEquals(0, instances().length());
    }

    @Test
    public void anAlertBecomesANotificationThatOpensItsZonePage() throws Exception {
        Distributor distributor = Distributor.install("org.example.distributor");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        JSONObject registration = register("north");
        // Encrypted with the registration's own p256dh and auth, as a push server would, so the
        // connector can decrypt it.
        distributor.push(registration.getString("endpoint"),
            encrypt(registration, "{\"title\":\"Flood\",\"body\":\"Rising\",\"url\":\"north.html\",\"tag\":\"a\"}"));
        settle();
        Notification notification = notifications().get(0);
        assertEquals("alerts", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            app.getSystemService(NotificationManager.class).getNotificationChannel("alerts").getImportance());
        assertEquals("Flood", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rising", notification.extras.getString(Notification.EXTRA_TEXT));
        // The sub-text comes from the name option given at register.
        assertEquals("North", notification.extras.getString(Notification.EXTRA_SUB_TEXT));

        // Launches the intent saved in the content PendingIntent, the way a tap on the
        // notification would.
        launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("{\"instance\":\"north\",\"url\":\"north.html\"}", call("opened", "{}").getString("data"));
    }

    @Test
    public void alertsThatShowNothingOrReplaceTheirTag() throws Exception {
        Distributor distributor = Distributor.install("org.example.distributor");
        launch();
        JSONObject registration = register("north");
        String endpoint = registration.getString("endpoint");
        // Arrives before the permission is granted, so it shows nothing.
        distributor.push(endpoint, encrypt(registration, "{\"title\":\"Flood\"}"));
        settle();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Each of these three must also show nothing: one has no title, one is not JSON, and the
        // raw one fails decryption and reaches the app as undecrypted content.
        distributor.push(endpoint, encrypt(registration, "{\"body\":\"Rising\"}"));
        distributor.push(endpoint, encrypt(registration, "Flood"));
        distributor.push(endpoint, "{\"title\":\"Flood\"}".getBytes());
        settle();
        assertEquals(0, notifications().size());

        distributor.push(endpoint, encrypt(registration, "{\"title\":\"Flood\",\"tag\":\"river\"}"));
        // The same tag makes the second notification replace the first, leaving one that carries
        // the later title.
        distributor.push(endpoint, encrypt(registration, "{\"title\":\"Flood ends\",\"tag\":\"river\"}"));
        settle();
        assertEquals(1, notifications().size());
        assertEquals("Flood ends", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aRenewedEndpointIsSavedAndAnnounced() throws Exception {
        Distributor distributor = Distributor.install("org.example.distributor");
        launch();
        String endpoint = register("north").getString("endpoint");
        String listener = post("addListener", "{\"eventName\":\"endpoint\"}");
        // The distributor gives the same token a fresh endpoint; the app must both announce it to
        // the listener and save it.
        distributor.renew(endpoint);
        settle();
        JSONObject renewal = sent(listener).getJSONObject("data");
        assertEquals("north", renewal.getString("instance"));
        assertNotEquals(endpoint, renewal.getString("endpoint"));
        assertEquals(renewal.getString("endpoint"), instances().getJSONObject("north").getString("endpoint"));
    }
}
