/*
 * Runs the HL Bluetooth command classes against a simulated `BpMonitor` over `Link`, as a caller
 * would use them. `run` opens a connection and attaches the shared `handler` to each command. It
 * sends the commands in order and blocks until `got` holds at least n entries, or 20 s pass. Each
 * handler callback appends one line to `got`. Because `got` is never cleared within a test, the n
 * passed to `run` counts callbacks from all earlier runs too. Each test ends by comparing the
 * whole `got` list.
 */
package com.norvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvefen.android.bt.command.CommandGetProtocolV1Header;
import com.norvefen.android.bt.command.bgm.CommandGetBgmRecords;
import com.norvefen.android.bt.command.bgm.CommandSyncBgmTimestamp;
import com.norvefen.android.bt.command.bpm.CommandGetBpmRecords;
import com.norvefen.android.bt.command.bpm.CommandSyncBpmTimestamp;
import com.norvefen.android.bt.command.bpm.v1.CommandBpmV1ErasingUserRecords;
import com.norvefen.android.bt.command.bpm.v2.CommandBpmV2ErasingUserRecords;
import com.norvefen.android.bt.command.bpm.v2.CommandBpmV2GetBleModuleFirmwareVersion;
import com.norvefen.android.bt.command.bpm.v2.CommandBpmV2GetMcuFirmwareVersion;
import com.norvefen.android.bt.command.handler.HLCommandCallbackHandler;
import com.norvefen.android.tools.HexAndStringConverter;
import com.norvefen.tools.bg.BGHeader;
import com.norvefen.tools.bg.BGRecord;
import com.norvefen.tools.bg.BGValues;
import com.norvefen.tools.bp.BPHeader;
import com.norvefen.tools.bp.BPRecord;
import com.norvefen.tools.bp.BPValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import inmethod.android.bt.BTInfo;
import inmethod.android.bt.DeviceConnection;
import inmethod.android.bt.command.BTCommands;
import sim.ble.BpMonitor;
import sim.ble.Link;

/** The HL command library as a caller uses it: a command, its HLCommandCallbackHandler, DeviceConnection.sendBTCommands. */
@RunWith(RobolectricTestRunner.class)
public class HlCommandsTest {
    /** What the handler's named callbacks got, in order. */
    final List<String> got = new CopyOnWriteArrayList<>();

    /**
     * Each callback adds exactly one string, so the size of `got` equals the number of callbacks
     * received, and the format of each line is what the tests' expected lists compare against.
     */
    final HLCommandCallbackHandler handler = new HLCommandCallbackHandler() {
        @Override
        public void DataFormatException(String error) {
            got.add("format " + error);
        }

        @Override
        public void CommandGetBpmRecords(BTInfo info, BPHeader header, BPValues values) {
            // Each record is written as date, time, systolic/diastolic and pulse. The expected
            // strings show that `Reading(2025, 3, 4, 0, 5, 118, 76, 66)` comes back as "20250304
            // 00:05 118/76 66".
            StringBuilder s = new StringBuilder("bp user " + header.getCurrentUser());
            for (BPRecord r : values.getRecordList())
                s.append(", ").append(r.getDate()).append(' ').append(r.getTime()).append(' ')
                        .append((int) r.getSystolic()).append('/').append((int) r.getDiastolic()).append(' ').append(r.getPulse());
            got.add(s.toString());
        }

        @Override
        public void CommandGetBgmRecords(BTInfo info, BGHeader header, BGValues values) {
            StringBuilder s = new StringBuilder("bg unit " + header.getUnit());
            for (BGRecord r : values.getRecordList())
                s.append(", ").append(r.getDate()).append(' ').append(r.getTime()).append(' ').append(r.getMGDL());
            got.add(s.toString());
        }

        @Override
        public void CommandGetRecordsTimeout(BTInfo info) {
            got.add("records timeout");
        }

        @Override
        public void CommandSyncTimestamp(BTInfo info, byte[] data) {
            // The raw reply bytes are logged as hex, so a timestamp answer shows up as e.g. "66 05
            // 43".
            got.add("synced " + HexAndStringConverter.getHexToString(data));
        }

        @Override
        public void CommandSyncTimestampTimeout(BTInfo info) {
            got.add("sync timeout");
        }

        @Override
        public void CommandBpmV1ErasingUserRecords(BTInfo info, byte[] data) {
            got.add("v1 erased");
        }

        @Override
        public void CommandBpmV1ErasingUserRecordsFail(BTInfo info, byte[] data) {
            got.add("v1 erase failed " + HexAndStringConverter.getHexToString(data));
        }

        @Override
        public void CommandBpmV2ErasingUserRecords(BTInfo info, byte[] data) {
            got.add("v2 erased");
        }

        @Override
        public void CommandBpmV2ErasingUserRecordsTimeout(BTInfo info) {
            got.add("v2 erase timeout");
        }

        @Override
        public void CommandBpmV2GetMcuFirmwareVersion(BTInfo info, String s) {
            got.add("mcu " + s);
        }

        @Override
        public void CommandBpmV2GetMcuFirmwareVersionTimeout(BTInfo info) {
            got.add("mcu timeout");
        }

        @Override
        public void CommandBpmV2GetBleModuleFirmwareVersion(BTInfo info, String s) {
            got.add("ble " + s);
        }

        @Override
        public void CommandBpmV2GetBleModuleFirmwareVersionTimeout(BTInfo info) {
            got.add("ble timeout");
        }

        @Override
        public void CommandGetProtocolV1Header(BTInfo info, Object header) {
            // In these tests the header object is a `BPHeader`, also for a glucose or v2 monitor;
            // any other type would fail this cast.
            BPHeader h = (BPHeader) header;
            got.add("header memType " + h.getMemType() + " baseYear " + h.getBaseYear() + " records " + h.getPersonIndex(0));
        }

        @Override
        public void CommandGetProtocolV1HeaderTimeout(BTInfo info) {
            got.add("header timeout");
        }
    };

