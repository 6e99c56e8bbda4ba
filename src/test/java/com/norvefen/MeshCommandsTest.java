/*
 * Drives a simulated mesh nebulizer through a real DeviceConnection and checks which callback each
 * set or query command ends in. The anonymous handler turns every callback into a short tag in
 * got. run builds fresh commands, sends them on one connection and waits until one tag per command
 * has arrived, then stops the connection and returns a copy. Each test reuses one MeshNebulizer
 * across runs: first answering normally, then with refusing set, then with answering off. Between
 * runs it reads the simulator's fields to see what the set commands changed. Query results are
 * flattened into strings, so a whole run is checked with one assertEquals.
 */
package com.norvefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norvefen.android.bt.command.handler.HLCommandCallbackHandler;
import com.norvefen.android.bt.command.mesh.*;
import com.norvefen.tools.mesh.MeshQueryContainerInfo;
import com.norvefen.tools.mesh.MeshQueryDeviceInfo;
import com.norvefen.tools.mesh.MeshQueryDeviceName;
import com.norvefen.tools.mesh.MeshQueryFirmwareInfo;
import com.norvefen.tools.mesh.MeshQueryManufacturerName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import inmethod.android.bt.BTInfo;
import inmethod.android.bt.DeviceConnection;
import inmethod.android.bt.command.BTCommands;
import sim.ble.Link;
import sim.ble.MeshNebulizer;

/** The mesh nebulizer's set and query commands through DeviceConnection, answered, refused and unanswered. */
@RunWith(RobolectricTestRunner.class)
public class MeshCommandsTest {
    /**
     * Tags in arrival order, one per callback; a copy-on-write list, so the callbacks and the test
     * thread can both add to it and read it without extra locking.
     */
    final List<String> got = new CopyOnWriteArrayList<>();
    /**
     * The table handed to the last all-records success callback, kept so a test can look past the
     * 14 bytes that the tag shows; volatile so the test thread sees the write.
     */
    volatile byte[][] records;

