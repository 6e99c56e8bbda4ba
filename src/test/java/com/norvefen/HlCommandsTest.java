package com.norvefen;

import static org.junit.Assert.assertEquals;

import com.norvefen.android.bt.command.bpm.CommandGetBpmRecords;
import com.norvefen.android.bt.command.handler.HLCommandCallbackHandler;
import com.norvefen.tools.bp.BPHeader;
import com.norvefen.tools.bp.BPRecord;
import com.norvefen.tools.bp.BPValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import inmethod.android.bt.BTInfo;
import inmethod.android.bt.DeviceConnection;
import sim.ble.BpMonitor;
import sim.ble.Link;

@RunWith(RobolectricTestRunner.class)
public class HlCommandsTest {
    static final byte[] BPMV2_ADV = {4, 0x16, (byte) 0xF0, (byte) 0xFF, 0x30};

    @Test
    public void bpmV2RecordsComeNewestLast() {
        BpMonitor bp = new BpMonitor("AA:BB:CC:00:00:01", "BP-V2");
        bp.readings.add(new BpMonitor.Reading(2025, 3, 4, 0, 5, 118, 76, 66));
        bp.readings.add(new BpMonitor.Reading(2026, 12, 12, 13, 30, 128, 80, 72));
        DeviceConnection c = Link.connect(bp, BPMV2_ADV, BpMonitor.NOTIFY);
        List<String> got = new ArrayList<>();
        CommandGetBpmRecords cmd = new CommandGetBpmRecords();
        cmd.setCallBackHandler(new HLCommandCallbackHandler() {
            @Override
            public void CommandGetBpmRecords(BTInfo info, BPHeader header, BPValues values) {
                for (BPRecord r : values.getRecordList())
                    got.add(r.getDate() + " " + r.getTime() + " " + (int) r.getSystolic() + "/" + (int) r.getDiastolic() + " " + r.getPulse());
            }
        });
        c.sendBTCommands(cmd);
        Link.until(() -> got.size() > 0, 5000);
        assertEquals("[20250304 00:05 118/76 66, 20261212 13:30 128/80 72]", got.toString());
    }
}
