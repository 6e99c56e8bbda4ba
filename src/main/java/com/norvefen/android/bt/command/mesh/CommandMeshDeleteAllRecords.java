/*
 * Sends the mesh delete-all-records request (command byte 0xd7) and turns the device's 7-byte
 * reply into one callback message. The constructor builds and queues a 6-byte frame on the write
 * characteristic and sets a 2-second timeout. getData then receives the reply one byte at a time
 * from the notification characteristic, and handleTimeout reports a timeout only if getData has
 * not already finished the command. Every outcome goes to the callback handler with what=1, a
 * status string as obj, and a Bundle carrying the connection's BTInfo.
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

public class CommandMeshDeleteAllRecords extends BTCommands
{
	protected static final String TAG="HL-SDK-BlueTooth";
	public static final String PROTOCOL_MESH_DELETE_ALL_RECORDS_SUCCESS="PROTOCOL_MESH_DELETE_ALL_RECORDS_SUCCESS";
	public static final String PROTOCOL_MESH_DELETE_ALL_RECORDS_FAIL="PROTOCOL_MESH_DELETE_ALL_RECORDS_FAIL";
	public static final String PROTOCOL_MESH_DELETE_ALL_RECORDS_TIMEOUT="PROTOCOL_MESH_DELETE_ALL_RECORDS_TIMEOUT";
	protected boolean bRun=false;
	protected int iDataLength=0;
	protected byte[]byteData=null;

	public CommandMeshDeleteAllRecords()
	{
	    // The length field counts the bytes after the two head bytes: 2 length bytes, 1 command
	    // and 1 checksum give 4 for this 6-byte frame, and the 7-byte reply carries 5.
	    byte[]controlBytes=new byte[6];
	    controlBytes[0]=(byte) 0x55;//Head
	    controlBytes[1]=(byte) 0xaa;//Head
	    controlBytes[2]=(byte) 0;//Length High 8 bit
	    controlBytes[3]=(byte) 4;//Length Low 8 bit
	    controlBytes[4]=(byte) 0xd7;//Command
	    // The checksum is computed from the bytes after the two head bytes while slot 5 is still
	    // zero; the reply is checked the same way from index 2.
	    controlBytes[5]=CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(controlBytes, 2, 5));//CheckSum

	    BTCommand command=new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID, controlBytes);
	    addCommand(command);

		Log.i(TAG,"CommandMeshDeleteAllRecords cmd = "+command);
		setTimeout(2*1000);
		// initData runs only here, so nothing resets the byte counter once a reply has been
		// collected.
		initData();
	}

	private void initData()
	{
		bRun=false;
		iDataLength=0;
		byteData=new byte[7];
	}

	@Override
	public void getData(byte mData, Object uuid)
	{
		if(uuid!=null)
		{
			if(uuid==null||uuid.toString().equalsIgnoreCase(CommandSettings.HL_MESH_BLE_NOTIFICATION_UUID))
			{
				iDataLength++;
				// Bytes past the seventh are counted but dropped, so later notifications cannot
				// overrun the buffer or reach the 7-byte test again.
				if(iDataLength > byteData.length) 
				{
					return;
				}

				byteData[iDataLength-1]=mData;
				Log.d(TAG, " CommandMeshDeleteAllRecords response data="+(0xff&mData));
				if(iDataLength==7)
				{
					// Only a header of 55 aa 00 05 d7 counts as this command's reply; any other 7
					// bytes are reported as FAIL without a checksum test, and the byte at index 5
					// is passed on in Data unexamined.
					if(byteData[0]==(byte)0x55&&byteData[1]==(byte)0xaa&&byteData[2]==0&&byteData[3]==5
							&&byteData[4]==(byte)0xd7)
					{
						byte mCheckSum=CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(byteData, 2, iDataLength-1));
						if(mCheckSum!=byteData[iDataLength-1])
						{
							Message msg = getCallBackHandler().obtainMessage(1,
									CommandSettings.HL_CALLBACK_HANDLER_DATA_FORMAT_ERROR);
					   	    Bundle data=new Bundle();
					   	    data.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
					   	    data.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
					   	    data.putString("data format error", 
					   	    		"CommandMeshDeleteAllRecords"+" CheckSum Error"+"("+HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))+")");
					   	    msg.setData(data);
					   	    getCallBackHandler().sendMessage(msg);
					   	    setFinished(true);
						}
						else
						{//deal with ok
							Message msg = getCallBackHandler().obtainMessage(1,
									PROTOCOL_MESH_DELETE_ALL_RECORDS_SUCCESS);
					   	    Bundle data=new Bundle();
					   	    data.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
					   	    data.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
					   	    msg.setData(data);
					   	    getCallBackHandler().sendMessage(msg);
					   	    setFinished(true);
						}
					}
					else
					{//deal with OtherData
						Message msg = getCallBackHandler().obtainMessage(1,
								PROTOCOL_MESH_DELETE_ALL_RECORDS_FAIL);
				   	    Bundle data=new Bundle();
				   	    data.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
				   	    data.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
				   	    msg.setData(data);
				   	    getCallBackHandler().sendMessage(msg);
				   	    setFinished(true);
					}
				}
			}
		}
	}

	@Override
	public void handleTimeout()
	{
		// The isFinished guard keeps a timeout message from following a reply message; the timeout
		// Bundle carries BTInfo but no Data.
		if(!isFinished())
		{
			Message msg = getCallBackHandler().obtainMessage(1,
					PROTOCOL_MESH_DELETE_ALL_RECORDS_TIMEOUT);
	   	    Bundle data=new Bundle();
	   	    data.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
	   	    msg.setData(data);
	   	    getCallBackHandler().sendMessage(msg);
	   	    setFinished(true);
		}
	}
	
}
