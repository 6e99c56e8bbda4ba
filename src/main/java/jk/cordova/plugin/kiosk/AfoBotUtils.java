package jk.cordova.plugin.kiosk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** The kiosk also runs on AfoBot robots; their own service has to stop while the kiosk is in front. */
public class AfoBotUtils {
    /** The robot's build model, and the service its system runs (names chosen here; the first commit does not give them). */
    public static final String AFOBOT_MODEL = "AfoBot";
    public static final ComponentName AFO_SERVICE = new ComponentName("com.afobot.service", "com.afobot.service.AfoService");

    public static boolean isAfoBotDevice() {
        // startsWith, so model names that merely begin with AfoBot also match.
        return Build.MODEL != null && Build.MODEL.startsWith(AFOBOT_MODEL);
    }

    public static void stopAfoService(Context context) {
        // An explicit component intent; stopService's boolean result is dropped here.
        context.stopService(new Intent().setComponent(AFO_SERVICE));
    }
}