    /**
     * Each callback adds exactly one tag, and run counts tags to decide when it is done, so a
     * callback added here without a tag would make run wait until its limit.
     */
    final HLCommandCallbackHandler handler = new HLCommandCallbackHandler() {
        public void DataFormatException(String e) { got.add("format " + e); }
        public void CommandMeshSetFlowRateSuccess(BTInfo i, byte[] b) { got.add("flow ok"); }
        public void CommandMeshSetFlowRateFail(BTInfo i, byte[] b) { got.add("flow fail"); }
        public void CommandMeshSetFlowRateTimeout(BTInfo i) { got.add("flow timeout"); }
        public void CommandMeshSetDurationSuccess(BTInfo i, byte[] b) { got.add("duration ok"); }
        public void CommandMeshSetDurationFail(BTInfo i, byte[] b) { got.add("duration fail"); }
        public void CommandMeshSetDurationTimeout(BTInfo i) { got.add("duration timeout"); }
        public void CommandMeshSetBuzzerSuccess(BTInfo i, byte[] b) { got.add("buzzer ok"); }
        public void CommandMeshSetBuzzerFail(BTInfo i, byte[] b) { got.add("buzzer fail"); }
        public void CommandMeshSetBuzzerTimeout(BTInfo i) { got.add("buzzer timeout"); }
        public void CommandMeshSetTimeFormatSuccess(BTInfo i, byte[] b) { got.add("format ok"); }
        public void CommandMeshSetTimeFormatFail(BTInfo i, byte[] b) { got.add("format fail"); }
        public void CommandMeshSetTimeFormatTimeout(BTInfo i) { got.add("format timeout"); }
        public void CommandMeshSetDeviceNameSuccess(BTInfo i, byte[] b) { got.add("name ok"); }
        public void CommandMeshSetDeviceNameFail(BTInfo i, byte[] b) { got.add("name fail"); }
        public void CommandMeshSetDeviceNameTimeout(BTInfo i) { got.add("name timeout"); }
        public void CommandMeshSetManufacturerNameSuccess(BTInfo i, byte[] b) { got.add("maker ok"); }
        public void CommandMeshSetManufacturerNameFail(BTInfo i, byte[] b) { got.add("maker fail"); }
        public void CommandMeshSetManufacturerNameTimeout(BTInfo i) { got.add("maker timeout"); }
        public void CommandMeshSetReminderSuccess(BTInfo i, byte[] b) { got.add("reminder ok"); }
        public void CommandMeshSetReminderFail(BTInfo i, byte[] b) { got.add("reminder fail"); }
        public void CommandMeshSetReminderTimeout(BTInfo i) { got.add("reminder timeout"); }
        public void CommandMeshUpdateRTCSuccess(BTInfo i, byte[] b) { got.add("rtc ok"); }
        public void CommandMeshUpdateRTCFail(BTInfo i, byte[] b) { got.add("rtc fail"); }
        public void CommandMeshUpdateRTCTimeout(BTInfo i) { got.add("rtc timeout"); }
        // Only a success callback exists for this command, and every expected list ends in "bt
        // off", whether the simulator answers, refuses or stays silent.
        public void CommandMeshSetBToffSuccess(BTInfo i, byte[] b) { got.add("bt off"); }
        // Delete success reports a record count instead of the reply bytes, so the tag shows how
        // many records were cleared, e.g. "deleted 1".
        public void CommandMeshDeleteAllRecordsSuccess(BTInfo i, int n) { got.add("deleted " + n); }
        public void CommandMeshDeleteAllRecordsFail(BTInfo i, byte[] b) { got.add("delete fail"); }
        public void CommandMeshDeleteAllRecordsTimeout(BTInfo i) { got.add("delete timeout"); }
        public void CommandMeshQueryDeviceInfoSuccess(BTInfo i, MeshQueryDeviceInfo d) {
            // Every decoded field goes into one string so a single equality check covers the whole
            // device-info parse.
            got.add("info water " + d.getDeviceInfoWater() + " time " + d.getNebulizingTime() + " battery " + d.getBatteryVoltage()
                    + " flow " + d.getFlowRate() + " freq " + d.getFrequency() + " buzzer " + d.getBuzzerSetting()
                    + " format " + d.getTimeFormatSetting() + " duration " + d.getDurationtime());
        }
        public void CommandMeshQueryDeviceInfoFail(BTInfo i, byte[] b) { got.add("info fail"); }
        public void CommandMeshQueryDeviceInfoTimeout(BTInfo i) { got.add("info timeout"); }
        public void CommandMeshQueryContainerInfoSuccess(BTInfo i, MeshQueryContainerInfo c) {
            got.add("container " + c.getModelName() + " " + c.getSerialNumber() + " " + c.getLifeTime());
        }
        // Container failure reports an int code rather than bytes; with the simulator refusing it
        // shows up as "container fail 1".
        public void CommandMeshQueryContainerInfoFail(BTInfo i, int code) { got.add("container fail " + code); }
        public void CommandMeshQueryContainerInfoTimeout(BTInfo i) { got.add("container timeout"); }
        public void CommandMeshQueryFirmwareInfoSuccess(BTInfo i, MeshQueryFirmwareInfo f) {
            got.add("firmware " + f.getModelName() + " " + f.getSerialNumber());
        }
        public void CommandMeshQueryFirmwareInfoFail(BTInfo i, byte[] b) { got.add("firmware fail"); }
        public void CommandMeshQueryFirmwareInfoTimeout(BTInfo i) { got.add("firmware timeout"); }
        public void CommandMeshQueryDeviceNameSuccess(BTInfo i, MeshQueryDeviceName n) { got.add("name " + n.getDeviceName()); }
        public void CommandMeshQueryDeviceNameFail(BTInfo i, byte[] b) { got.add("name query fail"); }
        public void CommandMeshQueryDeviceNameTimeout(BTInfo i) { got.add("name query timeout"); }
        public void CommandMeshQueryManufacturerNameSuccess(BTInfo i, MeshQueryManufacturerName m) { got.add("maker " + m.getManufacturerName()); }
        public void CommandMeshQueryManufacturerNameFail(BTInfo i, byte[] b) { got.add("maker query fail"); }
        public void CommandMeshQueryManufacturerNameTimeout(BTInfo i) { got.add("maker query timeout"); }
        // Only the first reminder row is rendered; it is compared with the six values the test
        // packed into the simulator.
        public void CommandMeshQueryReminderSuccess(BTInfo i, byte[][] r) { got.add("reminder 1 " + Arrays.toString(r[0])); }
        public void CommandMeshQueryReminderFail(BTInfo i, byte[] b) { got.add("reminder query fail"); }
        public void CommandMeshQueryReminderTimeout(BTInfo i) { got.add("reminder query timeout"); }
        public void CommandMeshQueryAllRecordsSuccess(BTInfo i, byte[][] r) {
            records = r;
            // r[0][0] is the record count and r[count] the newest row; copyOf trims that row to
            // its first 14 bytes so extra fields past them stay out of the tag. The count check
            // keeps r[0] from being read as a record when nothing is stored.
            got.add("records " + r[0][0] + (r[0][0] > 0 ? " last " + Arrays.toString(Arrays.copyOf(r[r[0][0]], 14)) : ""));
        }
        public void CommandMeshQueryAllRecordsFail(BTInfo i, byte[] b) { got.add("records fail"); }
        public void CommandMeshQueryAllRecordsTimeout(BTInfo i) { got.add("records timeout"); }
    };

