/*
 * Sets a mesh device's clock to the phone's current local date and time. The constructor reads one
 * Calendar instant, encodes year, month, day, weekday, hour, minute and second into a 13-byte
 * write frame, queues it on the write UUID and sets a timeout of 2000. getData then buffers the
 * 6-byte notification reply one byte at a time. At the sixth byte it checks the header 0x55 0xAA
 * 0x00 0x04 0xD3 and the checksum, posts a success, fail or checksum-error message and marks the
 * command finished. handleTimeout posts a timeout only if no outcome came first.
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

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class CommandMeshUpdateRTC extends BTCommands{

	public static final String PROTOCOL_MESH_UPDATE_RTC_SUCCESS = "PROTOCOL_MESH_UPDATE_RTC_SUCCESS";
	public static final String PROTOCOL_MESH_UPDATE_RTC_FAIL = "PROTOCOL_MESH_UPDATE_RTC_FAIL";
	public static final String PROTOCOL_MESH_UPDATE_RTC_TIMEOUT = "PROTOCOL_MESH_UPDATE_RTC_TIMEOUT";
	
	protected boolean bRun = false;
	protected int iDataLength= 0;
	protected byte[] byteData = null;
	protected static final String TAG = "HL-SDK-BlueTooth";
	
	public CommandMeshUpdateRTC() {
		
		// All fields come from one Calendar, so they describe the same instant.
		Calendar now = Calendar.getInstance();
		// The "yy" pattern gives two digits, 00 to 99, which always fit a byte; for example "07"
		// parses to 7.
		byte year = Byte.parseByte(new SimpleDateFormat("yy").format(now.getTime()));// Set Year
		// Calendar.MONTH counts from 0, so January becomes 1 and December becomes 12.
		byte month = (byte) (now.get(Calendar.MONTH) + 1);
		byte day= (byte) now.get(Calendar.DAY_OF_MONTH);
		int week = now.get(Calendar.DAY_OF_WEEK);
		// HOUR_OF_DAY is the 24-hour clock, 0 to 23.
		byte hour=(byte) now.get(Calendar.HOUR_OF_DAY);
		byte min=(byte) now.get(Calendar.MINUTE);
		byte sec=(byte) now.get(Calendar.SECOND);
		// Sunday-first week days mapped to Monday = 1 ... Sunday = 7
		int nWeek = 0;
		// Example: Wednesday is DAY_OF_WEEK 4 and becomes 3, and Sunday is 1 and becomes 7. nWeek
		// would stay 0 only for a value outside 1 to 7.
		if (week == 1) {
			nWeek = 7;
		} else if (week == 2) {
			nWeek = 1;
		} else if (week == 3) {
			nWeek = 2;
		} else if (week == 4) {
			nWeek = 3;
		} else if (week == 5) {
			nWeek = 4;
		} else if (week == 6) {
			nWeek = 5;
		} else if (week == 7) {
			nWeek = 6;
		}
		week = nWeek;
		byte[] byteCommand = new byte[13];
		byteCommand[0] = 0x55;
		byteCommand[1] = (byte) 0xaa;
		byteCommand[2] = (byte) 0x00;
		// 0x0b is 11, the frame size 13 minus the two leading bytes.
		byteCommand[3] = (byte) 0x0b;
		byteCommand[4] = (byte) 0xd3;
		// year already holds 0 to 99, so the mask and cast leave it unchanged.
		byteCommand[5] = (byte) (year&0xFF);
		byteCommand[6] = month;
		byteCommand[7] = day;
		byteCommand[8] = (byte) week;
		byteCommand[9] = hour;
		byteCommand[10] = min;
		byteCommand[11] = sec;
		// The checksum covers subbytes(byteCommand, 2, 12) and must follow the last time field.
		byteCommand[12] = CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(byteCommand, 2, byteCommand.length - 1));
		BTCommand command = new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID, // Write
				byteCommand); // Command
	    this.addCommand(command);
	    Log.i(TAG, "CommandMeshUpdateRTC cmd = " + command);
	    this.setTimeout(2000);
	    initData();
	}

	private void initData(){
		bRun = false;
		iDataLength = 0;
		// Six bytes hold the expected reply, so the outcome is decided on the sixth matching byte.
		byteData = new byte[6];
	}
	
	@Override
	public void getData(byte data, Object characteristic) {
		if ((characteristic != null)
				&& (characteristic == null || characteristic.toString().equalsIgnoreCase(CommandSettings.HL_MESH_BLE_NOTIFICATION_UUID))) {
			
			iDataLength ++;
			// Later bytes return here without overwriting the buffer, so only one outcome is
			// posted.
			if (iDataLength > byteData.length) return;
			byteData[iDataLength-1] = data;
			Log.d(TAG, " CommandMeshUpdateRTC response data="+(byteData[iDataLength-1]&0xFF));
			if(iDataLength == 6) {
				if (byteData[0] == 0x55 && 
					byteData[1] == (byte) 0xAA && 
					byteData[2] == 0x00 && 
					byteData[3] == 0x04 && 
					byteData[4] == (byte)0xD3){		
					byte[] byteCheckSum = ByteUtils.subbytes(byteData, 2, iDataLength -1);
					byte checksum = CheckSum.sumOneByteCheckSum(byteCheckSum);
					// With iDataLength at 6, the computed checksum is compared with byteData[5],
					// the last reply byte.
					if (checksum != byteData[iDataLength-1]) {
						//Check Sum Error
						Message msg = super.getCallBackHandler().obtainMessage(1, CommandSettings.HL_CALLBACK_HANDLER_DATA_FORMAT_ERROR);
						Bundle bd = new Bundle();
						bd.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
						bd.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
						bd.putString("data format error", "CommandMeshQueryDeviceInfo CheckSum Error("+ HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))
								+ ")");
						msg.setData(bd);
						super.getCallBackHandler().sendMessage(msg);
						this.setFinished(true);
					} else {
						Message msg = super.getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_UPDATE_RTC_SUCCESS);
						Bundle bd = new Bundle();
						bd.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
						bd.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
						msg.setData(bd);
						super.getCallBackHandler().sendMessage(msg);
						this.setFinished(true);
					}
				} else {
					Message msg = super.getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_UPDATE_RTC_FAIL);
					Bundle bd = new Bundle();
					// The full six-byte buffer goes under "Data"; at this point it holds exactly
					// the bytes received.
					bd.putByteArray("Data", byteData);
					bd.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
					msg.setData(bd);
					super.getCallBackHandler().sendMessage(msg);
					this.setFinished(true);
				}
			}
		}
	}

	@Override
	public void handleTimeout() {
		// This guard stops a timeout message from following a reply that was already reported.
		if (!this.isFinished()) {
			Message msg = super.getCallBackHandler().obtainMessage(
					1,
					PROTOCOL_MESH_UPDATE_RTC_TIMEOUT);
			Bundle bd = new Bundle();
			bd.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
			msg.setData(bd);
			super.getCallBackHandler().sendMessage(msg);
			this.setFinished(true);
		}
	}

}
