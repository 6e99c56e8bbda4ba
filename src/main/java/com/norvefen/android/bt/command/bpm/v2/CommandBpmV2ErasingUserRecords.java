/*
 * Asks a second-generation blood pressure monitor to erase one user's records with a checksummed
 * frame, and reports whether the reply checks out. The constructor builds a five-byte command:
 * start byte 0x6C, type 0x32, data length 1, the user number, and a checksum over the first four
 * bytes. getData gathers a four-byte reply from the read characteristic. Once all four bytes are
 * in, it compares the last byte with the checksum of the first three and sends either a
 * data-format error or a success message. handleTimeout sends a timeout only if getData has not
 * already finished the command.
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

public class CommandBpmV2ErasingUserRecords extends BTCommands{
	protected final static String TAG = "HL-SDK-BlueTooth";
	public static final int PROTOCOL_BPMv2_ERASING_USER_RECORDS_SUCCESS = 3070;
	public static final int PROTOCOL_BPMv2_ERASING_USER_RECORDS_TIMEOUT = 3075;
	protected boolean bRun = false;
	protected int iDataLength = 0;
	protected byte[] byteData = null;
	protected int iResponseTotalDataLength = 0;
	
	public CommandBpmV2ErasingUserRecords(byte userId) {
	//The BPMv2 command 
		//Start Bit (1 byte) | Command Type (1 byte) | Data Length (1 byte) | User (1 byte) | CheckSum (1 byte)
		byte pcCmd[] = new byte[5];
		pcCmd[0] = (byte)0x6C;
		pcCmd[1] = (byte)0x32;
		// The length byte counts only the single user byte that follows it, not the checksum.
		pcCmd[2] = (byte)0x01;
		pcCmd[3] = userId;
		
		// The checksum is computed after every other byte is set; editing the frame after this
		// line would leave it stale.
		pcCmd[4] = CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(pcCmd,0,pcCmd.length-1));
		
		BTCommand cmdBpmV2Record = new BTCommand(CommandSettings.HL_BLE_WRITE_UUID, pcCmd);
		cmdBpmV2Record.setCommandString(pcCmd);
		this.addCommand(cmdBpmV2Record);
		setTimeout(2000);
		initData();
	}
	private void initData(){
		
		bRun = false;
		iDataLength = 0;
		// The reply is taken as exactly four bytes with the checksum last; anything after the
		// fourth byte is dropped and not checked.
		byteData = new byte[4];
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
			// The check runs only on the fourth byte, so a shorter reply never finishes here and
			// is left to the timeout.
			if(iDataLength == 4 ){
			    
			    Log.i(TAG,"BPMv2 calculate CommandBpmV2ErasingUserRecords CheckSum="+CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(byteData,0,iDataLength-1)));
			    Log.i(TAG,"BPMv2 Device CommandBpmV2ErasingUserRecords CheckSum="+byteData[iDataLength-1]);
			    if (CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(byteData,0,iDataLength-1)) != byteData[iDataLength-1]) 
			    {
					Message msg = getCallBackHandler().obtainMessage(CommandSettings.CALLBACK_HANDLER_DATA_FORMAT_ERROR,1, -1);
					Bundle b = new Bundle();
					b.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
					b.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
					// The error text carries the received bytes in hex alongside the raw copy
					// under "Data".
					b.putString("data format error", "BPMv2\nCommandBpmV2ErasingUserRecords CheckSum Error("+HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))+")");
					msg.setData(b);
					getCallBackHandler().sendMessage(msg);
				    setFinished(true);		
			    }else{
			    	
					Message msg = getCallBackHandler().obtainMessage(PROTOCOL_BPMv2_ERASING_USER_RECORDS_SUCCESS,1, -1);
					Bundle bundle = new Bundle();
					// subbytes' end index is exclusive, so the success data (index 3 up to 3) is empty.
					bundle.putByteArray("Data", ByteUtils.subbytes(byteData,3,iDataLength-1));
					bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
					msg.setData(bundle);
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
		Message msg = getCallBackHandler().obtainMessage(PROTOCOL_BPMv2_ERASING_USER_RECORDS_TIMEOUT,1, -1);
		Bundle bundle = new Bundle();
		bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
		msg.setData(bundle);
		getCallBackHandler().sendMessage(msg);
		setFinished(true);	
	}
}