    /**
     * Builds a monitor named "BG-1" or "BP-1" with the v2 and glucose flags and the same two
     * readings, which the records tests expect back.
     */
    static BpMonitor monitor(String mac, boolean v2, boolean glucose) {
        BpMonitor m = new BpMonitor(mac, glucose ? "BG-1" : "BP-1", v2);
        m.glucose = glucose;
        m.readings.add(new BpMonitor.Reading(2025, 3, 4, 0, 5, 118, 76, 66));
        m.readings.add(new BpMonitor.Reading(2026, 12, 12, 13, 30, 128, 80, 72));
        return m;
    }

    /** Sends the commands one after the other and waits for n callbacks in all. */
    void run(BpMonitor m, int n, BTCommands... commands) {
        // Each call gets a new connection, and all of its commands go out on that one connection
        // in the given order.
        DeviceConnection c = Link.connect(m, m.advertisement(), BpMonitor.NOTIFY);
        for (BTCommands cmd : commands) {
            cmd.setCallBackHandler(handler);
            c.sendBTCommands(cmd);
        }
        // n is a running total: a second `run` in a test waits for 2 because the first already
        // added one entry.
        Link.until(() -> got.size() >= n, 20000);
    }

    @Test
    public void bpmRecordsOverProtocolV1AndBpmV2() {
        run(monitor("AA:BB:CC:00:00:01", false, false), 1, new CommandGetBpmRecords());
        // The v2 monitor takes the records command with a "0" argument, while v1 uses the
        // no-argument form. Both must give identical lines.
        run(monitor("AA:BB:CC:00:00:02", true, false), 2, new CommandGetBpmRecords("0"));
        String both = "20250304 00:05 118/76 66, 20261212 13:30 128/80 72";
        assertEquals(List.of("bp user 0, " + both, "bp user 0, " + both), got);
    }

    @Test
    public void bpmV2RecordsWithABadChecksumGiveOnlyTheError() {
        BpMonitor m = monitor("AA:BB:CC:00:00:10", true, false);
        m.readings.clear();
        m.garbledRecords = true;
        m.mcuVersion = "MCU-1.02";
        // With garbled, empty records, the records command must yield only the checksum format
        // error. The MCU command after it on the same connection must still answer, making 2
        // entries.
        run(m, 2, new CommandGetBpmRecords("0"), new CommandBpmV2GetMcuFirmwareVersion());
        assertEquals(List.of("format BPMv2\nGetRecords CheckSum Error(33 37 01 00 00 FA)", "mcu MCU-1.02"), got);
    }

