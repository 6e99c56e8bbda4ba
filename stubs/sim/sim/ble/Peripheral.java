// Stand-in for a BLE peripheral (health devices, advertising home monitors), driven through
// Robolectric's Bluetooth shadows: it puts its advertisement in the scanner, offers one GATT service
// with a write and a notify characteristic (and a readable Device Information service when info is
// filled), hands each write to onWrite and notifies in 20-byte
// packets a few ms later, on the main looper.
package sim.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Peripheral {
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Handler main = new Handler(Looper.getMainLooper());
    public final BluetoothDevice device;
    public final String name;
    /** Every value the app wrote, oldest first. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    private final UUID serviceUuid, writeUuid, notifyUuid;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    /** Readable characteristics of the Device Information service (180a), by UUID. */
    public final Map<String, byte[]> info = new LinkedHashMap<>();
    /** When false the device takes writes but answers nothing (the app's timeout path). */
    public volatile boolean answering = true;

    public Peripheral(String mac, String name, String serviceUuid, String writeUuid, String notifyUuid) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        this.name = name;
        this.serviceUuid = serviceUuid == null ? null : UUID.fromString(serviceUuid);
        this.writeUuid = writeUuid == null ? null : UUID.fromString(writeUuid);
        this.notifyUuid = notifyUuid == null ? null : UUID.fromString(notifyUuid);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        if (serviceUuid != null) shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Advertisement entries [length][type][data]: flags, the complete local name, then extra. */
    public static byte[] advertisement(String name, byte[]... extra) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        for (byte[] e : extra) out.write(e, 0, e.length);
        return out.toByteArray();
    }

    /** Makes every later scan hear this advertisement. */
    public void advertise(byte[] scanRecord, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, System.nanoTime()));
    }

    public boolean isConnected() {
        return gatt != null;
    }

    private void connected(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        if (!notifyUuid.equals(writeUuid)) service.addCharacteristic(notify);
        shadowOf(g).addDiscoverableService(service);
        if (!info.isEmpty()) {
            BluetoothGattService dis = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (Map.Entry<String, byte[]> e : info.entrySet()) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(e.getKey()),
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                c.setValue(e.getValue());
                dis.addCharacteristic(c);
            }
            shadowOf(g).addDiscoverableService(dis);
        }
        shadowOf(g).allowCharacteristicNotification(notify);
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    app.onConnectionStateChange(gt, status, newState);
                    return;
                }
                gatt = null;
                // as on Android, a link going down is reported after disconnect() returns, and not once the app closed it
                main.post(() -> {
                    if (!shadowOf(gt).isClosed()) app.onConnectionStateChange(gt, status, newState);
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gt, int status) {
                app.onServicesDiscovered(gt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gt, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(gt, d, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gt, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(gt, c, value, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                written.add(value);
                app.onCharacteristicWrite(gt, c, status);
                if (answering) main.postDelayed(() -> onWrite(c.getUuid().toString(), value), 5);
            }
        });
        gatt = g;
        main.postDelayed(g::connect, 5); // this link only: earlier, closed links of the device stay down
    }

    /** The device's answer to a write; none by default. */
    protected void onWrite(String uuid, byte[] value) {
    }

    /** Sends frame on the notify characteristic in packets of at most 20 bytes. */
    @SuppressWarnings("deprecation")
    protected void notifyApp(byte[] frame) {
        BluetoothGatt g = gatt;
        if (g == null) return;
        // Packets here are never longer than 20 bytes, the payload of the default 23-byte ATT MTU.
        // On Android, a notification can carry up to MTU - 3 bytes once the MTU has been raised.
        for (int i = 0; i < frame.length; i += 20) {
            notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            // Each packet reaches the app's callback at once, on the main looper. On Android, GATT
            // callbacks arrive by default on a binder thread instead.
            app.onCharacteristicChanged(g, notify);
        }
    }

    /** XOR of b[from..to). */
    public static byte xor(byte[] b, int from, int to) {
        byte r = 0;
        for (int i = from; i < to; i++) r ^= b[i];
        return r;
    }

    /** Low 8 bits of the sum of b[from..to). */
    public static byte sum(byte[] b, int from, int to) {
        int r = 0;
        for (int i = from; i < to; i++) r += b[i] & 0xFF;
        return (byte) r;
    }
}
