/*
 * Runs plugin actions the way a page's cordova.exec would, handing each action a Callback that
 * records its results for tests to await while the main looper is idled.
 */
package sim;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Test side of the web page: runs plugin actions through the activity's PluginManager, as cordova.exec does. */
public final class Cordova {
    private Cordova() {
    }

    public static CordovaWebView appView(CordovaActivity activity) {
        try {
            Field f = CordovaActivity.class.getDeclaredField("appView");
            f.setAccessible(true);
            return (CordovaWebView) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static CordovaPlugin plugin(CordovaActivity activity, String service) {
        return appView(activity).getPluginManager().getPlugin(service);
    }

    /** Runs one action; the returned callback collects every result the plugin sends. */
    public static Callback exec(CordovaActivity activity, String service, String action, Object... args) throws JSONException {
        Callback cb = new Callback(service + "." + action, appView(activity));
        boolean handled = plugin(activity, service).execute(action, new JSONArray(args), cb);
        if (!handled) cb.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        return cb;
    }

    /** A CallbackContext that keeps what JavaScript would get: nothing after a result sent without keepCallback. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        private boolean finished;

        public Callback(String id, CordovaWebView webView) {
            super(id, webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            if (finished) return;
            finished = !pluginResult.getKeepCallback();
            results.add(pluginResult);
        }

        /** Waits (running the main looper) until at least n results came, and returns the n-th message. */
        public String await(int n, long timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            while (results.size() < n && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (results.size() < n) throw new AssertionError("no result " + n + " within " + timeoutMs + " ms, got " + messages());
            return results.get(n - 1).getMessage();
        }

        public String last() {
            return results.isEmpty() ? null : results.get(results.size() - 1).getMessage();
        }

        public List<String> messages() {
            List<String> m = new java.util.ArrayList<>();
            for (PluginResult r : results) m.add(r.getMessage());
            return m;
        }
    }
}
