/*
 * Asks the mesh device for its container information (command 0xd2) and accepts either a 22-byte
 * data reply or a 7-byte refusal whose command byte is 0xee. The constructor queues a 6-byte
 * request with a 2-second timeout. getData stores notification bytes and tests the buffer at two
 * lengths, 7 for the refusal and 22 for the data reply, each time checking header, command byte
 * and checksum before sending one callback message and finishing. handleTimeout sends a timeout
 * message if neither reply finished the command.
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

public class CommandMeshQueryContainerInfo extends BTCommands
{
	protected static final String TAG="HL-SDK-BlueTooth";
	public static final int ERROR_CODE_UNKNOWN_ERROR=0;
	public static final int ERROR_CODE_NO_CONTAINER=1;
	public static final String PROTOCOL_MESH_QUERY_CONTAINER_INFO_SUCCESS="PROTOCOL_MESH_QUERY_CONTAINER_INFO_SUCCESS";
	public static final String PROTOCOL_MESH_QUERY_CONTAINER_INFO_FAIL="PROTOCOL_MESH_QUERY_CONTAINER_INFO_FAIL";
	public static final String PROTOCOL_MESH_QUERY_CONTAINER_INFO_TIMEOUT="PROTOCOL_MESH_QUERY_CONTAINER_INFO_TIMEOUT";
	protected boolean bRun=false;
	protected int iDataLength=0;
	protected byte[]byteData=null;

	public CommandMeshQueryContainerInfo()
	{
	    byte[]controlBytes=new byte[6];
	    controlBytes[0]=(byte) 0x55;//Head
	    controlBytes[1]=(byte) 0xaa;//Head
	    controlBytes[2]=(byte) 0;//Length High 8 bit
	    controlBytes[3]=(byte) 4;//Length Low 8 bit
	    controlBytes[4]=(byte) 0xd2;//Command
	    controlBytes[5]=CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(controlBytes, 2, 5));//CheckSum

	    BTCommand command=new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID, controlBytes);
	    addCommand(command);
		Log.i(TAG,"CommandMeshQueryContainerInfo cmd = "+command);
		setTimeout(2*1000);
		initData();
	}

	private void initData()
	{
		bRun=false;
		iDataLength=0;
		// Sized for the longer reply; a 7-byte refusal fills only its first 7 slots.
		byteData=new byte[22];
	}

	@Override
	public void getData(byte mData, Object uuid)
	{
		if(uuid!=null)
		{
			if(uuid==null||uuid.toString().equalsIgnoreCase(CommandSettings.HL_MESH_BLE_NOTIFICATION_UUID))
			{
				iDataLength++;
				if(iDataLength > byteData.length) 
				{
					return;
				}

				byteData[iDataLength-1]=mData;
				Log.d(TAG, " CommandMeshQueryContainerInfo response data="+(0xff&mData));
				// The length field 20 matches 22 bytes minus the two head bytes. If the header or
				// command byte differs, nothing is sent and the command runs into the timeout.
				if(iDataLength==22)
				{
					if(byteData[0]==(byte)0x55&&byteData[1]==(byte)0xaa&&byteData[2]==0&&byteData[3]==20)
					{
						if(byteData[4]==(byte)0xd2)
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
						   	    		"CommandMeshQueryContainerInfo"+" CheckSum Error"+"("+HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))+")");
						   	    msg.setData(data);
						   	    getCallBackHandler().sendMessage(msg);
						   	    setFinished(true);
							}
							else
							{//deal with ok
								Message msg = getCallBackHandler().obtainMessage(1,
										PROTOCOL_MESH_QUERY_CONTAINER_INFO_SUCCESS);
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
				
				// This test runs at byte 7, before the 22-byte test can. A data reply passes
				// through it untouched because its length byte is 20, not 5; a refusal finishes
				// here, and any later bytes are still stored up to 22 but fail the length-20 test.
				if(iDataLength==7)
				{
					if(byteData[0]==(byte)0x55&&byteData[1]==(byte)0xaa&&byteData[2]==0
							&&byteData[3]==5)
					{
						if(byteData[4]==(byte)0xee)
						{
							byte mCheckSum=CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(byteData, 2, iDataLength-1));
							if(mCheckSum!=byteData[iDataLength-1])
							{
								// Unlike the other messages, this one uses
								// CALLBACK_HANDLER_DATA_FORMAT_ERROR as what with arg1=1 and
								// arg2=-1 and no obj, so a handler has to recognise a checksum
								// failure on the refusal frame by its what value rather than by a
								// status string.
								Message msg = getCallBackHandler().obtainMessage(CommandSettings.CALLBACK_HANDLER_DATA_FORMAT_ERROR, 1, -1);
						   	    Bundle data=new Bundle();
						   	    data.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
						   	    data.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
						   	    data.putString("data format error", 
						   	    		"Error\n"+
						   	    		"CommandMeshQueryContainerInfo"+" CheckSum Error"+"("+HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))+")");
						   	    msg.setData(data);
						   	    getCallBackHandler().sendMessage(msg);
						   	    setFinished(true);
							}
							else
							{//deal with fail response
								// A well-formed 0xee frame is reported as FAIL with its 7 bytes in
								// Data; the byte at index 5 is passed through unexamined.
								Message msg = getCallBackHandler().obtainMessage(1,
										PROTOCOL_MESH_QUERY_CONTAINER_INFO_FAIL);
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
		}
	}

	@Override
	public void handleTimeout()
	{
		// Skipped once either reply has finished the command; the timeout Bundle carries BTInfo
		// only.
		if(!isFinished())
		{
			Message msg = getCallBackHandler().obtainMessage(1,
					PROTOCOL_MESH_QUERY_CONTAINER_INFO_TIMEOUT);
	   	    Bundle data=new Bundle();
	   	    data.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
	   	    msg.setData(data);
	   	    getCallBackHandler().sendMessage(msg);
	   	    setFinished(true);
		}
	}
	
}
