/*
 * Stand-in for the UnifiedPush connector library: starts the app's push service, found by its
 * PUSH_EVENT intent-filter, with what the distributor sent.
 */
package org.unifiedpush.android.connector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(PushService.EVENT)
            .setPackage(context.getPackageName())
            .putExtras(intent)
            .putExtra(PushService.EVENT, intent.getAction()));
    }
}
