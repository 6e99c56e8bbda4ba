package tw.gov.ntpc.imc.icare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jk.cordova.plugin.kiosk.KioskActivity;

/**
 * Registered by BgService for screen on and off: when the screen comes on and KioskActivity is
 * not running, it brings the kiosk back.
 */
public class ScreenReceiverBrocast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Screen-off and every other action do nothing.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && !KioskActivity.running) {
            Intent kiosk = new Intent(context, KioskActivity.class);
            // Needed because a receiver's context has no task to start the activity in.
            kiosk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(kiosk);
        }
    }
}
