/*
 * Stands in for a blood-pressure monitor on the public Bluetooth Blood Pressure Profile (the device the omron
 * plugin scans for, pairs with and reads), and for the Android Bluetooth stack's part in pairing with it. It
 * advertises and serves its GATT through Robolectric's Bluetooth shadows, with the readings, PIN, model and
 * battery level the test gives it. Every frame is built here from the layouts written at the top of
 * stubs/java/jp/co/dorvaren/ble/OHQDeviceManager.java. It runs on the main looper.
 */
package sim.omron;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Simulates a blood-pressure monitor over Robolectric's Bluetooth shadows. The constructor builds
 * the Device Information, Battery, Current Time and Blood Pressure services. advertise adds a scan
 * result to the scanner and also hands it to scans already running. Each new GATT connection is
 * wrapped in a Link that passes the app's operations through. If the device is not bonded, writing
 * the measurement CCCD fails with insufficient authentication and starts PIN pairing through
 * broadcasts. Once bonded, writing 02 00 to it indicates every stored reading and then
 * disconnects. All delays run on the main looper.
 */
public class BloodPressureMonitor {
    private static final int GATT_ERROR = 133;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final String name;
    private final String model;
    private final String pin;
    private final List<byte[]> readings = new ArrayList<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic currentTime;
    private final BluetoothGattCharacteristic measurement;
    private boolean inRange = true;

    public BloodPressureMonitor(String address, String name, String model, String pin, int batteryLevel) {
        this.device = adapter.getRemoteDevice(address);
        this.name = name;
        this.model = model;
        this.pin = pin;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        service(0x180A, characteristic(0x2A24, BluetoothGattCharacteristic.PROPERTY_READ, model.getBytes(StandardCharsets.UTF_8)));
        service(0x180F, characteristic(0x2A19, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{(byte) batteryLevel}));
        currentTime = characteristic(0x2A2B, BluetoothGattCharacteristic.PROPERTY_READ, null);
        service(0x1805, currentTime);
        measurement = characteristic(0x2A35, BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
        measurement.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service(0x1810, measurement);
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Out of range: the stack gives up connecting with GATT error 133. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** Stores a measurement (mmHg, beats per minute); all stored ones are indicated, oldest first. */
    public void addReading(int systolic, int diastolic, int meanArterialPressure, int pulseRate, int year, int month, int day, int hour, int minute) {
        ByteBuffer frame = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 0x16); // time stamp, pulse rate and measurement status present; mmHg
        frame.putShort(sfloat(systolic)).putShort(sfloat(diastolic)).putShort(sfloat(meanArterialPressure));
        frame.put(dateTime(year, month, day, hour, minute, 0));
        frame.putShort(sfloat(pulseRate));
        frame.putShort((short) 0);
        readings.add(frame.array());
    }

    /** Stores a measurement taken without a pulse rate (its flag bit clear), as the profile allows. */
    public void addReadingWithoutPulseRate(int systolic, int diastolic, int meanArterialPressure, int year, int month, int day, int hour, int minute) {
        ByteBuffer frame = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 0x12); // time stamp and measurement status present; mmHg
        frame.putShort(sfloat(systolic)).putShort(sfloat(diastolic)).putShort(sfloat(meanArterialPressure));
        frame.put(dateTime(year, month, day, hour, minute, 0));
        frame.putShort((short) 0);
        readings.add(frame.array());
    }

    /** One advertisement, heard by the scans running now and by those started later. */
    public void advertise(int rssi) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.writeBytes(new byte[]{2, 0x01, 0x06});
        ad.writeBytes(new byte[]{3, 0x03, 0x10, 0x18});
        byte[] localName = name.getBytes(StandardCharsets.UTF_8);
        ad.write(localName.length + 1);
        ad.write(0x09);
        ad.writeBytes(localName);
        byte[] modelName = model.getBytes(StandardCharsets.UTF_8);
        ad.write(modelName.length + 5);
        ad.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1, (byte) readings.size()});
        ad.writeBytes(modelName);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(gatt, app));
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        shadow.allowCharacteristicNotification(measurement);
        handler.postDelayed(() -> {
            if (shadow.isClosed()) {
                return;
            } else if (inRange) {
                currentTime.setValue(now());
                shadow.notifyConnection(device.getAddress());
            } else {
                app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            }
        }, 50);
    }

    /** The monitor's end of one connection: passes the app's operations through and answers the CCCD write. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
            app.onDescriptorWrite(g, d, bonded ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
            if (!bonded) {
                handler.post(this::pair);
            } else if (Arrays.equals(d.getValue(), new byte[]{0x02, 0x00})) {
                handler.postDelayed(() -> indicate(0), 10);
            }
        }

        /** The monitor asks for security; the stack asks the app for the PIN and checks it against the monitor's. */
        private void pair() {
            device.setPin((byte[]) null);
            bondState(BluetoothDevice.BOND_BONDING);
            broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
            handler.postDelayed(() -> {
                byte[] entered = shadowOf(device).getPin();
                if (entered != null && pin.equals(new String(entered, StandardCharsets.UTF_8))) {
                    Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
                    bonded.add(device);
                    shadowOf(adapter).setBondedDevices(bonded);
                    bondState(BluetoothDevice.BOND_BONDED);
                } else {
                    bondState(BluetoothDevice.BOND_NONE);
                    shadowOf(gatt).notifyDisconnection(device.getAddress());
                }
            }, 20);
        }

        /** Indicates the stored readings one by one, then ends the connection. */
        private void indicate(int index) {
            if (!shadowOf(gatt).isConnected()) {
                return;
            }
            if (index == readings.size()) {
                shadowOf(gatt).notifyDisconnection(device.getAddress());
                return;
            }
            byte[] frame = readings.get(index);
            measurement.setValue(frame);
            // Each reading reaches the app as a plain characteristic change, 10 ms after the one
            // before. The stub does not wait for the confirmation that a real Bluetooth indication
            // needs before the next one can be sent.
            app.onCharacteristicChanged(gatt, measurement, frame);
            handler.postDelayed(() -> indicate(index + 1), 10);
        }
    }

    private void bondState(int state) {
        int previous = device.getBondState();
        shadowOf(device).setBondState(state);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void service(int uuid, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        services.add(service);
    }

    private static BluetoothGattCharacteristic characteristic(int uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(uuid), properties, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    /** Current Time: date time, day of week (1 = Monday), fractions256, adjust reason. */
    private static byte[] now() {
        Calendar c = Calendar.getInstance();
        byte[] dateTime = dateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        return ByteBuffer.allocate(10).put(dateTime).put((byte) ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1)).put((byte) 0).put((byte) 0).array();
    }

    private static byte[] dateTime(int year, int month, int day, int hour, int minute, int second) {
        return new byte[]{(byte) year, (byte) (year >> 8), (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second};
    }

    /** Whole numbers: exponent 0, the value in the 12-bit mantissa. */
    private static short sfloat(int value) {
        return (short) (value & 0x0FFF);
    }

    private static UUID uuid(int uuid16) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
    }
}
