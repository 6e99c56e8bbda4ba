/*
 * Sets a blood pressure monitor's clock to the phone's current local time and reports the device's
 * acknowledgement through the callback handler. The command is built when the connection is
 * attached, because the device kind, read from the advertisement data, chooses between two
 * formats: a ten-byte framed command with a trailing checksum, or a seven-byte command led by
 * 0xA1. Reply bytes arrive one at a time in getData, which counts them into an eight-byte buffer.
 * It decides success either from an eight-byte checksummed reply or from a three-byte
 * acknowledgement pattern. getData and handleTimeout share the finished flag, so once either sends
 * a result the other stays silent.
 */
package com.norvefen.android.bt.command.bpm;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.DeviceType;
import com.norvefen.android.bt.command.CommandSettings;
import com.norvefen.android.tools.ByteUtils;
import com.norvefen.tools.CheckSum;
import com.norvefen.tools.bp.BPRawDataParser;

import inmethod.android.bt.DeviceConnection;
import inmethod.android.bt.command.BTCommand;
import inmethod.android.bt.command.BTCommands;

import java.util.Arrays;
import java.util.Calendar;

public class CommandSyncBpmTimestamp extends BTCommands{
	protected final static String TAG = "HL-SDK-BlueTooth";
	public static final int TIMESTAMP_SYNC_SUCCESS = 3045;
	public static final int TIMESTAMP_SYNC_TIMEOUT= 3050;
	
	public static final int PROTOCOL_BPMv2_TIMESTAMP_SYNC_SUCCESS = 3055;
	
	/**
	 * Count of reply bytes seen; it keeps rising past the buffer size, so surplus bytes are
	 * dropped rather than written.
	 */
	protected int iDataLength = 0;
	protected byte[] byteData = null;
	protected byte[] byteCmd = null;
	boolean bIsBPMv2 =false;
	