    @Test
    public void bgmRecordsOverProtocolV1() {
        run(monitor("AA:BB:CC:00:00:03", false, true), 1, new CommandGetBgmRecords());
        // A glucose record shows date, time and the first value of each reading as mg/dL (118,
        // 128), with unit 1 in the header.
        assertEquals(List.of("bg unit 1, 20250304 00:05 118, 20261212 13:30 128"), got);
    }

    @Test
    public void timeSyncV1V2AndTimeout() {
        run(monitor("AA:BB:CC:00:00:04", false, false), 1, new CommandSyncBpmTimestamp());
        run(monitor("AA:BB:CC:00:00:05", false, true), 2, new CommandSyncBgmTimestamp());
        BpMonitor v2 = monitor("AA:BB:CC:00:00:06", true, false);
        run(v2, 3, new CommandSyncBpmTimestamp());
        // The first packet written to the v2 monitor starts with 0x6C, and byte 3 holds the year
        // minus 2000, e.g. 2025 becomes 25.
        byte[] sent = v2.written.get(0);
        assertEquals(0x6C, sent[0]);
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2000, sent[3]);
        BpMonitor silent = monitor("AA:BB:CC:00:00:07", true, false);
        // A monitor that never answers must trigger the timeout callback; n is 4 because three
        // sync results came before it.
        silent.answering = false;
        run(silent, 4, new CommandSyncBpmTimestamp());
        assertEquals(List.of("synced 66 05 43", "synced 66 05 43", "synced 33 53 06 00 01 00 14 73", "sync timeout"), got);
    }

    @Test
    public void erasingUserRecordsV1AndV2() {
        BpMonitor v1 = monitor("AA:BB:CC:00:00:08", false, false);
        run(v1, 1, new CommandBpmV1ErasingUserRecords((byte) 0));
        // A successful v1 erase empties the simulated readings.
        assertTrue(v1.readings.isEmpty());
        BpMonitor locked = monitor("AA:BB:CC:00:00:09", false, false);
        // A monitor that refuses to erase gives the fail callback with the reply byte 4E.
        locked.erasable = false;
        run(locked, 2, new CommandBpmV1ErasingUserRecords((byte) 1));
        BpMonitor v2 = monitor("AA:BB:CC:00:00:0A", true, false);
        run(v2, 3, new CommandBpmV2ErasingUserRecords((byte) 0));
        assertTrue(v2.readings.isEmpty());
        assertEquals(List.of("v1 erased", "v1 erase failed 4E", "v2 erased"), got);
    }

    @Test
    public void firmwareVersionsAndTheirTimeouts() {
        BpMonitor m = monitor("AA:BB:CC:00:00:0B", true, false);
        m.mcuVersion = "MCU-1.02";
        // The BLE module version is read from the standard Firmware Revision String
        // characteristic, 0x2A26.
        m.info.put("00002a26-0000-1000-8000-00805f9b34fb", "BLE-3.1".getBytes());
        run(m, 2, new CommandBpmV2GetMcuFirmwareVersion(), new CommandBpmV2GetBleModuleFirmwareVersion());
        BpMonitor silent = monitor("AA:BB:CC:00:00:0C", true, false);
        silent.answering = false;
        // With no answers, both firmware commands time out in send order, bringing the total to 4.
        run(silent, 4, new CommandBpmV2GetMcuFirmwareVersion(), new CommandBpmV2GetBleModuleFirmwareVersion());
        assertEquals(List.of("mcu MCU-1.02", "ble BLE-3.1", "mcu timeout", "ble timeout"), got);
    }

    @Test
    public void protocolV1HeaderAndTimeout() {
        run(monitor("AA:BB:CC:00:00:0D", false, false), 1, new CommandGetProtocolV1Header());
        BpMonitor v2 = monitor("AA:BB:CC:00:00:0F", true, false);
        // The header reports the monitor's `memType` as set here (3), while base year 20 and the
        // record count 2 from `getPersonIndex(0)` stay the same.
        v2.memType = 3;
        run(v2, 2, new CommandGetProtocolV1Header());
        BpMonitor silent = monitor("AA:BB:CC:00:00:0E", false, false);
        silent.answering = false;
        run(silent, 3, new CommandGetProtocolV1Header());
        assertEquals(List.of("header memType 1 baseYear 20 records 2", "header memType 3 baseYear 20 records 2",
                "header timeout"), got);
    }
}
