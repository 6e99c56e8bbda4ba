/*
 * Sends a one-byte duration value to a mesh device under command byte 0xDF and checks the device's
 * six-byte acknowledgement. The constructor queues the seven-byte write and resets the counters
 * that getData uses to gather notification bytes one per call. When six bytes are in, the header,
 * length 0x04 and command byte decide between FAIL and a checksum check, and the checksum check
 * decides between success and a data-format error. Each of these posts a what=1 message to the
 * callback handler and finishes the command. handleTimeout reports a timeout only if the command
 * is still unfinished.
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

public class CommandMeshSetDuration extends BTCommands {

    public static final String PROTOCOL_MESH_SET_DURATION_TIMEOUT = "PROTOCOL_MESH_SET_DURATION_TIMEOUT";
    public static final String PROTOCOL_MESH_SET_DURATION_SUCCESS = "PROTOCOL_MESH_SET_DURATION_SUCCESS";
    public static final String PROTOCOL_MESH_SET_DURATION_FAIL = "PROTOCOL_MESH_SET_DURATION_FAIL";

    protected static final String TAG = "HL-SDK-BlueTooth";


    protected boolean bRun=false;
    protected int iDataLength=0;
    protected byte[] byteData=null;

    /**
     * duration is placed into index 5 without a range check, so any byte value from 0x00 to 0xFF
     * is sent.
     */
    public CommandMeshSetDuration(byte duration) {
        byte[] temp = new byte[7];
        temp[0] = (byte) 0x55;
        temp[1] = (byte) 0xAA;
        temp[2] = (byte) 0x00;
        // 0x05 counts indices 2 through 6 of the seven-byte frame.
        temp[3] = (byte) 0x05;
        temp[4] = (byte) 0xDF;
        temp[5] = duration;
        // The checksum covers the bytes from index 2 on, so it reflects the duration byte.
        temp[6] = CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(temp,2,temp.length-1));
        BTCommand command=new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID,temp);
        addCommand(command);
        Log.i(TAG,"CommandMeshSetDuration cmd = "+command);

        setTimeout(2000);
        initData();
    }


    private void initData() {
        bRun = false;
        iDataLength = 0;
        // The acknowledgement has no payload, only header, length, command byte and checksum.
        byteData = new byte[6];
    }

    @Override
    public void getData(byte data, Object sender) {
        if (sender != null) {

            if( sender == null || sender.toString().equalsIgnoreCase(CommandSettings.HL_MESH_BLE_NOTIFICATION_UUID)) {
                iDataLength++;
                // Once the buffer is full, further bytes are dropped, so this instance evaluates
                // one reply only.
                if( iDataLength > byteData.length) return;
                byteData[iDataLength - 1] = data;
                Log.d(TAG," CommandMeshSetDuration response data="+(0x00ff&byteData[iDataLength - 1]));
                if (iDataLength==byteData.length) {
                    // The header, length 0x04 and command 0xDF must all match before the checksum
                    // is examined.
                    if ( byteData[0]==(byte) 0x55 && byteData[1]==(byte) 0xAA && byteData[2]==(byte) 0x00&&
                            byteData[3]==(byte) 0x04&& byteData[4]==(byte) 0xDF ) {

                        // The last received byte is compared with a checksum recomputed from index
                        // 2, the same way as the request.
                        if( CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(byteData,2,iDataLength-1)) != byteData[iDataLength - 1]) {
                            Message crcErrorMsg = getCallBackHandler().obtainMessage(1, CommandSettings.HL_CALLBACK_HANDLER_DATA_FORMAT_ERROR);
                            Bundle bData = new Bundle();
                            bData.putByteArray("Data", Arrays.copyOf(byteData,iDataLength));
                            bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
                            bData.putString("data format error","CommandMeshSetDuration CheckSum Error("+ HexAndStringConverter.getHexToString(Arrays.copyOf(byteData,iDataLength))+")");

                            crcErrorMsg.setData(bData);
                            getCallBackHandler().sendMessage(crcErrorMsg);
                            setFinished(true);
                        } else {
                            Message callBackMsg = getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_DURATION_SUCCESS);
                            Bundle bData = new Bundle();
                            // The buffer array itself is stored here; it is full at this point, so
                            // it holds the same six bytes that the copies in the error branch
                            // hold.
                            bData.putByteArray("Data", byteData);
                            bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());

                            callBackMsg.setData(bData);
                            getCallBackHandler().sendMessage(callBackMsg);
                            setFinished(true);
                        }
                    } else {

                        Message callBackMsg = getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_DURATION_FAIL);
                        Bundle bData = new Bundle();
                        bData.putByteArray("Data", byteData);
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

        if (!isFinished()) {
            // Sent only when no reply has finished the command, and it carries BTInfo but no Data.
            Message timeoutMsg = getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_DURATION_TIMEOUT);
            Bundle bData = new Bundle();

            bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
            timeoutMsg.setData(bData);

            getCallBackHandler().sendMessage(timeoutMsg);
            setFinished(true);
        }
    }
}
