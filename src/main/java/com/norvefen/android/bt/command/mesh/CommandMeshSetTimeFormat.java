/*
 * Sets a mesh device's time format: the single param byte goes into a 7-byte write frame, and the
 * device's 6-byte notification reply is turned into one callback message. The constructor builds
 * and queues the frame, sets a timeout of 2000 and sizes the reply buffer through initData.
 * getData buffers one byte per call. At the sixth byte it checks the header 0x55 0xAA 0x00 0x04
 * 0xDE and the checksum, posts a success, fail or checksum-error message and marks the command
 * finished. handleTimeout posts a timeout only if the command is not yet finished.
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

public class CommandMeshSetTimeFormat extends BTCommands{

	public static final String PROTOCOL_MESH_SET_TIME_FORMAT_SUCCESS = "PROTOCOL_MESH_SET_TIME_FORMAT_SUCCESS";
	public static final String PROTOCOL_MESH_SET_TIME_FORMAT_FAIL = "PROTOCOL_MESH_SET_TIME_FORMAT_FAIL";
	public static final String PROTOCOL_MESH_SET_TIME_FORMAT_TIMEOUT = "PROTOCOL_MESH_SET_TIME_FORMAT_TIMEOUT";
	
	protected boolean bRun = false;
	protected int iDataLength= 0;
	protected byte[] byteData = null;
	protected static final String TAG = "HL-SDK-BlueTooth";
	
	/**
	 * param is copied as-is into byte 5, with no range check here.
	 */
	public CommandMeshSetTimeFormat(byte param) {
		byte[] byteCommand = new byte[7];
		byteCommand[0] = 0x55;
		byteCommand[1] = (byte) 0xaa;
		byteCommand[2] = (byte) 0x00;
		// 0x05 is the frame size 7 minus the two leading bytes.
		byteCommand[3] = (byte) 0x05;
		byteCommand[4] = (byte) 0xde;
		byteCommand[5] = param;// time format
		// The checksum over subbytes(byteCommand, 2, 6) must be computed last, once byte 5 holds
		// param.
		byteCommand[6] = CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(byteCommand, 2, byteCommand.length - 1));
		BTCommand command = new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID, // Write
				byteCommand); // Command
	    this.addCommand(command);
	    Log.i(TAG, "CommandMeshSetTimeFormat cmd = " + command);
	    this.setTimeout(2000);
	    initData();
	}

	private void initData(){
		bRun = false;
		iDataLength = 0;
		// Six bytes hold the whole reply: five header bytes and a checksum.
		byteData = new byte[6];
	}
	
	@Override
	public void getData(byte data, Object characteristic) {
		// Bytes from any other characteristic, or with a null characteristic, are ignored and not
		// counted.
		if ((characteristic != null)
				&& (characteristic == null || characteristic.toString().equalsIgnoreCase(CommandSettings.HL_MESH_BLE_NOTIFICATION_UUID))) {
			
			iDataLength ++;
			// Bytes after the sixth stop here, so the reply is judged once.
			if (iDataLength > byteData.length) return;
			byteData[iDataLength-1] = data;
			Log.d(TAG, " CommandMeshSetTimeFormat response data="+(byteData[iDataLength-1]&0xFF));
			if(iDataLength == 6) {
				if (byteData[0] == 0x55 && 
					byteData[1] == (byte) 0xAA && 
					byteData[2] == 0x00 && 
					byteData[3] == 0x04 && 
					byteData[4] == (byte)0xDE){	
					
									
					byte[] byteCheckSum = ByteUtils.subbytes(byteData, 2, iDataLength -1);
					byte checksum = CheckSum.sumOneByteCheckSum(byteCheckSum);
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
						Message msg = super.getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_TIME_FORMAT_SUCCESS);
						Bundle bd = new Bundle();
						// byteData goes in whole rather than through Arrays.copyOf; iDataLength
						// equals its length 6 here, so the same bytes are delivered.
						bd.putByteArray("Data", byteData);
						bd.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
						msg.setData(bd);
						super.getCallBackHandler().sendMessage(msg);
						this.setFinished(true);
					}
				} else {
					// Any header byte that differs leads here, whatever the checksum.
					Message msg = super.getCallBackHandler().obtainMessage(1, PROTOCOL_MESH_SET_TIME_FORMAT_FAIL);
					Bundle bd = new Bundle();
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
		// This guard keeps a timeout from following a reply that was already reported.
		if (!this.isFinished()) {
			Message msg = super.getCallBackHandler().obtainMessage(
					1,
					PROTOCOL_MESH_SET_TIME_FORMAT_TIMEOUT);
			Bundle bd = new Bundle();
			bd.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
			msg.setData(bd);
			super.getCallBackHandler().sendMessage(msg);
			this.setFinished(true);
		}
	}

}
