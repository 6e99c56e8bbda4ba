/*
 * Checks meter detection and record reading in the PC-link library against simulated meters.
 * connect brings up a Robolectric Bluetooth adapter and has the simulator advertise. It then
 * follows the library's own sequence: listen, connect when the handler is told a paired device was
 * found, and mark the link connected once a descriptor write completes. The main looper is idled
 * until the connection reports connected. The same connection is reused while the simulator's
 * project code and replies are changed, to check which meter class MeterManager picks. A serial
 * connection stub and a TD4206 built on simulated memory cover the other paths.
 */
package com.velveria.pclinklibrary.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.PL2303Connection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import sim.pclink.SimMeter;

@RunWith(RobolectricTestRunner.class)
public class PclinkLibraryTest {
    private static final String MAC = "00:11:22:AA:BB:DD";

    /** Connects to the meter the way BP does: listen, LeConnect on "found" (6), LeConnected once notifications are on. */
    private static AndroidBluetoothConnection connect(SimMeter meter) throws InterruptedException {
        // The default Robolectric adapter starts off, and listening would not find the meter
        // without it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        meter.advertise("TD" + meter.projectCode);
        // A one-element array so the handler and listener, created inside this method, can reach
        // the connection once it is assigned.
        AndroidBluetoothConnection[] c = new AndroidBluetoothConnection[1];
        c[0] = ConnectionManager.createAndroidBluetoothConnection(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message with what 1 and arg1 6 starts the LE connection to the paired device
                // at the reported address.
                if (msg.what == 1 && msg.arg1 == 6) {
                    c[0].LeConnect(RuntimeEnvironment.getApplication(),
                            BluetoothUtil.getPairedDevice(c[0].getConnectedDeviceAddress()));
                }
            }
        });
        // Registers MAC as the only paired meter, so the listen step only acts on this simulator.
        c[0].updatePairedList(Collections.singletonMap("BLE_PAIRED_METER_ADDR_0", MAC), 1);
        c[0].setLeConnectedListener(new AndroidBluetoothConnection.LeConnectedListener() {
            public void onConnectionTimeout() {
            }

            public void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState) {
            }

            public void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // The connection counts as connected only after this call, which the wait loop
                // below polls.
                c[0].LeConnected(gatt.getDevice());
            }

            public void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            }

            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            }
        });
        c[0].LeListen();
        // Robolectric's main looper only runs queued messages when idled, so the loop advances it
        // in 10 ms steps, at most 300 times, until the link is connected.
        for (int i = 0; i < 300 && !c[0].isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(c[0].isConnected());
        return c[0];
    }

    private static String detected(AndroidBluetoothConnection connection) {
        AbstractMeter meter = MeterManager.detectConnectedMeter(connection);
        // The simple class name, or null when no model matches, so each case is checked with one
        // assertEquals.
        return meter == null ? null : meter.getClass().getSimpleName();
    }

    @Test
    public void meterManagerNamesTheModelTheMeterReports() throws Exception {
        SimMeter meter = new SimMeter(MAC, "3128");
        AndroidBluetoothConnection connection = connect(meter);

        assertEquals("TD3128", detected(connection));
        assertEquals(0x22, (int) meter.commands.get(0)); // woken up before the model is asked
        assertEquals(0x24, (int) meter.commands.get(1));
        meter.projectCode = "00"; // the code comes with 0x22 ProjectCode
        meter.code22 = "1261";
        assertEquals("GeneralIRTMeter", detected(connection));
        meter.projectCode = "3140"; // by its mask version (0x29)
        meter.version29 = new int[] {2, 0, 0, 0};
        assertEquals("TD3140", detected(connection));
        meter.projectCode = "3999"; // unknown models: by the first digit
        assertEquals("GeneralBpmMeter", detected(connection));
        meter.projectCode = "3299";
        assertEquals("GeneralBgmAndBpmMeter", detected(connection));
        meter.projectCode = "5123";
        assertNull(detected(connection));
    }

    @Test
    public void aSerialMeterReporting4127Or4282IsATd4283() {
        for (String code : new String[] {"4127", "4282"}) {
            PL2303Connection serial = new PL2303Connection() {
                @Override
                public int[] sendAndReceive(int[] tx) { // every command answered, 0x24 with the project code
                    // The reply echoes the command byte from tx[1] and splits the four hex digits
                    // into two bytes, e.g. "4127" gives 0x41 and 0x27.
                    int[] a = {0x51, tx[1], Integer.parseInt(code.substring(0, 2), 16), Integer.parseInt(code.substring(2), 16), 0, 0, 0xA5, 0};
                    // The last byte is the sum of the first seven modulo 256.
                    for (int i = 0; i < 7; i++) a[7] = (a[7] + a[i]) & 0xFF;
                    return a;
                }
            };
            // Both codes must map to the TD4283 class; the code string is the failure message.
            assertEquals(code, "TD4283", MeterManager.detectConnectedMeter(serial).getClass().getSimpleName());
        }
    }

    @Test
    public void td4206ReadsItsStoredRecordsOfEachType() {
        // {year, month, day, hour, minute, value, unit, test value, error}
        TD4206 meter = new TD4206(SimMeter.td4206Memory(
                new int[] {2024, 5, 3, 7, 15, 105, 1, 0, 0},
                new int[] {2024, 5, 3, 8, 0, 25, 0, 1, 0},
                new int[] {2024, 5, 4, 9, 1, 45, 0, 2, 0},
                new int[] {2024, 5, 5, 10, 2, 180, 0, 3, 0},
                new int[] {2024, 5, 6, 11, 3, 12, 0, 4, 0},
                new int[] {2024, 5, 7, 12, 4, 140, 0, 5, 0},
                new int[] {2024, 12, 31, 23, 59, 300, 2, 6, 1}), 2048);

        // Seven stored records; the newest index is expected to equal the count, 7.
        StorageNumberAndNewestIndexRecord count = meter.getStorageNumberAndNewestIndex();
        assertEquals(7, count.getStorageNumber());
        assertEquals(7, count.getNewestIndex());
        String[] classes = {"BloodGlucoseRecord", "LACRecord", "HCTRecord", "CHOLRecord", "KTRecord", "HBRecord", "UARecord"};
        int[] values = {105, 25, 45, 180, 12, 140, 300};
        for (int i = 0; i < 7; i++) {
            // Records are read by index from 0; the ninth field of each row (0 to 6) selects the
            // record class expected in classes.
            BloodGlucoseRecord r = (BloodGlucoseRecord) meter.getStorageDataRecord(i);
            assertEquals(classes[i], r.getClass().getSimpleName());
            assertEquals(values[i], r.getValue());
            assertEquals(i, r.getIndex());
        }
        BloodGlucoseRecord first = (BloodGlucoseRecord) meter.getStorageDataRecord(0);
        assertEquals("2024/05/03 07:15", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(first.getMeasureTime()));
        assertEquals(BloodGlucoseType.AC, first.getUnitType());
        assertEquals(BloodGlucoseType.General, first.getType());
        BloodGlucoseRecord last = (BloodGlucoseRecord) meter.getStorageDataRecord(6);
        assertEquals("2024/12/31 23:59", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(last.getMeasureTime()));
        assertEquals(BloodGlucoseType.PC, last.getUnitType());
        // The last row sets its error field to 1 and its unit to 2, expected as an error record
        // with PC unit type.
        assertTrue(last.isError());
    }

    @Test
    public void td4206WithNoRecords() {
        TD4206 meter = new TD4206(SimMeter.td4206Memory(), 2048);

        assertEquals(0, meter.getStorageNumberAndNewestIndex().getStorageNumber());
        // With empty memory, reading index 0 gives null rather than throwing.
        assertNull(meter.getStorageDataRecord(0));
    }
}
