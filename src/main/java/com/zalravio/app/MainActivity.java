/*
 * Registers the billing plugin before super.onCreate builds the bridge, so the page can call it.
 */
package com.zalravio.app;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) { registerPlugin(PlayBillingPlugin.class); super.onCreate(savedInstanceState); }
}
