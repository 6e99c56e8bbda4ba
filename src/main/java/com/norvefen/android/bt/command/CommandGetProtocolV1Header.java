/*
 * Requests a device's protocol header by writing BT:9, then builds the result from the
 * notification bytes that come back. The constructor queues the write and sets a 3-second timeout.
 * The framework then feeds getData one byte at a time; it buffers up to 35 bytes and posts
 * GET_PROTOCOL_V1_HEADER_SUCCESS once a complete header is seen. If nothing completes,
 * handleTimeout posts the timeout code instead. The finished flag lets at most one result be
 * posted.
 */
package com.norvefen.android.bt.command;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import inmethod.android.bt.command.BTCommand;
import inmethod.android.bt.command.BTCommands;

import java.util.Arrays;

/**
 *
 * 流程:
 * => BT:9
 * <= wait for CommandGetProtocolV1Header.GET_PROTOCOL_V1_HEADER_SUCCESS
 */

public class CommandGetProtocolV1Header extends BTCommands {

    public final static int GET_PROTOCOL_V1_HEADER_SUCCESS = 3060;
	public final static int GET_PROTOCOL_V1_HEADER_SUCCESS_TIMEOUT = 3065;
	
    protected static final String TAG = "HL-SDK-BlueTooth";
	
	protected boolean bRun = false;
	protected int iDataLength = 0;
	/**
	 * This is a fixed 35-byte buffer. Bytes past it are counted but dropped, so a legacy header
	 * whose F7 F8 trailer arrives after byte 35 can only end by timeout.
	 */
	protected byte[] byteData = null;
	
	private boolean isBPMv2 = false;
	
	public CommandGetProtocolV1Header()
	{
		String strData ="BT:9";
		addCommand(new BTCommand(CommandSettings.HL_BLE_WRITE_UUID,strData.getBytes()));// single BLE  UUID =0000fff5-0000-1000-8000-00805f9b34fb
		Log.i(TAG,"CommandGetProtocolV1Header cmd = "+strData);//debug
		setTimeout(3000);
		initData();
	}
	
	private void initData()
	{
		bRun = false;
		iDataLength=0;
		byteData = new byte[35];
	}
	
	@Override
	public void getData(byte bData,Object uuid) {
		
		// check request form
		if(uuid!=null && !uuid.toString().equalsIgnoreCase(CommandSettings.HL_BLE_READ_UUID))// single BLE  UUID =0000fff4-0000-1000-8000-00805f9b34fb
		{
			return;
		}
		
		iDataLength++;
		
		if(iDataLength>byteData.length)
			return;
		
		byteData[iDataLength-1] = bData;
		
		// A first byte of 0x30 switches to the BPMv2 form, which is complete at exactly 16 bytes
		// with no trailer check.
		if(iDataLength==1 && byteData[0]==0x30)
		{
			isBPMv2 = true;
		}
		
		if(isBPMv2 && iDataLength==16)
		{
			if (!isFinished()) {
				if (getCallBackHandler()!=null)
				{
					Message m = getCallBackHandler().obtainMessage(GET_PROTOCOL_V1_HEADER_SUCCESS,1,-1);
					Bundle b = new Bundle();
					b.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
					b.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
					m.setData(b);
					getCallBackHandler().sendMessage(m);
				}
				setFinished(true);
			}
		}
		else if(iDataLength>28 && !isBPMv2)
		{
			// packet ends with F7 F8
			if (!isFinished() && bData == (byte)0xF8 && byteData[iDataLength-2]==(byte)0xF7)
			{
				// This is reached only after more than 28 bytes, so the shortest legacy header
				// accepted is 29 bytes ending in F7 F8.
				if (getCallBackHandler()!=null)
				{
					Message m = getCallBackHandler().obtainMessage(GET_PROTOCOL_V1_HEADER_SUCCESS,1,-1);
					Bundle b = new Bundle();
					b.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
					b.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
					m.setData(b);
					getCallBackHandler().sendMessage(m);
				}
				setFinished(true);
			}
		}
	}

	@Override
	public void handleTimeout() {
		if (!isFinished()) {
            Message m = this.getCallBackHandler().obtainMessage(GET_PROTOCOL_V1_HEADER_SUCCESS_TIMEOUT, 1, -1);
            Bundle b = new Bundle();
            b.putParcelable("BTInfo", this.getCurrentConnection().getBTInfo());
            m.setData(b);
            this.getCallBackHandler().sendMessage(m);
			setFinished(true);
		}
	}
	
}
