/*
 * Requests every stored mesh record (command 0xd5) and collects a variable-length reply whose size
 * follows from its sixth byte. The constructor queues a 6-byte request and allows 15 seconds.
 * getData accumulates notification bytes, reads the record count n from index 5, and once 7+n*20
 * bytes have arrived checks either the empty reply's header and checksum or each record's
 * checksum, then sends one SUCCESS or format-error message. handleTimeout sends a timeout message
 * if nothing has finished the command by then.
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

public class CommandMeshQueryAllRecords extends BTCommands
{
	protected static final String TAG="HL-SDK-BlueTooth";
	public static final String PROTOCOL_MESH_QUERY_ALL_RECORDS_SUCCESS="PROTOCOL_MESH_QUERY_ALL_RECORDS_SUCCESS";
	public static final String PROTOCOL_MESH_QUERY_ALL_RECORDS_FAIL="PROTOCOL_MESH_QUERY_ALL_RECORDS_FAIL";
	public static final String PROTOCOL_MESH_QUERY_ALL_RECORDS_TIMEOUT="PROTOCOL_MESH_QUERY_ALL_RECORDS_TIMEOUT";
	protected boolean bRun=false;
	/**
	 * Cleared when a record checksum fails so the success message after the loop is skipped;
	 * nothing sets it back to true.
	 */
	protected boolean bcheck=true;
	protected int iDataLength=0;
	protected int iRecordsNumber=0;
	protected byte[]byteData=null;

	public CommandMeshQueryAllRecords()
	{
	    byte[]controlBytes=new byte[6];
	    controlBytes[0]=(byte) 0x55;//Head
	    controlBytes[1]=(byte) 0xaa;//Head
	    controlBytes[2]=(byte) 0;//Length High 8 bit
	    controlBytes[3]=(byte) 4;//Length Low 8 bit
	    controlBytes[4]=(byte) 0xd5;//Command
	    controlBytes[5]=CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(controlBytes, 2, 5));//CheckSum

	    BTCommand command=new BTCommand(CommandSettings.HL_MESH_BLE_WRITE_UUID, controlBytes);
	    addCommand(command);
	    
		Log.i(TAG,"CommandMeshQueryAllRecords cmd = "+command);
		setTimeout(15*1000);
		initData();
	}

	private void initData()
	{
		bRun=false;
		iDataLength=0;
		// Room for the 7 framing bytes plus up to 66 records of 20 bytes, 1327 bytes in all.
		byteData=new byte[7+66*20];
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
				// Until byte 6 is stored the count is 0, so the expected length is 7, which cannot
				// be reached before the count is set. The count is a signed byte: 0x80 and up
				// gives a negative n, and n above 66 needs more than the 1327 bytes kept, so in
				// both cases the length never matches and only the timeout ends the command.
				if(iDataLength==6)
				{
					iRecordsNumber=byteData[5];
				}
				Log.d(TAG, " CommandMeshQueryAllRecords response data="+(0xff&mData)+"iDataLength="+iDataLength);

				// Example: n=2 gives 7+40 = 47 bytes, completing when index 46 is stored.
				if(iDataLength==(7+iRecordsNumber*20))
				{ 
					Log.d(TAG," iDataLength="+iDataLength+",iRecordsNumber="+iRecordsNumber);
					if(iRecordsNumber==0)
					{
						// An empty reply must start 55 aa 00 05 d5; if the header differs no
						// message is sent and the command waits for the timeout.
						if(byteData[0]==(byte)0x55&&byteData[1]==(byte)0xaa
								&&byteData[2]==0&&byteData[3]==5)
						{
							if(byteData[4]==(byte)0xd5)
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
							   	    		"CommandMeshQueryAllRecords CheckSum Error"+"("
							   	    		+HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))+")");
							   	    msg.setData(data);
							   	    getCallBackHandler().sendMessage(msg);
							   	    setFinished(true);					
								}
								else
								{//deal with ok
									Message msg = getCallBackHandler().obtainMessage(1,
											PROTOCOL_MESH_QUERY_ALL_RECORDS_SUCCESS);
									
							   	    Bundle data=new Bundle();
							   	    // The whole 1327-byte buffer is sent rather than a copy cut to
							   	    // iDataLength, so the receiver needs the count at index 5 to
							   	    // find where the reply ends.
							   	    data.putByteArray("Data", byteData);
							   	    data.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
							   	    msg.setData(data);
							   	    getCallBackHandler().sendMessage(msg);
							   	    setFinished(true);	
								}
							}
						}
					}
					else
					{
						// each 20-byte record ends with its own checksum byte
						for(int i=1;i<=iRecordsNumber;i++)
						{
							// For record i the slice starts at i*20-11 and the expected checksum
							// is at i*20+6: i=1 uses start 9 and byte 26, i=2 start 29 and byte
							// 46, so the last record's checksum byte is the final byte of the
							// frame.
							byte mCheckSum=CheckSum.sumOneByteCheckSum(ByteUtils.subbytes(byteData,i*20-6-5, i*20+6));
							
							if(mCheckSum!=byteData[i*20+6])
							{
								Message msg = getCallBackHandler().obtainMessage(1,
										CommandSettings.HL_CALLBACK_HANDLER_DATA_FORMAT_ERROR);
						   	    Bundle data=new Bundle();
						   	    data.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
						   	    data.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
						   	    data.putString("data format error", 
						   	    		i+","+"CommandMeshQueryAllRecords CheckSum Error"+"("
						   	    		+HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))+")");
						   	    msg.setData(data);
						   	    getCallBackHandler().sendMessage(msg);
						   	    setFinished(true);	
						   	    // The first bad record ends the loop, so one error message is
						   	    // sent for the reply; bcheck stops the success message.
						   	    bcheck=false;
						   	    break;
							}
						}
						if(bcheck)
						{
							Message msg = getCallBackHandler().obtainMessage(1,
									PROTOCOL_MESH_QUERY_ALL_RECORDS_SUCCESS);
							
					   	    Bundle data=new Bundle();
					   	    data.putByteArray("Data", byteData);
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

	@Override
	public void handleTimeout()
	{
		// Reports a timeout only when no success or error message has finished the command; the
		// Bundle holds BTInfo but no Data.
		if(!isFinished())
		{
			Message msg = getCallBackHandler().obtainMessage(1,
					PROTOCOL_MESH_QUERY_ALL_RECORDS_TIMEOUT);
	   	    Bundle data=new Bundle();
	   	    data.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
	   	    msg.setData(data);
	   	    getCallBackHandler().sendMessage(msg);
	   	    setFinished(true);
		}
	}
	
}
