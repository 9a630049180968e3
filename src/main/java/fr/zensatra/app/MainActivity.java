/*
 * Registers UnifiedPushPlugin before super.onCreate, because BridgeActivity builds its bridge,
 * with the registered plugins, inside that call.
 */
package fr.zensatra.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(UnifiedPushPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
