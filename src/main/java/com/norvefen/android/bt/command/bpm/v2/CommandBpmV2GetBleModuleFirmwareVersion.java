/*
 * Reads the firmware revision from the BLE module and reports it only when the timeout fires,
 * since the read reply carries no length or end marker. The constructor queues a read of one
 * characteristic, and getData appends each byte returned for that same characteristic to a
 * 100-byte buffer. handleTimeout then sends the collected bytes as success, or a timeout message
 * if nothing arrived.
 */
package com.norvefen.android.bt.command.bpm.v2;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import inmethod.android.bt.command.BTCommands;
import inmethod.android.bt.command.BTReadCommand;

import java.util.Arrays;

/**
 * Reads the BLE module firmware revision characteristic; the collected bytes are reported when the timeout fires.
 */
public class CommandBpmV2GetBleModuleFirmwareVersion extends BTCommands{
	protected final static String TAG = "HL-SDK-BlueTooth";
	public static final int PROTOCOL_BPMv2_GET_BLE_MODULE_FIRMWARE_VERSION_SUCCESS = 3025;
	public static final int PROTOCOL_BPMv2_GET_BLE_MODULE_FIRMWARE_VERSION_TIMEOUT = 3030;
	
	protected int iDataLength = 0;
	protected byte[] byteData = null;
	protected byte[] byteCmd = null;
	
	public CommandBpmV2GetBleModuleFirmwareVersion() {
		// 0x2A26 is the standard GATT Firmware Revision String characteristic. getData filters on
		// the same UUID string, so the two must change together.
		BTReadCommand read = new BTReadCommand("00002a26-0000-1000-8000-00805f9b34fb");
		addCommand(read);
		setTimeout(1000);
		initData();
	}
	private void initData(){
		iDataLength = 0;
		// Bytes past the hundredth are counted but not stored.
		byteData = new byte[100];
	}
	@Override
	public void getData(byte data, Object serviceUUID) {
		if(serviceUUID == null)
			return;
		// Unlike the other commands, replies are matched against the characteristic that was read,
		// not the shared read characteristic.
		if(serviceUUID!=null && serviceUUID.toString().equalsIgnoreCase("00002a26-0000-1000-8000-00805f9b34fb")){
			iDataLength++;
			if(iDataLength<=byteData.length){
				byteData[iDataLength-1] = data;
			}else{
				return;
			}
			
			Log.i(TAG,"READ UUID="+serviceUUID+",BpmV2CommandGetBleModuleFirmwareVersion length=" + iDataLength + ",data=" + data);
		}
	}
	@Override
	public void handleTimeout() {
		if(isFinished())
			return;
		if(getCallBackHandler()!=null)
		{
			// With no bytes in, the read is reported as a timeout; any bytes at all count as a
			// result, with no length or checksum check.
			if(iDataLength < 1){
				Message msg = getCallBackHandler().obtainMessage(PROTOCOL_BPMv2_GET_BLE_MODULE_FIRMWARE_VERSION_TIMEOUT,1, -1);
				Bundle bundle = new Bundle();
				bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
				msg.setData(bundle);
				getCallBackHandler().sendMessage(msg);
			}
			else{
				Message msg = getCallBackHandler().obtainMessage(PROTOCOL_BPMv2_GET_BLE_MODULE_FIRMWARE_VERSION_SUCCESS,1, -1);
				Bundle bundle = new Bundle();
				bundle.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
				bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
				msg.setData(bundle);
				getCallBackHandler().sendMessage(msg);
			}
		}
		// Finished is set even without a callback handler, so the command ends either way.
		setFinished(true);
	}
}
