package sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.util.ConcurrentModificationException;
import java.util.List;

import sim.ble.Peripheral;

/**
 * Stands in for the GA1000 pulse oximeter: a BLE peripheral (sim.ble.Peripheral) with service ff00,
 * write ff01 and notify ff02. It advertises until connected, answers the commands and streams
 * vital frames built from the reading the test sets. Frames follow the layout written at the top
 * of stubs/native/auOximeter.c.
 */
public class Ga1000 extends Peripheral {
    static final long FRAME_PERIOD_MS = 1000;

    private boolean streaming;
    private boolean powerButton;
    private boolean poweredDown;
    private volatile int spo2, pr, pa, battery = 3, state;
    /** Alarm limits as last written by the phone: SpO2 max, SpO2 min, pulse max, pulse min. */
    public final int[] limits = {255, 255, 0xFFFF, 0xFFFF};

    public Ga1000(String mac) {
        super(mac, "GA1000", "0000ff00-0000-1000-8000-00805f9b34fb", "0000ff01-0000-1000-8000-00805f9b34fb",
                "0000ff02-0000-1000-8000-00805f9b34fb");
    }

    /** The reading the oximeter measures: SpO2 %, pulse per minute, PA in hundredths. */
    public void reading(int spo2, int pr, int pa) {
        this.spo2 = spo2;
        this.pr = pr;
        this.pa = pa;
    }

    /** Battery code 0 medium, 1 low, 2 critical, 3 full. */
    public void battery(int code) {
        battery = code;
    }

    /** Finger out of the probe: the frames carry the finger-off bit and no values. */
    public void fingerOff(boolean off) {
        state = off ? state | 0x02 : state & ~0x02;
    }

    /** The user presses the power button: the frames carry the power-off bit until acknowledged. */
    public void pressPowerButton() {
        main.post(() -> powerButton = true);
    }

    /** True while the phone holds an open link to the oximeter. */
    public boolean linked() {
        return isConnected() && !poweredDown && !shadowOf(lastGatt()).isClosed();
    }

    private BluetoothGatt lastGatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Starts advertising; the scan of a phone nearby sees it on the main thread, as Android reports it. */
    public Ga1000 advertise() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) return;
                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                try {
                    if (scanner != null) {
                        for (ScanCallback cb : shadowOf(scanner).getScanCallbacks()) {
                            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -55, SystemClock.elapsedRealtimeNanos()));
                        }
                    }
                } catch (ConcurrentModificationException e) {
                    // the phone's scan thread was starting a scan right then; the next advertisement reaches it
                }
                main.postDelayed(this, 100);
            }
        });
        return this;
    }

    @Override
    protected void onWrite(String uuid, byte[] c) {
        received(c);
    }

    private void received(byte[] c) {
        if (poweredDown || c.length < 4 || (c[0] & 0xff) != 0xAA || c.length != 4 + c[2] || c[3 + c[2]] != xor(c, 0, 3 + c[2])) return;
        int type = c[1], n = c[2];
        if (type == 0x11 && n == 1) {
            send(0x11, 0);
            if (c[3] == 1) send(0x11, vital());
            if (c[3] == 2 && !streaming) {
                streaming = true;
                main.postDelayed(this::stream, FRAME_PERIOD_MS);
            }
            if (c[3] == 0) streaming = false;
        } else if (type == 0x12 && n == 6) {
            limits[0] = c[3] & 0xff;
            limits[1] = c[4] & 0xff;
            limits[2] = (c[5] & 0xff) << 8 | (c[6] & 0xff);
            limits[3] = (c[7] & 0xff) << 8 | (c[8] & 0xff);
            send(0x12, 0);
        } else if (type == 0x13 && n == 0) {
            send(0x13, limits[0], limits[1], limits[2] >> 8, limits[2] & 0xff, limits[3] >> 8, limits[3] & 0xff);
        } else if (type == 0x16 && n == 0) {
            send(0x16, '1', '0', '3');
        } else if (type == 0x16 && n == 1 && powerButton) {
            // acknowledged: the oximeter switches off and the link drops
            streaming = false;
            if (linked()) {
                BluetoothGatt g = lastGatt();
                shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
            poweredDown = true;
        } else if (type == 0x18 && n == 1) {
            send(0x18, 0);
        }
    }

    private void stream() {
        if (!streaming || !linked()) return;
        send(0x11, vital());
        main.postDelayed(this::stream, FRAME_PERIOD_MS);
    }

    private int[] vital() {
        int s = state | (powerButton ? 0x08 : 0);
        boolean none = (s & 0x02) != 0;
        int o = none ? 0 : spo2, p = none ? 0 : pr, a = none ? 0 : pa;
        return new int[] {o, p >> 8, p & 0xff, a >> 8, a & 0xff, battery, 0, s, 0, 0, 0};
    }

    private void send(int type, int... payload) {
        if (!linked()) return;
        byte[] f = new byte[4 + payload.length];
        f[0] = 0x55;
        f[1] = (byte) type;
        f[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) f[3 + i] = (byte) payload[i];
        f[f.length - 1] = xor(f, 0, f.length - 1);
        notifyApp(f);
    }
}
