package sim;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.shadows.ShadowPackageManager;

/** Stand-in for the device's Settings app: installs a screen that answers a settings action. */
public final class SettingsApp {
    private SettingsApp() {
    }

    /**
     * Unlike the real Settings app, this only makes the action resolve; no screen runs behind it.
     */
    public static void screen(Context context, String action) {
        ComponentName screen = new ComponentName("com.android.settings", "com.android.settings." + action);
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(screen, filter);
    }
}
