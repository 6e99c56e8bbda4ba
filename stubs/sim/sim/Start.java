package sim;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import jk.cordova.plugin.kiosk.KioskActivity;

/**
 * The start: Robolectric is this app's host. It starts the API and order stand-in (sim.ApiServer),
 * builds the launcher activity, points the app at the stand-in as the page does with init_bridge's
 * init_parameter, and prints the page its web view loaded and the plugins of res/xml/config.xml as
 * the PluginManager resolves them.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static final Class<? extends CordovaActivity> LAUNCHER = KioskActivity.class;

    /** Launches as a new process would: the one app flag kept from an earlier launch in this JVM is cleared. */
    public static CordovaActivity launch() {
        KioskActivity.running = false;
        AppExit.refuse();
        CordovaActivity activity = Robolectric.buildActivity(LAUNCHER).setup().get();
        // Robolectric's WebView loads nothing: report the page loaded as a WebView does, which also
        // ends Cordova's 20 s load timer (its error dialog would otherwise land in a later test).
        WebView view = (WebView) Cordova.appView(activity).getView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, loadedPage(activity), null);
        client.onPageFinished(view, loadedPage(activity));
        return activity;
    }

    /** The page the web view loaded (Cordova keeps it apart from the javascript: calls made since). */
    public static String loadedPage(CordovaActivity activity) {
        try {
            Field f = CordovaWebViewImpl.class.getDeclaredField("loadedUrl");
            f.setAccessible(true);
            return (String) f.get(Cordova.appView(activity));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer(0);
        CordovaActivity activity = launch();
        System.out.println("launched: " + activity.getClass().getName());
        System.out.println("page: " + loadedPage(activity));
        JSONObject urls = new JSONObject().put("apiServer", api.base()).put("WS_AUTH_URL", api.base());
        System.out.println("API and order stand-in " + api.base() + ": init_parameter "
                + Cordova.exec(activity, "init_bridge", "init_parameter", urls.toString()).await(1, 5000));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(RuntimeEnvironment.getApplication());
        for (PluginEntry entry : parser.getPluginEntries()) {
            String result;
            try {
                CordovaPlugin plugin = Cordova.plugin(activity, entry.service);
                result = plugin == null ? "not found" : plugin.getClass().getName();
            } catch (RuntimeException e) {
                result = "not in the build yet";
            }
            System.out.println("plugin " + entry.service + ": " + result);
        }
        api.stop();
    }
}
