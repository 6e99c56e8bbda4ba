/*
 * Sends a one-byte flow rate to a mesh device under command byte 0xD8 and waits for a six-byte
 * acknowledgement on the notification characteristic. The constructor frames and queues the write,
 * sets the timeout and clears the receive state. getData then stores incoming bytes one call at a
 * time, using iDataLength as both the write index and the count. A full reply is judged first on
 * its header, length and command byte, then on its checksum, and one what=1 message reports the
 * result to the callback handler. handleTimeout adds a timeout message only for a command that has
 * not finished.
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

public class CommandMeshSetFlowRate extends BTCommands {

    public static final String PROTOCOL_MESH_SET_FLOW_RATE_TIMEOUT = "PROTOCOL_MESH_SET_FLOW_RATE_TIMEOUT";
    public static final String PROTOCOL_MESH_SET_FLOW_RATE_SUCCESS = "PROTOCOL_MESH_SET_FLOW_RATE_SUCCESS";
    public static final String PROTOCOL_MESH_SET_FLOW_RATE_FAIL = "PROTOCOL_MESH_SET_FLOW_RATE_FAIL";

    protected static final String TAG = "HL-SDK-BlueTooth";


    protected boolean bRun=false;
    protected int iDataLength=0;
    protected byte[] byteData=null;

    /**
     * flowRate is sent as given in index 5; its meaning and range are left to the device.
     */
    public CommandMeshSetFlowRate(byte flowRate) {
        byte[] temp = new byte[7];
        temp[0] = (byte) 0x55;
        temp[1] = (byte) 0xAA;
        temp[2] = (byte) 0x00;
        // 0xD8 is the command byte that the reply must echo at index 4.
        temp[3] = (byte) 0x05;
        temp[4] = (byte) 0xD8;
        temp[5] = flowRate;
        // With index 2 onward covered, the checksum includes the length, command and flowRate
        // bytes.
        temp[6] = CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(temp,2,temp.length-1));
        BTCommand command=new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID,temp);
        addCommand(command);
        Log.i(TAG,"CommandMeshSetFlowRate cmd = "+command);

        setTimeout(2000);
        initData();
    }


    private void initData() {
        bRun = false;
        iDataLength = 0;
        // Six bytes: 55 AA, length 0x04, 0xD8 and a checksum.
        byteData = new byte[6];
    }

    @Override
    public void getData(byte data, Object sender) {
        if (sender != null) {

            // Only bytes whose sender string matches the notification UUID, ignoring case, are
            // collected.
            if( sender == null || sender.toString().equalsIgnoreCase(CommandSettings.HL_MESH_BLE_NOTIFICATION_UUID)) {
                // The count rises before storing, so the first byte lands at index 0 and the sixth
                // byte makes iDataLength equal 6.
                iDataLength++;
                if( iDataLength > byteData.length) return;
                byteData[iDataLength - 1] = data;
                // The log shows each byte unsigned; for example, 0xD8 appears as 216.
                Log.d(TAG," CommandMeshSetFlowRate response data="+(0x00ff&byteData[iDataLength - 1]));
                if (iDataLength==byteData.length) {
                    // A reply that fails this header check is reported as FAIL and its checksum is
                    // not tested.
                    if ( byteData[0]==(byte) 0x55 && byteData[1]==(byte) 0xAA && byteData[2]==(byte) 0x00&&
                            byteData[3]==(byte) 0x04&& byteData[4]==(byte) 0xD8 ) {

                        if( CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(byteData,2,iDataLength-1)) != byteData[iDataLength - 1]) {
                            Message crcErrorMsg = getCallBackHandler().obtainMessage(1, CommandSettings.HL_CALLBACK_HANDLER_DATA_FORMAT_ERROR);
                            Bundle bData = new Bundle();
                            bData.putByteArray("Data", Arrays.copyOf(byteData,iDataLength));
                            bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
                            // The error text embeds a hex dump of the six received bytes for
                            // diagnosis.
                            bData.putString("data format error","CommandMeshSetFlowRate CheckSum Error("+ HexAndStringConverter.getHexToString(Arrays.copyOf(byteData,iDataLength))+")");

                            crcErrorMsg.setData(bData);
                            getCallBackHandler().sendMessage(crcErrorMsg);
                            setFinished(true);
                        } else {
                            // Success carries a copy of the reply and the connection's BTInfo.
                            Message callBackMsg = getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_FLOW_RATE_SUCCESS);
                            Bundle bData = new Bundle();
                            bData.putByteArray("Data", Arrays.copyOf(byteData,iDataLength));
                            bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());

                            callBackMsg.setData(bData);
                            getCallBackHandler().sendMessage(callBackMsg);
                            setFinished(true);
                        }
                    } else {

                        Message callBackMsg = getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_FLOW_RATE_FAIL);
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

        if (!isFinished()) {
            Message timeoutMsg = getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_FLOW_RATE_TIMEOUT);
            Bundle bData = new Bundle();

            bData.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
            timeoutMsg.setData(bData);

            getCallBackHandler().sendMessage(timeoutMsg);
            // Marking the command finished here keeps a later reply from being reported after the
            // timeout.
            setFinished(true);
        }
    }
}
