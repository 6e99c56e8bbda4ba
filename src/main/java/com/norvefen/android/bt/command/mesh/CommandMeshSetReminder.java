/*
 * Packs six reminder fields from param[0] into a 9-byte write frame, sends it to a mesh device,
 * and reports the device's 6-byte notification reply through the base class's callback handler.
 * The constructor builds and queues the frame, sets a timeout of 2000 and sizes the reply buffer
 * through initData. getData buffers one byte per call. At the sixth byte it checks the fixed
 * header and the checksum, posts a success, fail or checksum-error message and marks the command
 * finished. handleTimeout posts a timeout only when no outcome was posted first.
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

public class CommandMeshSetReminder extends BTCommands{

	public static final String PROTOCOL_MESH_SET_REMINDER_SUCCESS = "PROTOCOL_MESH_SET_REMINDER_SUCCESS";
	public static final String PROTOCOL_MESH_SET_REMINDER_FAIL = "PROTOCOL_MESH_SET_REMINDER_FAIL";
	public static final String PROTOCOL_MESH_SET_REMINDER_TIMEOUT = "PROTOCOL_MESH_SET_REMINDER_TIMEOUT";
	
	protected boolean bRun = false;
	protected int iDataLength= 0;
	protected byte[] byteData = null;
	protected static final String TAG = "HL-SDK-BlueTooth";
	
	/**
	 * Only param[0] is read, and it needs at least six entries; any other rows are ignored.
	 */
	public CommandMeshSetReminder(byte[][] param) {
		byte[] byteCommand = new byte[9];
		byteCommand[0] = 0x55;
		byteCommand[1] = (byte) 0xaa;
		byteCommand[2] = (byte) 0x00;
		byteCommand[3] = (byte) 0x07;
		byteCommand[4] = (byte) 0xdb;
		byteCommand[5] = param[0][0];
		// param[0][1] in the top 3 bits, param[0][2] in the low bits
		byteCommand[6] = (byte) (param[0][1]<<5 | param[0][2]);
		// param[0][4] in bit 7, param[0][5] in bit 6, param[0][3] in the low bits
		byteCommand[7] = (byte) (param[0][3] | param[0][4]<<7 | param[0][5]<<6);
		// The checksum covers subbytes(byteCommand, 2, 8) and goes last, after every payload byte.
		byteCommand[8] = CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(byteCommand, 2, byteCommand.length - 1));
		BTCommand command = new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID, // Write
				byteCommand); // Command
	    this.addCommand(command);
	    Log.i(TAG, "CommandMeshSetReminder cmd = " + command);
	    this.setTimeout(2000);
	    initData();
	}

	private void initData(){
		bRun = false;
		iDataLength = 0;
		// The expected reply is 0x55 0xAA 0x00 0x04 0xDB followed by a checksum. It has no status
		// byte.
		byteData = new byte[6];
	}
	
	@Override
	public void getData(byte data, Object characteristic) {
		if ((characteristic != null)
				&& (characteristic == null || characteristic.toString().equalsIgnoreCase(CommandSettings.HL_MESH_BLE_NOTIFICATION_UUID))) {
			
			iDataLength ++;
			// Once six bytes are held, each later byte returns here, so only the first six
			// matching bytes decide the outcome.
			if (iDataLength > byteData.length) return;
			byteData[iDataLength-1] = data;
			Log.d(TAG, " CommandMeshSetReminder response data="+(byteData[iDataLength-1]&0xFF));
			if(iDataLength == 6) {
				if (byteData[0] == 0x55 && 
					byteData[1] == (byte) 0xAA && 
					byteData[2] == 0x00 && 
					byteData[3] == 0x04 && 
					byteData[4] == (byte)0xDB){		
					byte[] byteCheckSum = ByteUtils.subbytes(byteData, 2, iDataLength -1);
					byte checksum = CheckSum.sumOneByteCheckSum(byteCheckSum);
					// Here iDataLength is 6, so the computed checksum is compared with
					// byteData[5]. A mismatch is reported as a data format error, not as a fail.
					if (checksum != byteData[iDataLength-1]) {
						//Check Sum Error
						Message msg = super.getCallBackHandler().obtainMessage(1, CommandSettings.HL_CALLBACK_HANDLER_DATA_FORMAT_ERROR);
						Bundle bd = new Bundle();
						bd.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
						bd.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
						bd.putString("data format error", "CommandMeshSetTimeFormat CheckSum Error("+ HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))
								+ ")");
						msg.setData(bd);
						super.getCallBackHandler().sendMessage(msg);
						this.setFinished(true);
					} else {
						Message msg = super.getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_REMINDER_SUCCESS);
						Bundle bd = new Bundle();
						bd.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
						bd.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
						msg.setData(bd);
						super.getCallBackHandler().sendMessage(msg);
						this.setFinished(true);
					}
				} else {
					Message msg = super.getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_REMINDER_FAIL);
					Bundle bd = new Bundle();
					bd.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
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
		// This guard keeps a timeout message from following an outcome that was already posted.
		if (!this.isFinished()) {
			Message msg = super.getCallBackHandler().obtainMessage(
					1,
					PROTOCOL_MESH_SET_REMINDER_TIMEOUT);
			Bundle bd = new Bundle();
			bd.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
			msg.setData(bd);
			super.getCallBackHandler().sendMessage(msg);
			this.setFinished(true);
		}
	}

}