    /** Sends the commands made by each supplier one after the other on one connection; waits for one answer each. */
    List<String> run(MeshNebulizer neb, List<Supplier<BTCommands>> commands) {
        // Clearing first keeps tags from an earlier run on the same instance from counting toward
        // this run's total.
        got.clear();
        // A new connection per run, so the simulator flags changed between runs take effect from
        // the first command.
        DeviceConnection c = Link.connect(neb, neb.advertisement(), MeshNebulizer.NOTIFY);
        for (Supplier<BTCommands> s : commands) {
            // Each supplier builds a new command object, so one list can be sent again in a later
            // run.
            BTCommands cmd = s.get();
            // The handler has to be set before sending, or the command's result never reaches got.
            cmd.setCallBackHandler(handler);
            c.sendBTCommands(cmd);
        }
        // Waits only on the number of tags, not their content; if a command ends in no callback,
        // the wait runs out and the short list fails the caller's assertEquals.
        Link.until(() -> got.size() >= commands.size(), 60000);
        c.stop();
        // A copy, because got is cleared and refilled by the next run.
        return new ArrayList<>(got);
    }

    /**
     * Suppliers rather than commands, so every run gets unused instances; the expected tags follow
     * this order: flow, duration, buzzer, time format, name, maker, reminder, RTC, delete, BT off.
     */
    static final List<Supplier<BTCommands>> SETTINGS = List.of(
            () -> new CommandMeshSetFlowRate((byte) 2), () -> new CommandMeshSetDuration((byte) 15),
            () -> new CommandMeshSetBuzzer((byte) 1), () -> new CommandMeshSetTimeFormat((byte) 1),
            () -> new CommandMeshSetDeviceName("NEB-KITCHN".getBytes()),
            () -> new CommandMeshSetManufacturerName("HL-CARE-COMPANY".getBytes()),
            () -> new CommandMeshSetReminder(new byte[][]{{3, 2, 8, 30, 1, 0}}),
            CommandMeshUpdateRTC::new, CommandMeshDeleteAllRecords::new, CommandMeshSetBToff::new);

    @Test
    public void meshSettingsSucceedFailAndTimeOut() {
        MeshNebulizer neb = new MeshNebulizer("AA:BB:CC:00:01:01", "NEB");
        // One stored record, so the delete is expected to report 1 and leave the list empty.
        neb.records.add(new byte[14]);
        assertEquals(List.of("flow ok", "duration ok", "buzzer ok", "format ok", "name ok", "maker ok", "reminder ok",
                "rtc ok", "deleted 1", "bt off"), run(neb, SETTINGS));
        assertEquals(2, neb.flowRate);
        assertEquals(15, neb.duration);
        assertEquals("NEB-KITCHN", neb.deviceName);
        assertEquals("HL-CARE-COMPANY", neb.manufacturerName);
        // The first RTC byte is checked against the current year modulo 100, e.g. 2024 gives 24.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) % 100, neb.rtc[0]);
        assertEquals(0, neb.records.size());
        // With refusing set, every command except BT off is expected to end in its fail callback.
        neb.refusing = true;
        assertEquals(List.of("flow fail", "duration fail", "buzzer fail", "format fail", "name fail", "maker fail",
                "reminder fail", "rtc fail", "delete fail", "bt off"), run(neb, SETTINGS));
        // refusing is still true here, but with answering off each command is expected to end in
        // its timeout callback.
        neb.answering = false;
        assertEquals(List.of("flow timeout", "duration timeout", "buzzer timeout", "format timeout", "name timeout",
                "maker timeout", "reminder timeout", "rtc timeout", "delete timeout", "bt off"), run(neb, SETTINGS));
    }

