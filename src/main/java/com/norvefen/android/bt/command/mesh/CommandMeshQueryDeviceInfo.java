/*
 * Requests the mesh device's information (command 0xd9) and reports the 22-byte reply through the
 * callback handler. The constructor queues a 6-byte request on the write characteristic with a
 * 2-second timeout. getData stores bytes from the notification characteristic and, once 22 have
 * arrived, checks header, length field 20 and command byte, then the checksum, sending SUCCESS, a
 * format error or FAIL and marking the command finished. handleTimeout covers the case where fewer
 * than 22 bytes arrive.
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

public class CommandMeshQueryDeviceInfo extends BTCommands
{
	protected static final String TAG="HL-SDK-BlueTooth";
	public static final String PROTOCOL_MESH_QUERY_DEVICE_INFO_SUCCESS="PROTOCOL_MESH_QUERY_DEVICE_INFO_SUCCESS";
	public static final String PROTOCOL_MESH_QUERY_DEVICE_INFO_FAIL="PROTOCOL_MESH_QUERY_DEVICE_INFO_FAIL";
	public static final String PROTOCOL_MESH_QUERY_DEVICE_INFO_TIMEOUT="PROTOCOL_MESH_QUERY_DEVICE_INFO_TIMEOUT";
	protected boolean bRun=false;
	protected int iDataLength=0;
	protected byte[]byteData=null;

	public CommandMeshQueryDeviceInfo()
	{
	    byte[]controlBytes=new byte[6];
	    controlBytes[0]=(byte) 0x55;//Head
	    controlBytes[1]=(byte) 0xaa;//Head
	    controlBytes[2]=(byte) 0;//Length High 8 bit
	    controlBytes[3]=(byte) 4;//Length Low 8 bit
	    controlBytes[4]=(byte) 0xd9;//Command
	    // The checksum is computed from the bytes after the two head bytes while slot 5 is still
	    // zero; the reply is checked with the slice from index 2 to 21 and compared with byte 21.
	    controlBytes[5]=CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(controlBytes, 2, 5));//CheckSum

	    BTCommand command=new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID, controlBytes);
	    addCommand(command);
	    
		Log.i(TAG,"CommandMeshQueryDeviceInfo cmd = "+command);
		setTimeout(2*1000);
		initData();
	}

	private void initData()
	{
		bRun=false;
		iDataLength=0;
		// Holds exactly one reply: 55 aa, a 2-byte length of 20, the 0xd9 command, 16 further
		// bytes and a checksum.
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
				// After 22 bytes, later ones are counted and dropped, so the counter equals 22
				// only once and no second message follows.
				if(iDataLength > byteData.length) 
				{
					return;
				}

				byteData[iDataLength-1]=mData;
				Log.d(TAG, " CommandMeshQueryDeviceInfo response data="+(0xff&mData));
				if(iDataLength==22)
				{
					// Any other header or command byte is reported as FAIL with the raw 22 bytes,
					// without a checksum test.
					if(byteData[0]==(byte)0x55&&byteData[1]==(byte)0xaa&&byteData[2]==0&&byteData[3]==20
							&&byteData[4]==(byte)0xd9)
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
					   	    		"CommandMeshQueryDeviceInfo"+" CheckSum Error"+"("+HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))+")");
					   	    msg.setData(data);
					   	    getCallBackHandler().sendMessage(msg);
					   	    setFinished(true);
						}
						else
						{//deal with ok
							Message msg = getCallBackHandler().obtainMessage(1,
									PROTOCOL_MESH_QUERY_DEVICE_INFO_SUCCESS);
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
								PROTOCOL_MESH_QUERY_DEVICE_INFO_FAIL);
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
		// Sends the timeout only if no reply message has already finished the command; no Data is
		// included.
		if(!isFinished())
		{
			Message msg = getCallBackHandler().obtainMessage(1,
					PROTOCOL_MESH_QUERY_DEVICE_INFO_TIMEOUT);
	   	    Bundle data=new Bundle();
	   	    data.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
	   	    msg.setData(data);
	   	    getCallBackHandler().sendMessage(msg);
	   	    setFinished(true);
		}
	}
	
}
