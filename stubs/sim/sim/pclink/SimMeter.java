package sim.pclink;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the PCLink meters on the BLE side: a blood-pressure meter, an SpO2
 * meter and the FORA IR40 thermometer, seen through Robolectric's Bluetooth shadows. It offers the
 * GATT service written at the top of AndroidBluetoothConnection and answers the command frames
 * written at the top of MeterCmdService, building its answers from that written layout with the
 * values the test chose. td4206Memory builds a TD4206 glucose meter's 2048-value CF_Data memory
 * after the layout written in TD4206.
 */
public class SimMeter {
    static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID NOTIFY = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public final String address;
    /** The project code the meter reports ("00" in 0x24 and this in the 0x22 ProjectCode answer when set). */
    public volatile String projectCode, code22;
    /** DATA0..DATA3 of the answers: 0x25 (packed time), 0x26 (stored values), 0x29 (mask version), 0x49 (reading now); null = no answer. */
    public volatile int[] time25, values26, version29, now49;
    /** The CMD of every command frame the meter received. */
    public final List<Integer> commands = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
    private volatile java.util.function.Consumer<byte[]> notifier;

    public SimMeter(String address, String projectCode) {
        this.address = address;
        this.projectCode = projectCode;
    }

    public static SimMeter bloodPressure(String address, String projectCode, Calendar time, int systolic,
            int diastolic, int pulse, boolean irregularHeartbeat) {
        SimMeter m = new SimMeter(address, projectCode);
        m.time25 = packTime(time);
        m.time25[3] |= irregularHeartbeat ? 0x80 : 0;
        m.values26 = new int[] {systolic, diastolic, pulse, 0};
        return m;
    }

    public static SimMeter thermometer(String address, String projectCode, Calendar time, double celsius) {
        SimMeter m = new SimMeter(address, projectCode);
        int tenths = (int) Math.round(celsius * 10);
        m.time25 = packTime(time);
        m.values26 = new int[] {tenths & 0xFF, tenths >> 8, 0, 0};
        return m;
    }

    public static SimMeter oximeter(String address, String projectCode, int spo2, int pulse) {
        SimMeter m = new SimMeter(address, projectCode);
        m.now49 = new int[] {spo2, pulse, 0, 0};
        return m;
    }

    /** b0..b3: day = b0 & 0x1F, month = (b0 >> 5) | ((b1 & 1) << 3), year = 2000 + (b1 >> 1), minute = b2 & 0x3F, hour = b3 & 0x1F. */
    public static int[] packTime(Calendar c) {
        int month = c.get(Calendar.MONTH) + 1;
        return new int[] {c.get(Calendar.DAY_OF_MONTH) | (month & 7) << 5, (c.get(Calendar.YEAR) - 2000) << 1 | month >> 3,
                c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY)};
    }

    /** Makes the meter seen by BLE scans (started after this) and connectable. */
    public SimMeter advertise(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> accept(device, gatt));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    private void accept(BluetoothDevice device, BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        notifier = bytes -> {
            notify.setValue(bytes);
            app.onCharacteristicChanged(gatt, notify, bytes);
        };
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                int[] answer = answer(c.getValue());
                app.onCharacteristicWrite(g, c, status);
                if (answer != null) {
                    air.schedule(() -> {
                        byte[] bytes = new byte[answer.length];
                        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) answer[i];
                        notify.setValue(bytes);
                        app.onCharacteristicChanged(g, notify, bytes);
                    }, 5, TimeUnit.MILLISECONDS);
                }
            }
        });
        air.schedule(() -> shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED), 5, TimeUnit.MILLISECONDS);
    }

    /** Sends the connected app values that answer no command, as a notification. */
    public void notifyUnasked(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) values[i];
        air.execute(() -> notifier.accept(bytes));
    }

    /** The answer frame to a command frame: START 0x51, CMD, DATA0..3, STOP 0xA5, CHECKSUM; null for none. */
    private int[] answer(byte[] written) {
        int[] f = new int[written.length];
        for (int i = 0; i < f.length; i++) f[i] = written[i] & 0xFF;
        if (f.length != 8 || f[0] != 0x51 || f[6] != 0xA3 || f[7] != checksum(f)) return null;
        commands.add(f[1]);
        int[] data;
        switch (f[1]) {
            case 0x22:
                data = f[2] == 1 ? codeBytes(code22) : new int[4];
                break;
            case 0x24:
                data = codeBytes(projectCode);
                break;
            case 0x25:
                data = time25;
                break;
            case 0x26:
                data = values26;
                break;
            case 0x29:
                data = version29;
                break;
            case 0x49:
                data = now49;
                break;
            default:
                data = null;
        }
        if (data == null) return null;
        int[] a = {0x51, f[1], data[0], data[1], data[2], data[3], 0xA5, 0};
        a[7] = checksum(a);
        return a;
    }

    private static int[] codeBytes(String code) {
        if (code == null || code.equals("00")) return new int[4];
        return new int[] {Integer.parseInt(code.substring(0, 2), 16), Integer.parseInt(code.substring(2, 4), 16), 0, 0};
    }

    private static int checksum(int[] f) {
        int sum = 0;
        for (int i = 0; i < 7; i++) sum += f[i];
        return sum & 0xFF;
    }

    /**
     * A TD4206 CF_Data memory holding the given stored records (record i is index i; the newest,
     * the highest index, sits at byte 64, each lower index 8 bytes on). A record is {year, month,
     * day, hour, minute, value, unit (0 General, 1 AC, 2 PC, 3 QC), test value (4 bits), error (0/1)}.
     */
    public static int[] td4206Memory(int[]... records) {
        int[] mem = new int[2048];
        java.util.Arrays.fill(mem, 0xFF);
        int total = records.length - 1;
        mem[60] = total & 0xFF; // newest index, low byte first
        mem[61] = total >> 8 & 0xFF;
        mem[62] = total & 0xFF; // record total (zero-based), low byte first
        mem[63] = total >> 8 & 0xFF;
        for (int i = 0; i < records.length; i++) {
            int[] r = records[i];
            int at = 64 + (total - i) * 8;
            mem[at] = r[2] | (r[1] & 7) << 5;
            mem[at + 1] = (r[0] - 2000) << 1 | r[1] >> 3;
            mem[at + 2] = r[4];
            mem[at + 3] = r[3] | r[8] << 7;
            mem[at + 4] = r[5] & 0xFF;
            mem[at + 5] = r[5] >> 8;
            mem[at + 6] = i & 0xFF;
            mem[at + 7] = (i >> 8 & 3) | r[7] << 2 | r[6] << 6;
        }
        return mem;
    }
}
