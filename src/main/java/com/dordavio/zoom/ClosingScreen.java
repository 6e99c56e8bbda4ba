package com.dordavio.zoom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** A screen BgService opens and closes again with a broadcast. */
abstract class ClosingScreen extends Activity {

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /** Finishes this screen when the broadcast arrives. */
    protected void closeOn(String action) {
        registerReceiver(closeReceiver, new IntentFilter(action));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException if closeOn was never called, so every
        // subclass must call closeOn in onCreate.
        unregisterReceiver(closeReceiver);
    }
}