    static final List<Supplier<BTCommands>> QUERIES = List.of(
            CommandMeshQueryDeviceInfo::new, CommandMeshQueryContainerInfo::new, CommandMeshQueryFirmwareInfo::new,
            CommandMeshQueryDeviceName::new, CommandMeshQueryManufacturerName::new, CommandMeshQueryReminder::new,
            CommandMeshQueryAllRecords::new);

    @Test
    public void meshQueriesSucceedFailAndTimeOut() {
        MeshNebulizer neb = new MeshNebulizer("AA:BB:CC:00:01:02", "NEB");
        // These fields feed the device-info reply; the expected tag shows 300, flow 3 and duration
        // 10 coming back unchanged.
        neb.status = 0x02;
        neb.nebulizingTime = 300;
        neb.flowRate = 3;
        neb.duration = 10;
        // 2 << 5 | 8 is 72, packing 2 above bit 5 and 8 below it; the next byte sets the top bit
        // over 30, and the expected row reads [1, 2, 8, 30, 1, 0].
        neb.reminders[0] = (byte) (2 << 5 | 8);
        neb.reminders[1] = (byte) (0x80 | 30);
        // Two distinct records, so the tag proves the second, newer one is the one read as last.
        neb.records.add(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
        neb.records.add(new byte[]{21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34});
        assertEquals(List.of("info water true time 300 battery 3.0 flow 3 freq 110.0 buzzer 0 format 0 duration 10",
                "container C100 SN000001 12:30:5", "firmware NEB-FW01 FW000001", "name NEB-000001",
                "maker HL-MANUFACTURER", "reminder 1 [1, 2, 8, 30, 1, 0]",
                "records 2 last [21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34]"), run(neb, QUERIES));
        // With refusing, six queries are expected to fail, but the all-records query with 61
        // records ends in a timeout instead.
        for (int i = 0; i < 59; i++) neb.records.add(new byte[14]); // 61: more than the 60 a caller gets
        neb.refusing = true;
        assertEquals(List.of("info fail", "container fail 1", "firmware fail", "name query fail", "maker query fail",
                "reminder query fail", "records timeout"), run(neb, QUERIES));
        neb.refusing = false;
        // With refusing cleared, the all-records query over 61 records ends in its fail callback.
        assertEquals(List.of("records fail"), run(neb, List.of(CommandMeshQueryAllRecords::new)));
        neb.answering = false;
        // With answering off, every query, the all-records one included, is expected to time out.
        assertEquals(List.of("info timeout", "container timeout", "firmware timeout", "name query timeout",
                "maker query timeout", "reminder query timeout", "records timeout"), run(neb, QUERIES));
    }

    @Test
    public void recordFieldInTheTopTwoBitsIsUnsigned() {
        MeshNebulizer neb = new MeshNebulizer("AA:BB:CC:00:01:03", "NEB");
        // Byte 1 of these two records is 0xC5 and 0x85; their top two bits are 11 and 10, i.e. 3
        // and 2.
        neb.records.add(new byte[]{1, (byte) 0xC5, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
        neb.records.add(new byte[]{1, (byte) 0x85, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
        run(neb, List.of(CommandMeshQueryAllRecords::new));
        // records[1] and records[2] are the two rows after the count row, and index 14 is the
        // first byte past the 14 stored ones. It must read 3 and 2, not a negative value taken
        // from the signed byte.
        assertEquals("3 2", records[1][14] + " " + records[2][14]);
    }
}
