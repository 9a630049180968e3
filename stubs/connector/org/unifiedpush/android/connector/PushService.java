/*
 * Stand-in for the UnifiedPush connector library: started by EventReceiver, hands what the
 * distributor sent for one of this app's tokens to the callbacks.
 */
package org.unifiedpush.android.connector;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.crypto.tink.apps.webpush.WebPushHybridDecrypt;

import java.security.GeneralSecurityException;

import org.unifiedpush.android.connector.data.PublicKeySet;
import org.unifiedpush.android.connector.data.PushEndpoint;
import org.unifiedpush.android.connector.data.PushMessage;

public abstract class PushService extends Service {

    static final String EVENT = "org.unifiedpush.android.connector.PUSH_EVENT";
    private static final String PREFIX = "org.unifiedpush.android.connector.";

    public abstract void onNewEndpoint(PushEndpoint endpoint, String instance);

    public abstract void onMessage(PushMessage message, String instance);

    public abstract void onRegistrationFailed(FailedReason reason, String instance);

    public abstract void onUnregistered(String instance);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent.getStringExtra("token");
        String[] registration = UnifiedPush.registration(this, token);
        if (registration != null) {
            String instance = registration[3];
            switch (intent.getStringExtra(EVENT)) {
                case PREFIX + "NEW_ENDPOINT":
                    onNewEndpoint(new PushEndpoint(intent.getStringExtra("endpoint"),
                        new PublicKeySet(registration[0], registration[1])), instance);
                    break;
                case PREFIX + "MESSAGE":
                    byte[] content = intent.getByteArrayExtra("bytesMessage");
                    try {
                        onMessage(new PushMessage(new WebPushHybridDecrypt.Builder()
                            .withRecipientPublicKey(UnifiedPush.decode(registration[0]))
                            .withAuthSecret(UnifiedPush.decode(registration[1]))
                            .withRecipientPrivateKey(UnifiedPush.decode(registration[2]))
                            .build()
                            .decrypt(content, null), true), instance);
                    } catch (GeneralSecurityException notForThisKey) {
                        onMessage(new PushMessage(content, false), instance);
                    }
                    break;
                case PREFIX + "UNREGISTERED":
                    UnifiedPush.forget(this, token);
                    onUnregistered(instance);
                    break;
                case PREFIX + "REGISTRATION_FAILED":
                    onRegistrationFailed(FailedReason.from(intent.getStringExtra("reason")), instance);
                    break;
                default:
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
