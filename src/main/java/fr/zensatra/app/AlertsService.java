/*
 * Handles the UnifiedPush connector's callbacks for this app. A new endpoint with its public keys
 * is saved through Registrations and passed to UnifiedPushPlugin, which either resolves the
 * waiting register call or tells listeners. A failed registration rejects that call. A decrypted
 * message is parsed as UTF-8 JSON and shown as a notification. Tapping it reopens MainActivity
 * with the instance and url as extras, which the plugin then reads. Unregistering removes the
 * stored endpoint and name for the instance.
 */
package fr.zensatra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.unifiedpush.android.connector.FailedReason;
import org.unifiedpush.android.connector.PushService;
import org.unifiedpush.android.connector.data.PublicKeySet;
import org.unifiedpush.android.connector.data.PushEndpoint;
import org.unifiedpush.android.connector.data.PushMessage;

/**
 * Receives push messages from the user's distributor. The payload is plain JSON
 * (title, body, url, tag) and is turned into a notification here rather than
 * handled in the WebView.
 */
public class AlertsService extends PushService {

    /**
     * Notification channel id. show creates the channel under this id on Android 8+ and the
     * builder posts to it, so both must use the same value.
     */
    private static final String CHANNEL = "alerts";

    @Override
    public void onNewEndpoint(@NonNull PushEndpoint endpoint, @NonNull String instance) {
        PublicKeySet keys = endpoint.getPubKeySet();
        if (keys == null) {
            // The push keys are needed to encrypt messages for this app.
            UnifiedPushPlugin.failed(instance, "NO_KEYS");
            return;
        }

        // These are the three fields a Web Push sender needs. The same object is both stored and
        // passed to the plugin, which copies these keys into its listener event.
        JSObject registration = new JSObject();
        registration.put("endpoint", endpoint.getUrl());
        registration.put("p256dh", keys.getPubKey());
        registration.put("auth", keys.getAuth());

        // Saved before the plugin is told, so a registrations call made in response already sees
        // the new endpoint.
        Registrations.save(this, instance, registration);
        UnifiedPushPlugin.endpoint(instance, registration);
    }

    @Override
    public void onMessage(@NonNull PushMessage message, @NonNull String instance) {
        if (!message.getDecrypted()) {
            // The message could not be decrypted; there is nothing to show.
            return;
        }

        try {
            // The content is decoded as UTF-8. A body that isn't a JSON object throws
            // JSONException, and the message is dropped without a notification.
            JSONObject payload = new JSONObject(
                new String(message.getContent(), StandardCharsets.UTF_8));
            show(this, instance, payload);
        } catch (JSONException ignored) {
            // Not an alert we understand.
        }
    }

    @Override
    public void onRegistrationFailed(@NonNull FailedReason reason, @NonNull String instance) {
        // reason.name() is the enum constant's name, which ends up in the rejected call's message,
        // e.g. "Registration failed: " followed by that name.
        UnifiedPushPlugin.failed(instance, reason.name());
    }

    @Override
    public void onUnregistered(@NonNull String instance) {
        // Drops both the endpoint and the display name. No plugin call is resolved or rejected
        // here.
        Registrations.remove(this, instance);
    }

    /**
     * optString returns an empty string for a missing key. A payload without a title shows
     * nothing, while a missing body or url is simply left empty.
     */
    private static void show(Context context, String instance, JSONObject payload) {
        String title = payload.optString("title");
        String body = payload.optString("body");
        String url = payload.optString("url");
        if (title.isEmpty()) return;

        NotificationManager notifications =
            context.getSystemService(NotificationManager.class);

        // Runs on every shown alert. Channels exist only from Android 8 (API 26), and creating one
        // again with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                context.getString(R.string.alerts_channel),
                NotificationManager.IMPORTANCE_HIGH));
        }
        // On Android 13+ posting needs POST_NOTIFICATIONS. Without it the alert is dropped
        // silently, after the channel has already been created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Same id for a same tag: a zone replaces its own notification instead
        // of stacking, and two zones sending the same tag do not collide.
        int id = (instance + "/" + payload.optString("tag", url)).hashCode();

        // SINGLE_TOP lets an activity already on top receive these extras as a new intent, which
        // the plugin's handleOnNewIntent forwards. A fresh launch leaves them for opened() to
        // read.
        Intent launch = new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(UnifiedPushPlugin.EXTRA_INSTANCE, instance)
            .putExtra(UnifiedPushPlugin.EXTRA_URL, url);
        // The id doubles as the request code so each distinct alert keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes the extras when the same id repeats. The tag falls
        // back to the url, so untagged alerts with the same url share an id.
        PendingIntent opens = PendingIntent.getActivity(
            context, id, launch,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The sub-text is the name saved at registration, or null if none was saved. Auto-cancel
        // removes the notification once it is tapped.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setSubText(Registrations.name(context, instance))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(opens)
            .setAutoCancel(true)
            .build();

        // Posting with an id that is already shown replaces that notification.
        notifications.notify(id, notification);
    }
}
