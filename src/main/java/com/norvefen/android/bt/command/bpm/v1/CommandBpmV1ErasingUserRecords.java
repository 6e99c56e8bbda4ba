/*
 * Asks a first-generation blood pressure monitor to erase one user's records and reports the
 * outcome through the callback handler. The constructor queues a two-byte command on the write
 * characteristic: 0xA9 followed by the user number. getData judges only the first byte from the
 * read characteristic, treating 0x59 as success and any other value as failure. handleTimeout
 * reports a timeout only if neither result was sent before it.
 */
package com.norvefen.android.bt.command.bpm.v1;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.command.CommandSettings;

import inmethod.android.bt.command.BTCommand;
import inmethod.android.bt.command.BTCommands;

public class CommandBpmV1ErasingUserRecords extends BTCommands{
	protected final static String TAG = "HL-SDK-BlueTooth";
	public static final int PROTOCOL_BPMv1_ERASING_USER_RECORDS_SUCCESS = 3090;
	public static final int PROTOCOL_BPMv1_ERASING_USER_RECORDS_FAIL = 3091;
	public static final int PROTOCOL_BPMv1_ERASING_USER_RECORDS_TIMEOUT = 3095;
	protected boolean bRun = false;
	protected int iDataLength = 0;
	protected byte[] byteData = null;
	
	public CommandBpmV1ErasingUserRecords(byte userId) {
	//The BPMv1 command 
		//A9H         User Number (1 byte)
		byte[] pcCmd = new byte[2];
		pcCmd[0] = (byte)0xA9;
		pcCmd[1] = userId;
			
		BTCommand cmdBpmV1Record = new BTCommand(CommandSettings.HL_BLE_WRITE_UUID, pcCmd);
		this.addCommand(cmdBpmV1Record);
		Log.i(TAG,"CommandBpmV1ErasingUserRecords cmd = " + cmdBpmV1Record);
		// The timeout starts with the command queued here in the constructor, not when a
		// connection is attached.
		setTimeout(2000);
		initData();
	}
	private void initData(){
		
		bRun = false;
		iDataLength = 0;
		// One byte is enough because the reply is judged on its first byte alone; later bytes
		// overflow the buffer and are dropped before any check.
		byteData = new byte[1];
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
			Log.d(TAG," CommandBpmV1ErasingUserRecords response data=" + byteData[iDataLength-1]);
			// Both branches finish the command, so any first byte ends it and later bytes and the
			// timeout send nothing more.
			if(iDataLength == 1 ){
				
				if((byteData[0] == (byte)0x59)){//89
					Message msg = getCallBackHandler().obtainMessage(PROTOCOL_BPMv1_ERASING_USER_RECORDS_SUCCESS,1, -1);
					Bundle bundle = new Bundle();
					bundle.putByteArray("Data", byteData);
					bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
					msg.setData(bundle);
					getCallBackHandler().sendMessage(msg);
					setFinished(true);					
				}
				else{
					Message msg = getCallBackHandler().obtainMessage(PROTOCOL_BPMv1_ERASING_USER_RECORDS_FAIL,1, -1);
					Bundle bundle = new Bundle();
					bundle.putByteArray("Data", byteData);
					bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
					msg.setData(bundle);
					getCallBackHandler().sendMessage(msg);
					setFinished(true);				}
			}
		}
	}
	@Override
	public void handleTimeout() {
		// The finished flag set by getData stops a timeout message after a success or failure
		// report.
		if(isFinished())
			return;
		Message msg = getCallBackHandler().obtainMessage(PROTOCOL_BPMv1_ERASING_USER_RECORDS_TIMEOUT,1, -1);
		Bundle bundle = new Bundle();
		bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
		msg.setData(bundle);
		getCallBackHandler().sendMessage(msg);
		setFinished(true);	
	}
}
