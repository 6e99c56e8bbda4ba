/*
 * Launches the app through sim.Start and checks that the WebView page ends with index.html and
 * that the plugin names app_set and websocket resolve, through sim.Cordova, to the expected plugin
 * classes.
 */
package tw.gov.ntpc.imc.icare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.Cordova;
import sim.Start;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsThePageAndResolvesThePlugins() {
        CordovaActivity activity = Start.launch();
        assertTrue(Start.loadedPage(activity), Start.loadedPage(activity).endsWith("index.html"));
        assertEquals("com.dordavio.plugin.app_set.app_set", Cordova.plugin(activity, "app_set").getClass().getName());
        assertEquals("com.dordavio.plugin.websocket.websocket", Cordova.plugin(activity, "websocket").getClass().getName());
    }
}
