/*
 * Sends a six-byte checksummed frame to a mesh device and reports PROTOCOL_MESH_SET_BT_OFF_SUCCESS
 * without reading any reply content. The first byte from the notification characteristic posts
 * success through getData. If none arrives before the timeout, handleTimeout posts that same
 * success status, so callers receive success either way, with an empty Data array.
 */
package com.norvefen.android.bt.command.mesh;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.command.CommandSettings;
import com.norvefen.android.tools.ByteUtils;
import com.norvefen.tools.CheckSum;

import inmethod.android.bt.command.BTCommand;
import inmethod.android.bt.command.BTCommands;

import java.util.Arrays;

public class CommandMeshSetBToff extends BTCommands {
    protected static final String TAG = "HL-SDK-BlueTooth";
    protected boolean bRun = false;
    protected int iDataLength = 0;
    protected byte[] byteData = null;

    public CommandMeshSetBToff()
    {
        // Byte 4 (0xDD) selects the action, byte 3 is 6 − 2, and the last byte is replaced by the
        // checksum below.
        byte[] commandSetBToff = new byte[]{(byte)0x55,(byte)0xAA, 0x00, 0x04, (byte)0xDD, 0x00};
        commandSetBToff[5] = CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(commandSetBToff, 2,5));

        BTCommand command = new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID, commandSetBToff);
        addCommand(command);
        Log.i(TAG, "CommandMeshSetBToff cmd = " + command);

        setTimeout(2 * 1000);
        initData();
    }
    public static final String  PROTOCOL_MESH_SET_BT_OFF_SUCCESS = "PROTOCOL_MESH_SET_BT_OFF_SUCCESS";

    private void initData () {
        bRun = false;
        iDataLength = 0;
        // no response payload is collected; keep an empty buffer for the callback bundle
        byteData = new byte[0];
    }
    @Override
    public void getData(byte data, Object uuid) {
        // The byte's value is never inspected and iDataLength stays 0; only the uuid decides
        // whether success is posted.
        if(null != uuid && uuid.toString().equalsIgnoreCase(CommandSettings.HL_MESH_BLE_NOTIFICATION_UUID)) {
            {
                Message message = getCallBackHandler().obtainMessage(
                        1, PROTOCOL_MESH_SET_BT_OFF_SUCCESS);
                Bundle bundle = new Bundle();
                bundle.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
                bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
                message.setData(bundle);
                getCallBackHandler().sendMessage(message);
                setFinished(true);
            }
        }
    }

    @Override
    public void handleTimeout() {
        // Unlike the query commands, this path posts the success constant rather than a TIMEOUT
        // status, together with the empty Data array.
        if(!isFinished()) {
            Message message = getCallBackHandler().obtainMessage(
                    1, PROTOCOL_MESH_SET_BT_OFF_SUCCESS);
            Bundle bundle = new Bundle();
            bundle.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
            bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
            message.setData(bundle);
            getCallBackHandler().sendMessage(message);
            setFinished(true);
        }
    }
}
