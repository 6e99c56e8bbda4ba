// Test side of the HL command library: connects a DeviceConnection (the inmethod stand-in) to a
// simulated device and runs the main looper until a condition holds.
package sim.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import inmethod.android.bt.BTInfo;
import inmethod.android.bt.DeviceConnection;
import inmethod.android.bt.handler.ConnectionCallbackHandler;
import inmethod.android.bt.le.LeChatService;

public final class Link {
    private Link() {
    }

    public static BluetoothAdapter adapterOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A connection to the device with notifications of notifyUuid on; advertisement as it advertises. */
    public static DeviceConnection connect(Peripheral device, byte[] advertisement, String notifyUuid) {
        BTInfo info = new BTInfo();
        info.setDeviceName(device.name);
        info.setDeviceAddress(device.device.getAddress());
        info.setDeviceBlueToothType(2);
        info.setAdvertisementData(advertisement);
        List<String> uuids = new ArrayList<>();
        uuids.add(notifyUuid);
        final boolean[] ready = {false};
        DeviceConnection c = new DeviceConnection(info, RuntimeEnvironment.getApplication(),
                new LeChatService(adapterOn(), RuntimeEnvironment.getApplication(), uuids),
                new ConnectionCallbackHandler() {
                    @Override
                    public void NotificationStatus(boolean ok, BTInfo deviceInfo, String uuid) {
                        ready[0] = ok;
                    }
                });
        c.connect();
        until(() -> ready[0], 2000);
        return c;
    }

    /** Runs the main looper (its clock advancing with real time) until done, or fails after ms. */
    public static void until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not done within " + ms + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