	public CommandSyncBpmTimestamp() {
	}
	//The BPMv2 command 
	//Start Bit (1 byte) 0x6C | Command Type (1 byte) 0x53 | Sub Command (1 byte) 0x06 | Year (1 byte) | Month (1 byte) | Date (1 byte) | Hour (1 byte) | Min (1 byte) | Sec (1 byte) | CheckSum (1 byte)
	//The BPMv1 command 
	//A1H             Year (1 byte)     Month (1 byte)   Date (1 byte)   Hour (1 byte)   Min (1 byte)   Sec (1 byte)
	@Override
	public void setCurrentConnection(DeviceConnection connection) {
		// The superclass call must come first, because the device type below is read through
		// getCurrentConnection().
		super.setCurrentConnection(connection);
		
		
		
		int iDeviceType = DeviceType.checkDeviceTypeFromAdvertisementData(getCurrentConnection().getBTInfo().getAdvertisementData());
		if( iDeviceType == DeviceType.BPMv2){
			bIsBPMv2 = true;
			byteCmd = new byte[10];
			byteCmd[0] = 0x6C;
			byteCmd[1] = 0x53;
			byteCmd[2] = 0x06;
			Calendar c = Calendar.getInstance();
			// The year is sent as an offset from 2000, and the month as 1 to 12 because
			// Calendar.MONTH counts from 0, so its value 0 goes out as 1.
			byteCmd[3] = (byte)(c.get(Calendar.YEAR)-2000);
			byteCmd[4] = (byte)(c.get(Calendar.MONTH)+1);
			byteCmd[5] = (byte)(c.get(Calendar.DATE));
			byteCmd[6] = (byte)c.get(Calendar.HOUR_OF_DAY);
			byteCmd[7] = (byte)c.get(Calendar.MINUTE);
			byteCmd[8] = (byte)c.get(Calendar.SECOND);
			// The last byte is the checksum over the nine bytes before it, so it must be computed
			// after every other field is set.
			byteCmd[9] = CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(byteCmd,0,byteCmd.length-1));

			BTCommand cmdTimeSyncBpmV2 = new BTCommand(CommandSettings.HL_BLE_WRITE_UUID, byteCmd);
			Log.i(TAG,"CommandSyncBpmTimestamp cmd = " + BPRawDataParser.getHex(byteCmd, byteCmd.length));
			cmdTimeSyncBpmV2.setCommandString(byteCmd);
			this.addCommand(cmdTimeSyncBpmV2);
			setTimeout(3000);
			initData();
		}
		else{
			bIsBPMv2 =false;
			byteCmd = new byte[7];
			byteCmd[0] = (byte)0xA1;
			Calendar c = Calendar.getInstance();
			// The field encoding matches the framed command, but after the 0xA1 lead byte there is
			// no type, sub-command or checksum byte.
			byteCmd[1] = (byte)(c.get(Calendar.YEAR)-2000);
			byteCmd[2] = (byte)(c.get(Calendar.MONTH)+1);
			byteCmd[3] = (byte)(c.get(Calendar.DATE));
			byteCmd[4] = (byte)c.get(Calendar.HOUR_OF_DAY);
			byteCmd[5] = (byte)c.get(Calendar.MINUTE);
			byteCmd[6] = (byte)c.get(Calendar.SECOND);

			BTCommand cmdTimeSyncBpmV1 = new BTCommand(CommandSettings.HL_BLE_WRITE_UUID, byteCmd);
			Log.i(TAG,"CommandSyncBpmTimestamp v1 cmd = " + BPRawDataParser.getHex(byteCmd, byteCmd.length));
			this.addCommand(cmdTimeSyncBpmV1);
			setTimeout(3000);
			initData();
		}
	}
	/**
	 * Eight bytes covers the framed reply; for the other format the acknowledgement must fall
	 * within these first eight bytes, or it is never seen and the timeout fires instead.
	 */
	private void initData(){

		iDataLength = 0;
		byteData = new byte[8];
	}
	/**
	 * Returns the unsigned byte at index 6, so 0xFF reads as 255. The result is 0 both for a
	 * stored 0 and for a null or too-short array, because the exception is caught. getMemType and
	 * getBPMv2User do the same for indices 4 and 5.
	 */
	public static int getBPMv2InitialYear(byte[] data){
		int iInitYear =0 ;
		try{
			iInitYear = data[6] & 0xFF;
		}catch (Exception e){
			return 0;
		}
		return iInitYear;
	}
	public static int getMemType(byte[] data){
		int iMemType =0 ;
		try{
			iMemType = data[4] & 0xFF;
		}catch (Exception e){
			return 0;
		}
		return iMemType;
	}
	public static int getBPMv2User(byte[] data){
			int iUser =0 ;
		try{
			iUser = data[5] & 0xFF;
		}catch (Exception e){
			return 0;
		}
		return iUser;
	}
	@Override
	public void getData(byte data, Object serviceUUID) {
		// Bytes with no source characteristic, or from any characteristic other than the read one,
		// are ignored and not counted.
		if(serviceUUID == null)
			return;
		if(serviceUUID!=null && serviceUUID.toString().equalsIgnoreCase(CommandSettings.HL_BLE_READ_UUID)){
			iDataLength++;
			if(iDataLength<=byteData.length){
				byteData[iDataLength-1] = data;
			}else{
				return;
			}
			 if(bIsBPMv2){
				if(isFinished())
					return;
				// The framed reply is complete at eight bytes, and its eighth byte is checked
				// against the checksum of the first seven. Without a callback handler the command
				// is left unfinished, so the timeout closes it later.
				if(iDataLength == 8 && getCallBackHandler()!=null){
					int iCS = CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(byteData,0,byteData.length-1));
					if(iCS != byteData[7]){
						Message msg = getCallBackHandler().obtainMessage(CommandSettings.CALLBACK_HANDLER_DATA_FORMAT_ERROR,1, -1);
						Bundle b = new Bundle();
						b.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
						b.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
						b.putString("data format error", "BPMv2 CheckSum Error");
						msg.setData(b);
						getCallBackHandler().sendMessage(msg);
					}
					else{
						Message msg = getCallBackHandler().obtainMessage(PROTOCOL_BPMv2_TIMESTAMP_SYNC_SUCCESS,1, -1);
						Bundle bundle = new Bundle();
						bundle.putByteArray("Data",  Arrays.copyOf(byteData, iDataLength));
						bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
						msg.setData(bundle);
						getCallBackHandler().sendMessage(msg);					
					}
					setFinished(true);
				}
			}
			else{
				if(isFinished())
					return;
				// Success is the sequence 0x66, 0x05, 0x43 ending at the latest byte; for example,
				// bytes 0x66 0x05 0x43 trigger it on the third byte. The length check keeps both
				// look-back indices from going negative.
				if((iDataLength >= 3) && (data == 0x43) && (byteData[iDataLength-2] == 0x05) & (byteData[iDataLength-3] == 0x66))	{
					if(getCallBackHandler()!=null)
					{
						Message msg = getCallBackHandler().obtainMessage(TIMESTAMP_SYNC_SUCCESS,1, -1);
						Bundle bundle = new Bundle();
						bundle.putByteArray("Data",  Arrays.copyOf(byteData, iDataLength));
						bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
						msg.setData(bundle);
						getCallBackHandler().sendMessage(msg);					
					}
					setFinished(true);
				}
			}
		}
	}
	@Override
	public void handleTimeout() {
		// Finished is set even when there is no handler, so a timeout after a reported result
		// sends nothing.
		if(isFinished())
			return;
		if(getCallBackHandler()!=null)
		{
			Message msg = getCallBackHandler().obtainMessage(TIMESTAMP_SYNC_TIMEOUT,1, -1);
			Bundle bundle = new Bundle();
			bundle.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
			msg.setData(bundle);
			getCallBackHandler().sendMessage(msg);
		}
		setFinished(true);

	}

}
