/*
 * Sets a mesh device's name field from ten bytes, sent in a sixteen-byte frame with command byte
 * 0xE1. The constructor builds and queues that frame, and getData then gathers a seven-byte reply
 * one byte at a time from the notification characteristic. A full reply must echo the header,
 * length and command byte and carry status 0x01, and only then is its checksum compared. Each
 * outcome posts one what=1 message to the callback handler and marks the command finished.
 * handleTimeout reports a timeout only when that has not happened.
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

public class CommandMeshSetDeviceName extends BTCommands {

    public static final String PROTOCOL_MESH_SET_DEVICE_NAME_TIMEOUT = "PROTOCOL_MESH_SET_DEVICE_NAME_TIMEOUT";
    public static final String PROTOCOL_MESH_SET_DEVICE_NAME_SUCCESS = "PROTOCOL_MESH_SET_DEVICE_NAME_SUCCESS";
    public static final String PROTOCOL_MESH_SET_DEVICE_NAME_FAIL = "PROTOCOL_MESH_SET_DEVICE_NAME_FAIL";

    protected static final String TAG = "HL-SDK-BlueTooth";


    protected boolean bRun=false;
    protected int iDataLength=0;
    protected byte[] byteData=null;

    /**
     * param must hold at least ten bytes, or indexing throws ArrayIndexOutOfBoundsException; bytes
     * after the tenth are ignored, and the bytes are not read as text.
     */
    public CommandMeshSetDeviceName(byte[] param) {
        byte[] temp = new byte[16];
        temp[0] = (byte) 0x55;
        temp[1] = (byte) 0xAA;
        temp[2] = (byte) 0x00;
        // 0x0E is 14, the count of bytes from index 2 through the checksum at index 15.
        temp[3] = (byte) 0x0E;
        temp[4] = (byte) 0xE1;
        temp[5] = param[0];
        temp[6] = param[1];
        temp[7] = param[2];
        temp[8] = param[3];
        temp[9] = param[4];
        temp[10] = param[5];
        temp[11] = param[6];
        temp[12] = param[7];
        temp[13] = param[8];
        temp[14] = param[9];
        // The checksum is computed from index 2 onward, after the ten name bytes are in place, so
        // it covers them.
        temp[15] = CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(temp,2,temp.length-1));
        BTCommand command=new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID,temp);
        addCommand(command);
        Log.i(TAG,"CommandMeshSetDeviceName cmd = "+command);

        setTimeout(2000);
        initData();
    }


    private void initData() {
        bRun = false;
        iDataLength = 0;
        // A seven-byte reply is 55 AA, length 0x05, 0xE1, one status byte and a checksum.
        byteData = new byte[7];
    }

    @Override
    public void getData(byte data, Object sender) {
        if (sender != null) {

            // Bytes from other characteristics or from a null sender are skipped and do not
            // advance the count.
            if( sender == null || sender.toString().equalsIgnoreCase(CommandSettings.HL_MESH_BLE_NOTIFICATION_UUID)) {
                iDataLength++;
                // Extra bytes beyond seven are counted but never stored or evaluated.
                if( iDataLength > byteData.length) return;
                byteData[iDataLength - 1] = data;
                Log.d(TAG," CommandMeshSetDeviceName response data="+(0x00ff&byteData[iDataLength - 1]));
                if (iDataLength==byteData.length) {
                    // Status byte 0x01 at index 5 is required for success; any other status posts
                    // FAIL even if the checksum would match.
                    if ( byteData[0]==(byte) 0x55 && byteData[1]==(byte) 0xAA && byteData[2]==(byte) 0x00&&
                            byteData[3]==(byte) 0x05&& byteData[4]==(byte) 0xE1&& byteData[5]==(byte) 0x01) {

                        if( CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(byteData,2,iDataLength-1)) != byteData[iDataLength - 1]) {
                            // A bad checksum reports the shared data-format-error object instead
                            // of this class's FAIL string.
                            Message crcErrorMsg = getCallBackHandler().obtainMessage(1, CommandSettings.HL_CALLBACK_HANDLER_DATA_FORMAT_ERROR);
                            Bundle bData = new Bundle();
                            bData.putByteArray("Data", Arrays.copyOf(byteData,iDataLength));
                            bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
                            bData.putString("data format error","CommandMeshSetDeviceName CheckSum Error("+ HexAndStringConverter.getHexToString(Arrays.copyOf(byteData,iDataLength))+")");

                            crcErrorMsg.setData(bData);
                            getCallBackHandler().sendMessage(crcErrorMsg);
                            setFinished(true);
                        } else {
                            Message callBackMsg = getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_DEVICE_NAME_SUCCESS);
                            Bundle bData = new Bundle();
                            bData.putByteArray("Data", Arrays.copyOf(byteData,iDataLength));
                            bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());

                            callBackMsg.setData(bData);
                            getCallBackHandler().sendMessage(callBackMsg);
                            setFinished(true);
                        }
                    } else {

                        // The FAIL message carries the received bytes, so a handler can read the
                        // status byte the device returned.
                        Message callBackMsg = getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_DEVICE_NAME_FAIL);
                        Bundle bData = new Bundle();
                        bData.putByteArray("Data", Arrays.copyOf(byteData,iDataLength));
                        bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());

                        callBackMsg.setData(bData);
                        getCallBackHandler().sendMessage(callBackMsg);
                        setFinished(true);
                    }
                }

            }

        }
    }

    @Override
    public void handleTimeout() {

        // The timeout message holds only BTInfo, since no complete reply exists to attach.
        if (!isFinished()) {
            Message timeoutMsg = getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_DEVICE_NAME_TIMEOUT);
            Bundle bData = new Bundle();

            bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
            timeoutMsg.setData(bData);

            getCallBackHandler().sendMessage(timeoutMsg);
            setFinished(true);
        }
    }
}
