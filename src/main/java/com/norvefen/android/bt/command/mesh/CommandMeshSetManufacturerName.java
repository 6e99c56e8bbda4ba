/*
 * Sends fifteen caller-supplied bytes to a mesh device in a 21-byte write frame, then waits for a
 * 7-byte notification reply and reports the outcome through the base class's callback handler. The
 * constructor builds the frame, queues it on the write UUID, sets a timeout of 2000 and sizes the
 * reply buffer through initData. Each call to getData buffers one byte. At the seventh byte it
 * posts a success, fail or checksum-error message and marks the command finished. handleTimeout
 * reports a timeout only if getData has not already finished the command.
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

public class CommandMeshSetManufacturerName extends BTCommands{

	public static final String PROTOCOL_MESH_SET_MANUFACTURER_NAME_SUCCESS = "PROTOCOL_MESH_SET_MANUFACTURER_NAME_SUCCESS";
	public static final String PROTOCOL_MESH_SET_MANUFACTURER_NAME_FAIL = "PROTOCOL_MESH_SET_MANUFACTURER_NAME_FAIL";
	public static final String PROTOCOL_MESH_SET_MANUFACTURER_NAME_TIMEOUT = "PROTOCOL_MESH_SET_MANUFACTURER_NAME_TIMEOUT";
	
	protected boolean bRun = false;
	/**
	 * Counts every matching notification byte, so it can grow past byteData.length.
	 */
	protected int iDataLength= 0;
	protected byte[] byteData = null;
	protected static final String TAG = "HL-SDK-BlueTooth";
	
	/**
	 * param needs at least 15 bytes: indexes 0 to 14 go unchanged into frame positions 5 to 19,
	 * later bytes are ignored, and a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public CommandMeshSetManufacturerName(byte[] param) {
		byte[] byteCommand = new byte[21];
		byteCommand[0] = 0x55;
		byteCommand[1] = (byte) 0xaa;
		byteCommand[2] = (byte) 0x00;
		// 0x13 is 19, which is the frame size 21 minus the two leading bytes 0x55 0xAA, so this
		// must change with the payload size.
		byteCommand[3] = (byte) 0x13;
		byteCommand[4] = (byte) 0xe0;
		byteCommand[5] = (byte) param[0];
		byteCommand[6] = (byte) param[1];
		byteCommand[7] = (byte) param[2];
		byteCommand[8] = (byte) param[3];
		byteCommand[9] = (byte) param[4];
		byteCommand[10] = (byte) param[5];
		byteCommand[11] = (byte) param[6];
		byteCommand[12] = (byte) param[7];
		byteCommand[13] = (byte) param[8];
		byteCommand[14] = (byte) param[9];
		byteCommand[15] = (byte) param[10];
		byteCommand[16] = (byte) param[11];
		byteCommand[17] = (byte) param[12];
		byteCommand[18] = (byte) param[13];
		byteCommand[19] = (byte) param[14];
		// The checksum over ByteUtils.subbytes(byteCommand, 2, length - 1) goes in the last byte,
		// so it must be computed after every other byte is set.
		byteCommand[20] = CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(byteCommand, 2, byteCommand.length - 1));
		BTCommand command = new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID, // Write
				byteCommand); // Command
	    this.addCommand(command);
	    Log.i(TAG, "CommandMeshSetManufacturerName cmd = " + command);
	    this.setTimeout(2000);
	    // initData must run before any reply byte arrives, because getData writes into byteData
	    // and its size of 7 decides when the reply is judged.
	    initData();
	}

	private void initData(){
		bRun = false;
		iDataLength = 0;
		byteData = new byte[7];
	}
	
	@Override
	public void getData(byte data, Object characteristic) {
		// A byte counts only if its characteristic's toString equals the notification UUID,
		// ignoring case; a null characteristic is dropped.
		if ((characteristic != null)
				&& (characteristic == null || characteristic.toString().equalsIgnoreCase(CommandSettings.HL_MESH_BLE_NOTIFICATION_UUID))) {
			
			iDataLength ++;
			// After the seventh byte every later byte returns here, so no second outcome is
			// posted; nothing resynchronises, so the first seven accepted bytes are the ones
			// judged.
			if (iDataLength > byteData.length) return;
			byteData[iDataLength-1] = data;
			Log.d(TAG, " CommandMeshSetManufacturerName response data="+(byteData[iDataLength-1]&0xFF));
			if(iDataLength == 7) {
				if (byteData[0] == 0x55 && 
					byteData[1] == (byte) 0xAA && 
					byteData[2] == 0x00 && 
					byteData[3] == 0x05 && 
					byteData[4] == (byte)0xE0 &&
					byteData[5] == 0x01){
					byte[] byteCheckSum = ByteUtils.subbytes(byteData, 2, iDataLength -1);
					byte checksum = CheckSum.sumOneByteCheckSum(byteCheckSum);
					if (checksum != byteData[iDataLength-1]) {
						//Check Sum Error
						Message msg = super.getCallBackHandler().obtainMessage(1, CommandSettings.HL_CALLBACK_HANDLER_DATA_FORMAT_ERROR);
						Bundle bd = new Bundle();
						bd.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
						bd.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
						bd.putString("data format error", "CommandMeshSetManufacturerName CheckSum Error("+ HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))
								+ ")");
						msg.setData(bd);
						super.getCallBackHandler().sendMessage(msg);
						this.setFinished(true);
					} else {
						Message msg = super.getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_MANUFACTURER_NAME_SUCCESS);
						Bundle bd = new Bundle();
						bd.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
						bd.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
						msg.setData(bd);
						super.getCallBackHandler().sendMessage(msg);
						this.setFinished(true);
					}
				} else {
					// A mismatch in any header byte, or a status byte other than 0x01, ends up
					// here, and the received bytes still go under "Data".
					Message msg = super.getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_MANUFACTURER_NAME_FAIL);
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
		if (!this.isFinished()) {
			Message msg = super.getCallBackHandler().obtainMessage(
					1,
					PROTOCOL_MESH_SET_MANUFACTURER_NAME_TIMEOUT);
			Bundle bd = new Bundle();
			bd.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
			msg.setData(bd);
			super.getCallBackHandler().sendMessage(msg);
			this.setFinished(true);
		}
	}

}
