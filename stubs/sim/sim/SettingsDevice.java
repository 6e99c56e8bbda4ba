package sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.cordova.CordovaActivity;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test side (no stand-in): the launched kiosk for the settings plugins' tests, with the screens it
 * opened at launch drained. After the test it leaves Bluetooth on and the network it found, since
 * the kiosk's watcher threads outlive the test and would otherwise ask for them in a later one.
 */
public class SettingsDevice extends ExternalResource {
    private final Launches launches = new Launches();
    public CordovaActivity activity;
    public ShadowActivity screens;
    public BluetoothAdapter adapter;
    public ConnectivityManager network;
    private NetworkInfo connected;

    @Override
    protected void before() {
        activity = launches.launch();
        screens = shadowOf(activity);
        while (screens.getNextStartedActivity() != null) ;
        while (screens.getNextStartedActivityForResult() != null) ;
        adapter = BluetoothAdapter.getDefaultAdapter();
        network = activity.getSystemService(ConnectivityManager.class);
        connected = network.getActiveNetworkInfo();
    }

    @Override
    protected void after() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(network).setActiveNetworkInfo(connected);
        launches.after();
    }
}
