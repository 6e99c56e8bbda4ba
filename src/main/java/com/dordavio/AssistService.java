/*
 * Bound-only helper service whose binder hands back the service itself, so a binding client can
 * call startForeground and stopForeground on it directly.
 */
package com.dordavio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class AssistService extends Service {
    private static final String TAG = "DEBUG";
    public class LocalBinder extends Binder {

        public AssistService getService() {
            return AssistService.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d( TAG, "AssistService onBind");

        // Each bind gets a new LocalBinder, but every binder returns this same service instance.
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d( TAG, "AssistService onDestroy");
    }
}
