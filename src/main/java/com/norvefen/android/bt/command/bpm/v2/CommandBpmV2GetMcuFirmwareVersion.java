/*
 * Asks a second-generation blood pressure monitor for its MCU firmware version and reports the
 * version bytes when the timeout fires. The constructor queues a fixed four-byte frame with no
 * payload. getData collects the reply from the read characteristic: the third byte gives the
 * payload length N, the whole reply is N + 4 bytes, and the last byte is checked against the
 * checksum of the rest. A bad checksum ends the command at once with a data-format error. A good
 * one does nothing yet, which leaves handleTimeout to send either the payload as success or a
 * timeout message.
 */
package com.norvefen.android.bt.command.bpm.v2;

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

/**
 * Requests the MCU firmware version; the collected version bytes are reported when the timeout fires.
 */
public class CommandBpmV2GetMcuFirmwareVersion extends BTCommands{
	protected final static String TAG = "HL-SDK-BlueTooth";
	public static final int PROTOCOL_BPMv2_GET_MCU_FIRMWARE_VERSION_SUCCESS = 3035;
	public static final int PROTOCOL_BPMv2_GET_MCU_FIRMWARE_VERSION_TIMEOUT = 3040;
	protected boolean bRun = false;
	protected int iDataLength = 0;
	protected byte[] byteData = null;
	/**
	 * Payload length taken from the third reply byte; it stays 0 until that byte arrives.
	 */
	protected int iResponseTotalDataLength = 0;
	
	public CommandBpmV2GetMcuFirmwareVersion() {
	//The BPMv2 command 
		//Start Bit (1 byte) | Command Type (1 byte) | Data Length (1 byte) | CheckSum (1 byte)
		byte pcCmd[] = new byte[4];
		pcCmd[0] = (byte)0x6C;
		pcCmd[1] = (byte)0x56;
		pcCmd[2] = (byte)0x00;
		// The checksum is a constant here rather than computed with CheckSum, so changing any byte
		// before it means changing this byte too.
		pcCmd[3] = (byte)0x3A;
			
		BTCommand cmdBpmV2Record = new BTCommand(CommandSettings.HL_BLE_WRITE_UUID, pcCmd);
		cmdBpmV2Record.setCommandString(pcCmd);
		this.addCommand(cmdBpmV2Record);
		setTimeout(1000);
		initData();
	}
	private void initData(){
		
		bRun = false;
		iDataLength = 0;
		// A hundred bytes holds a payload of up to 96 bytes plus the four framing bytes; further
		// bytes are dropped.
		byteData = new byte[100];
	}
	@Override
	public void getData(byte data, Object serviceUUID) {
		if(serviceUUID == null)
			return;
		if(serviceUUID!=null && serviceUUID.toString().equalsIgnoreCase(CommandSettings.HL_BLE_READ_UUID)){
			iDataLength++;
			if(iDataLength<=byteData.length){
				byteData[iDataLength-1] = data;
			}else{
				return;
			}
			// Before the third byte the length is still 0, so the else branch compares against 4
			// and cannot match on bytes one or two. For example, a length byte of 5 makes the
			// reply 9 bytes, with the payload at indices 3 to 7 and the checksum at index 8.
			if(iDataLength == 3 ){
			    iResponseTotalDataLength = byteData[2]&0xFF;
			}else if(iDataLength == iResponseTotalDataLength + 4 ){
			    
			    Log.i(TAG,"BPMv2 calculate BpmV2CommandGetMcuFirmwareVersion CheckSum="+CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(byteData,0,iDataLength-1)));
			    Log.i(TAG,"BPMv2 Device CommandBpmV2GetMcuFirmwareVersion CheckSum="+byteData[iDataLength-1]);
			    // Only a mismatch acts here; a match leaves the command unfinished so the timeout
			    // can report success with the payload.
			    if (CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(byteData,0,iDataLength-1)) != byteData[iDataLength-1]) 
			    {
					Message msg = getCallBackHandler().obtainMessage(CommandSettings.CALLBACK_HANDLER_DATA_FORMAT_ERROR,1, -1);
					Bundle b = new Bundle();
					b.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
					b.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
					b.putString("data format error", "BPMv2\nCommandBpmV2GetMcuFirmwareVersion CheckSum Error("+HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))+")");
					msg.setData(b);
					getCallBackHandler().sendMessage(msg);
				    setFinished(true);		
			    }
			}
				
		}
	}
	@Override
	public void handleTimeout() {
		if(isFinished())
			return;
		// Success needs a nonzero declared length and the complete reply, whose checksum getData
		// has checked; a short reply is reported as a timeout.
		if( (iResponseTotalDataLength != 0 ) && (iDataLength >= iResponseTotalDataLength + 4)){
			Message msg = getCallBackHandler().obtainMessage(PROTOCOL_BPMv2_GET_MCU_FIRMWARE_VERSION_SUCCESS,1, -1);
			Bundle bundle = new Bundle();
			// Payload runs from index 3 up to, not including, the last received byte (the checksum).
			bundle.putByteArray("Data", ByteUtils.subbytes(byteData,3,iDataLength-1));
			bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
			msg.setData(bundle);
			getCallBackHandler().sendMessage(msg);
		}
		else{
			// This branch is also taken when the declared length is 0, even if a correctly
			// checksummed four-byte reply arrived.
			Message msg = getCallBackHandler().obtainMessage(PROTOCOL_BPMv2_GET_MCU_FIRMWARE_VERSION_TIMEOUT,1, -1);
			Bundle bundle = new Bundle();
			bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
			msg.setData(bundle);
			getCallBackHandler().sendMessage(msg);
		}
		setFinished(true);	
	}
}
