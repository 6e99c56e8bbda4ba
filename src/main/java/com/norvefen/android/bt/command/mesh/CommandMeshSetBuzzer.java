/*
 * Sends one buzzer setting byte to a mesh device in a seven-byte frame and waits for a six-byte
 * reply on the notification characteristic. The constructor queues the frame, sets the timeout and
 * resets the receive state. getData is then fed one byte per call, and iDataLength and byteData
 * carry across those calls. When the sixth byte arrives, the reply is checked and one message is
 * posted to the callback handler with a success, fail or data-format-error object. handleTimeout
 * posts a timeout message only if no reply finished the command first.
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

public class CommandMeshSetBuzzer extends BTCommands {

    /**
     * These strings become the obj of the what=1 callback messages, so handlers compare against
     * them to learn the outcome.
     */
    public static final String PROTOCOL_MESH_SET_BUZZER_TIMEOUT = "PROTOCOL_MESH_SET_BUZZER_TIMEOUT";
    public static final String PROTOCOL_MESH_SET_BUZZER_SUCCESS = "PROTOCOL_MESH_SET_BUZZER_SUCCESS";
    public static final String PROTOCOL_MESH_SET_BUZZER_FAIL = "PROTOCOL_MESH_SET_BUZZER_FAIL";

    protected static final String TAG = "HL-SDK-BlueTooth";


    protected boolean bRun=false;
    protected int iDataLength=0;
    protected byte[] byteData=null;

    public CommandMeshSetBuzzer(byte buzzerSetting) {
        byte[] temp = new byte[7];
        temp[0] = (byte) 0x55;
        temp[1] = (byte) 0xAA;
        temp[2] = (byte) 0x00;
        // Byte 3 equals the number of bytes from index 2 to the end; in this seven-byte frame,
        // indices 2 through 6 make 5.
        temp[3] = (byte) 0x05;
        temp[4] = (byte) 0xDC;
        temp[5] = buzzerSetting;
        // The checksum is taken from index 2 onward through ByteUtils.subbytes, so the 55 AA
        // header is left out, and it is stored as the last byte.
        temp[6] = CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(temp,2,temp.length-1));
        BTCommand command=new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID,temp);
        addCommand(command);
        Log.i(TAG,"CommandMeshSetBuzzer cmd = "+command);

        setTimeout(2000);
        initData();
    }


    private void initData() {
        bRun = false;
        iDataLength = 0;
        // Six bytes hold the expected reply: the 55 AA header, length 0x04 (indices 2 to 5),
        // command byte 0xDC and a checksum.
        byteData = new byte[6];
    }

    @Override
    public void getData(byte data, Object sender) {
        if (sender != null) {

            if( sender == null || sender.toString().equalsIgnoreCase(CommandSettings.HL_MESH_BLE_NOTIFICATION_UUID)) {
                iDataLength++;
                // After six bytes are stored, later bytes only raise the counter and are dropped,
                // because initData runs only in the constructor and nothing resets the count.
                if( iDataLength > byteData.length) return;
                byteData[iDataLength - 1] = data;
                // Masking with 0xff logs the byte as unsigned, so 0xAA prints as 170 rather than
                // -86.
                Log.d(TAG," CommandMeshSetBuzzer response data="+(0x00ff&byteData[iDataLength - 1]));
                if (iDataLength==byteData.length) {
                    // A wrong header, length or command byte posts FAIL without checking the
                    // checksum at all.
                    if ( byteData[0]==(byte) 0x55 && byteData[1]==(byte) 0xAA && byteData[2]==(byte) 0x00&&
                            byteData[3]==(byte) 0x04&& byteData[4]==(byte) 0xdc ) {

                        if( CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(byteData,2,iDataLength-1)) != byteData[iDataLength - 1]) {
                            // A checksum mismatch posts the shared data-format-error object, with
                            // the raw bytes and a hex dump stored under "data format error".
                            Message crcErrorMsg = getCallBackHandler().obtainMessage(1, CommandSettings.HL_CALLBACK_HANDLER_DATA_FORMAT_ERROR);
                            Bundle bData = new Bundle();
                            bData.putByteArray("Data", Arrays.copyOf(byteData,iDataLength));
                            bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
                            bData.putString("data format error","CommandMeshSetBuzzer CheckSum Error("+ HexAndStringConverter.getHexToString(Arrays.copyOf(byteData,iDataLength))+")");

                            crcErrorMsg.setData(bData);
                            getCallBackHandler().sendMessage(crcErrorMsg);
                            setFinished(true);
                        } else {
                            Message callBackMsg = getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_BUZZER_SUCCESS);
                            Bundle bData = new Bundle();
                            bData.putByteArray("Data", Arrays.copyOf(byteData,iDataLength));
                            bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());

                            callBackMsg.setData(bData);
                            getCallBackHandler().sendMessage(callBackMsg);
                            setFinished(true);
                        }
                    } else {

                        Message callBackMsg = getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_BUZZER_FAIL);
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

        // isFinished keeps a timeout from being reported after a reply has already finished the
        // command.
        if (!isFinished()) {
            Message timeoutMsg = getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_BUZZER_TIMEOUT);
            Bundle bData = new Bundle();

            bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
            timeoutMsg.setData(bData);

            getCallBackHandler().sendMessage(timeoutMsg);
            setFinished(true);
        }
    }
}
