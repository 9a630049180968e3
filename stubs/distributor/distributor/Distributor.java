/*
 * Stand-in for a UnifiedPush distributor app, for tests: installed under Robolectric as another
 * package, it answers the connector with endpoints under the system property distributor.url
 * (this machine by default) and delivers what a push server posts to one.
 */
package distributor;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class Distributor extends BroadcastReceiver {

    private static final String REGISTER = "org.unifiedpush.android.distributor.REGISTER";
    private static final String UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER";
    private static final String BASE_URL = System.getProperty("distributor.url", "http://localhost:8080/push/");

    private final String packageName;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, String> tokens = new HashMap<>(); // endpoint to token
    private String application;
    private String refusal;

    private Distributor(String packageName) {
        this.packageName = packageName;
    }

    public static Distributor install(String packageName) {
        Distributor distributor = new Distributor(packageName);
        ComponentName receiver = new ComponentName(packageName, packageName + ".Receiver");
        ShadowPackageManager packages = shadowOf(distributor.context.getPackageManager());
        packages.addReceiverIfNotPresent(receiver);
        packages.addIntentFilterForReceiver(receiver, new IntentFilter(REGISTER));
        IntentFilter filter = new IntentFilter(REGISTER);
        filter.addAction(UNREGISTER);
        distributor.context.registerReceiver(distributor, filter, Context.RECEIVER_EXPORTED);
        return distributor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!packageName.equals(intent.getPackage())) return;
        String token = intent.getStringExtra("token");
        application = intent.getStringExtra("application");
        if (UNREGISTER.equals(intent.getAction())) {
            tokens.values().remove(token);
            context.sendBroadcast(event("UNREGISTERED", token));
        } else if (refusal != null) {
            context.sendBroadcast(event("REGISTRATION_FAILED", token).putExtra("reason", refusal));
            refusal = null;
        } else {
            answer(token);
        }
    }

    public void refuseNext(String reason) {
        refusal = reason;
    }

    public void push(String endpoint, byte[] body) {
        context.sendBroadcast(event("MESSAGE", tokens.get(endpoint)).putExtra("bytesMessage", body));
    }

    public void renew(String endpoint) {
        answer(tokens.remove(endpoint));
    }

    public void unregister(String endpoint) {
        context.sendBroadcast(event("UNREGISTERED", tokens.remove(endpoint)));
    }

    /**
     * A real distributor gets its endpoint from a push server; here a random URL under BASE_URL is
     * made up, and push() hands a body straight to the token with no server involved.
     */
    private void answer(String token) {
        String endpoint = BASE_URL + UUID.randomUUID();
        tokens.put(endpoint, token);
        context.sendBroadcast(event("NEW_ENDPOINT", token).putExtra("endpoint", endpoint));
    }

    private Intent event(String event, String token) {
        return new Intent("org.unifiedpush.android.connector." + event).setPackage(application).putExtra("token", token);
    }
}
