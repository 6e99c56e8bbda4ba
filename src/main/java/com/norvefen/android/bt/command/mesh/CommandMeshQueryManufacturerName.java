/*
 * Sends a six-byte query frame that ends in a checksum to a mesh device, then gathers the 21-byte
 * reply that the notification characteristic delivers one byte per getData call. The constructor
 * resets iDataLength and byteData through initData, and getData fills them. Once the reply reaches
 * 21 bytes, exactly one of FAIL, data-format error or SUCCESS is posted with what = 1. That
 * outcome is followed by setFinished(true), which handleTimeout checks before it posts TIMEOUT.
 */
package com.norvefen.android.bt.command.mesh;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.command.CommandSettings;
import com.norvefen.android.tools.ByteUtils;
import com.norvefen.android.tools.HexAndStringConverter;
import com.norvefen.tools.CheckSum;

import inmethod.android.bt.command.BTCommand;
import inmethod.android.bt.command.BTCommands;

import java.util.Arrays;

public class CommandMeshQueryManufacturerName extends BTCommands {
    protected static final String TAG = "HL-SDK-BlueTooth";
    protected boolean bRun = false;
    /**
     * Number of bytes received from the notification characteristic; it doubles as the next index
     * into byteData.
     */
    protected int iDataLength = 0;
    protected byte[] byteData = null;

    public CommandMeshQueryManufacturerName()
    {
        // Byte 4 (0xE2) selects the query and must come back in the reply; byte 3 of 0x04 is 6 −
        // 2, the length after the two leading bytes.
        byte[] commandManufacturerName = new byte[]{(byte)0x55,(byte)0xAA, 0x00, 0x04, (byte)0xE2, 0x00};
        // Overwrites the trailing placeholder with the one-byte checksum of the slice starting at
        // index 2.
        commandManufacturerName[5] = CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(commandManufacturerName, 2,5));

        BTCommand command = new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID, commandManufacturerName);
        addCommand(command);
        Log.i(TAG, "CommandMeshQueryManufacturerName cmd = " + command);

        setTimeout(2 * 1000);
        initData();
    }
    public static final String  PROTOCOL_MESH_QUERY_MANUFACTURER_NAME_SUCCESS = "PROTOCOL_MESH_QUERY_MANUFACTURER_NAME_SUCCESS";
    public static final String  PROTOCOL_MESH_QUERY_MANUFACTURER_NAME_TIMEOUT = "PROTOCOL_MESH_QUERY_MANUFACTURER_NAME_TIMEOUT";
    public static final String  PROTOCOL_MESH_QUERY_MANUFACTURER_NAME_FAIL = "PROTOCOL_MESH_QUERY_MANUFACTURER_NAME_FAIL";

    private void initData () {
        bRun = false;
        iDataLength = 0;
        // 21 slots match the reply length exactly, so the buffer fills precisely when the reply is
        // judged.
        byteData = new byte[21];
    }
    @Override
    public void getData(byte data, Object uuid) {
        if(null != uuid && uuid.toString().equalsIgnoreCase(CommandSettings.HL_MESH_BLE_NOTIFICATION_UUID)) {
            iDataLength++;
            // Because the count rises before this check, a 22nd byte only increments iDataLength
            // and is not stored or reported.
            if (iDataLength > byteData.length) return;
            byteData[iDataLength - 1] = data;
            Log.d(TAG, " CommandMeshQueryManufacturerName response data=" + (byteData[iDataLength - 1] & 0xff));

            // Runs once, on the byte that completes the 21-byte reply.
            if (iDataLength == 21) {
                // The prefix must read 55 AA 00 13 E2, where 0x13 = 19 = 21 − 2 and E2 echoes the
                // request.
                if (byteData[0] != 0x55 || byteData[1] != (byte)0xAA || byteData[2] != 0x00 || byteData[3] != 0x13 || byteData[4] != (byte)0xE2) {
                    Message message = getCallBackHandler().obtainMessage(
                            1, PROTOCOL_MESH_QUERY_MANUFACTURER_NAME_FAIL);
                    Bundle bundle = new Bundle();
                    // A copy of exactly iDataLength bytes goes to the handler, even for a rejected
                    // header, so the caller can inspect what arrived.
                    bundle.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
                    bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
                    message.setData(bundle);
                    getCallBackHandler().sendMessage(message);
                    setFinished(true);
                }
                else {
                    // The checksum of the slice from index 2 must equal byte 20, the reply's last
                    // byte.
                    if(CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(byteData, 2,iDataLength-1)) != byteData[iDataLength - 1]) {
                        Message message = getCallBackHandler().obtainMessage(
                                1,
                                CommandSettings.HL_CALLBACK_HANDLER_DATA_FORMAT_ERROR);
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
                        bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
                        // A hex rendering of the received bytes is added under "data format error"
                        // alongside the raw Data.
                        bundle.putString("data format error",
                                "CommandMeshQueryManufacturerName CheckSum Error("
                                        + HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))
                                        + ")");
                        message.setData(bundle);
                        getCallBackHandler().sendMessage(message);
                        setFinished(true);
                    }
                    else {
                        Message message = getCallBackHandler().obtainMessage(
                                1, PROTOCOL_MESH_QUERY_MANUFACTURER_NAME_SUCCESS);
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
                        bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
                        message.setData(bundle);
                        getCallBackHandler().sendMessage(message);
                        setFinished(true);
                    }
                }
            }
        }
    }

    @Override
    public void handleTimeout() {
        // Fires only if no complete reply has been judged in time; it carries BTInfo but no Data.
        if(!isFinished()) {
            Message message = getCallBackHandler().obtainMessage(
                    1, PROTOCOL_MESH_QUERY_MANUFACTURER_NAME_TIMEOUT);
            Bundle bundle = new Bundle();
            bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
            message.setData(bundle);
            getCallBackHandler().sendMessage(message);
            setFinished(true);
        }
    }
}
