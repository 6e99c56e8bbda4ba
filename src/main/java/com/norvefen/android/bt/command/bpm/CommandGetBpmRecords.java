/*
 * Fetches a device's stored records over BLE and hands the raw bytes to a Handler. The constructor
 * queues nothing. setCurrentConnection reads the advertisement type and builds either the legacy
 * BT:9 plus BT:<zone> writes or the BPMv2 timestamp and get-records packets, so it must run before
 * sending. getData then collects notification bytes in a 2048-byte buffer, checks them according
 * to the protocol, and posts a success or format-error message; handleTimeout posts the timeout
 * message. The static parse helpers cut the returned legacy buffer into header and value regions
 * for the tools parsers.
 */
package com.norvefen.android.bt.command.bpm;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.DeviceType;
import com.norvefen.android.bt.command.CommandSettings;
import com.norvefen.android.tools.ByteUtils;
import com.norvefen.android.tools.HexAndStringConverter;
import com.norvefen.tools.CheckSum;
import com.norvefen.tools.DataFormatException;
import com.norvefen.tools.HeadDataParser;
import com.norvefen.tools.bg.BGHeader;
import com.norvefen.tools.bg.BGRawDataParser;
import com.norvefen.tools.bp.BPHeader;
import com.norvefen.tools.bp.BPRawDataParser;

import inmethod.android.bt.DeviceConnection;
import inmethod.android.bt.command.BTCommand;
import inmethod.android.bt.command.BTCommands;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Fetches the stored records of the device.
 * For DeviceType.BPMv2 the result is CommandGetBpmRecords.PROTOCOL_BPMv2_GET_DEVICE_RECORDS_SUCCESS,
 * or CommandSettings.CALLBACK_HANDLER_DATA_FORMAT_ERROR on a checksum or data error.
 */

public class CommandGetBpmRecords extends BTCommands{
	
	public final static int GET_DEVICE_RECORDS_FAIL = 3005;
	public final static int GET_DEVICE_RECORDS_SUCCESS = 3000;
	public final static int GET_DEVICE_RECORDS_TIMEOUT = 3010;
    public final static int PROTOCOL_BPMv2_GET_DEVICE_RECORDS_SUCCESS = 3015;
	
    protected static final String TAG = "HL-SDK-BlueTooth";
	
	protected boolean bRun = false;
	protected int iDataLength = 0;
	protected byte[] byteData = null;
	
	/**
	 * When true, getData adopts the user reported by the device instead of the requested zone.
	 * This applies to the legacy protocol only.
	 */
	private boolean bAutoFetchDataAccrodingToDeviceCurrentUser=false;
	/**
	 * The requested user as 0, 1 or 2. The legacy path maps these to the byte-8 codes 0x00, 0x10
	 * and 0x20.
	 */
	protected int iCurrentUser = 0;
	
	/**
	 * The expected BPMv2 response length. It stays -1 until the get-records reply supplies the
	 * record count.
	 */
	protected int iBPMv2DataLength = -1;
	
	/**
	 * The user zone as a decimal string. It must parse as an int, and for BPMv2 also as a byte, or
	 * setCurrentConnection throws.
	 */
	protected String sUserZone = null;
	
	/**
	 * 
	 * @param sUserZone user zone whose records are requested
	 */
	public CommandGetBpmRecords(String sUserZone){
		// Only stores the zone. The commands are built later, in setCurrentConnection, once the
		// device type is known.
		this.sUserZone = sUserZone;
		
	}
	
	public CommandGetBpmRecords()
	{
		this("0");
	}
	
	/**
	 * Rewrites the second queued command to BT:<zone>, which in the legacy path is the record
	 * request. If the command list is too short, the exception is caught and only a warning is
	 * logged. A non-numeric zone leaves iCurrentUser unchanged but still rewrites the command.
	 */
	private void setInternalUserZone(String sUserZone)
	{
		try{
			this.iCurrentUser = Integer.parseInt(sUserZone);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		try
		{
			String strData = "BT:"+sUserZone;
			getCommandList().get(1).setCommandString(strData.getBytes());
		}
		catch(Exception ex)
		{
			Log.w(TAG, "this command(CommandGetBpmRecords) had been used before , please re-allocate a new object and "
					+ "setInternalUserZone must use before aBlueToothDeviceConnection.sendCommand ");
		}
	}
	
	@Override
	public void setCurrentConnection(DeviceConnection currentConnection)
	{
		super.setCurrentConnection(currentConnection);
		// Legacy devices get BT:9 then BT:<zone>, each sent to the dual or single write
		// characteristic depending on the Bluetooth device type. The first write has a 1400 ms
		// delay and the whole command has a 9-second timeout. Any other detected type queues no
		// commands at all.
		if(DeviceType.checkDeviceTypeFromAdvertisementData(getCurrentConnection().getBTInfo().getAdvertisementData())==DeviceType.NONE)
		{
			BTCommand tmpBTCommand;
			if(getCurrentConnection().getBTInfo().getDeviceBlueToothType()== BluetoothDevice.DEVICE_TYPE_DUAL)
                tmpBTCommand = new BTCommand(CommandSettings.HL_DUAL_BLE_WRITE_UUID, "BT:9".getBytes());// dual BLE
			else
                tmpBTCommand = new BTCommand(CommandSettings.HL_BLE_WRITE_UUID, "BT:9".getBytes());// single BLE

            tmpBTCommand.setDelayTime(1400);
            addCommand(tmpBTCommand);
			
			iCurrentUser = Integer.parseInt(sUserZone);
			
			this.addCommand(getCurrentConnection().getBTInfo().getDeviceBlueToothType()== BluetoothDevice.DEVICE_TYPE_DUAL?
					new BTCommand(CommandSettings.HL_DUAL_BLE_WRITE_UUID,("BT:"+sUserZone).getBytes())// dual BLE
					:new BTCommand(CommandSettings.HL_BLE_WRITE_UUID,("BT:"+sUserZone).getBytes()));// single BLE

			setTimeout(9000);
			initData();
		}
		else if(DeviceType.checkDeviceTypeFromAdvertisementData(getCurrentConnection().getBTInfo().getAdvertisementData())==DeviceType.BPMv2)
		{
			Calendar c = Calendar.getInstance();
			
			// BPMv2 gets a 10-byte timestamp packet and then a 5-byte record request, both on the
			// single write characteristic. Each ends in a one-byte XOR checksum of the bytes
			// before it, and the command has a 12-second timeout. Calendar months are 0-based,
			// hence the +1 on byte 4 (January, 0, is sent as 1). The year is sent as an offset
			// from 2000.
			byte[] by = new byte[10];
			by[0] = (byte)0x6C;
			by[1] = (byte)0x53;
			by[2] = (byte)0x06;
			by[3] = (byte)(c.get(Calendar.YEAR)-2000);//yy
			by[4] = (byte)(c.get(Calendar.MONTH)+1);//mm
			by[5] = (byte)(c.get(Calendar.DAY_OF_MONTH));//dd
			by[6] = (byte)(c.get(Calendar.HOUR_OF_DAY));//hh
			by[7] = (byte)(c.get(Calendar.MINUTE));//mi
			by[8] = (byte)(c.get(Calendar.SECOND));//ss
			by[9] = CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(by, 0, by.length-1));

            BTCommand tmpBTCommand = new BTCommand(CommandSettings.HL_BLE_WRITE_UUID, by);// sync timestamp

			tmpBTCommand.setDelayTime(1000);
			this.addCommand(tmpBTCommand);
			
			// Byte.parseByte in the request packet limits the zone to -128..127; larger or
			// non-numeric values throw NumberFormatException.
			iCurrentUser = Integer.parseInt(sUserZone);

			by = new byte[5];
			by[0] = (byte)0x6C;
			by[1] = (byte)0x37;
			by[2] = (byte)0x01;
			by[3] = Byte.parseByte(sUserZone);
			by[4] = CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(by, 0, by.length-1));
			
			tmpBTCommand = new BTCommand(CommandSettings.HL_BLE_WRITE_UUID, by);// get records of the user zone
			this.addCommand(tmpBTCommand);
			
			setTimeout(12000);
			initData();
			
		}
		else
			initData();
	}
	
	public void setFectDataAccordingToDeviceCurrentUser(boolean bAutoFetchDataAccrodingToDeviceCurrentUser)
	{
		this.bAutoFetchDataAccrodingToDeviceCurrentUser = bAutoFetchDataAccrodingToDeviceCurrentUser;
	}
	
	public boolean getFectDataAccordingToDeviceCurrentUser() {
		return bAutoFetchDataAccrodingToDeviceCurrentUser;
	}

	/**
	 * Resets the byte counter and allocates a fresh 2048-byte receive buffer.
	 */
	private void initData()
	{
		bRun = false;
		iDataLength=0;
		byteData = new byte[2048];
	}
	
	/**
	 * Maps the device's byte-8 user code 0x00, 0x10 or 0x20 to 0, 1 or 2; any other value gives 0.
	 */
	private int getDeviceCurrentUser(byte[] data)
	{
		if((data[8]&0xFF)==0x00)
			return 0;
		else if((data[8]&0xFF)==0x10)
			return 1;
		else if((data[8]&0xFF)==0x20)
			return 2;
		return 0;
	}
	
	@Override
	public void getData(byte bData,Object uuid) throws Exception {
		// check request form
		if(uuid==null || !(uuid.toString().equalsIgnoreCase(CommandSettings.HL_BLE_READ_UUID)||uuid.toString().equalsIgnoreCase(CommandSettings.HL_DUAL_BLE_NOTIFICATION_UUID)))// single BLE  UUID =0000fff4-0000-1000-8000-00805f9b34fb
		{
			return;
		}
		
		// With no handler to report to, the first accepted byte ends the command.
		if (getCallBackHandler() == null) {
			this.setFinished(true);
			return;
		}
		
		iDataLength++;
		
		// Bytes past 2048 are counted but discarded.
		if(iDataLength>byteData.length)
			return;
		
		byteData[iDataLength-1] = bData;
		
		// The type is worked out again from the advertisement on every byte, so it matches the
		// branch chosen in setCurrentConnection.
		int iBPMType = DeviceType.checkDeviceTypeFromAdvertisementData(getCurrentConnection().getBTInfo().getAdvertisementData());
		if (iBPMType == DeviceType.NONE) {
			// By byte 25 the user code at byte 8 has arrived. In auto mode the device's user
			// replaces the request and the second command is rewritten. Otherwise byte 8 is
			// overwritten with the requested user's code, for example iCurrentUser 2 writes 0x20.
			// Byte 8 lies inside the header slice that parseHeaderHexData reads.
			if(iDataLength==25){
				// byte 8 holds the device's current user: 0x00, 0x10 or 0x20
				int iBPCurrentUser = (byteData[8]&0xFF);
				if(iBPCurrentUser==0x00||iBPCurrentUser==0x10||iBPCurrentUser==0x20)
				{
					if(bAutoFetchDataAccrodingToDeviceCurrentUser)
					{
						iCurrentUser = getDeviceCurrentUser(byteData);
						setInternalUserZone(""+iCurrentUser);
					}
					else
					{
						if(iCurrentUser==0)
							byteData[8] = 0x00;
						else if(iCurrentUser==1)
							byteData[8] = 0x10;
						else if(iCurrentUser==2)
							byteData[8] = 0x20;
					}
				}
			}
			// Completion needs more than 287 bytes plus a trailing F7 F8 pair, so the shortest
			// accepted legacy response is 288 bytes.
			if (iDataLength > 287) {
				// packet ends with F7 F8
				if (!isFinished() && bData == (byte)0xF8 && byteData[iDataLength-2]==(byte)0xF7)
				{
					if (getCallBackHandler()!=null)
					{
						Message m = getCallBackHandler().obtainMessage(GET_DEVICE_RECORDS_SUCCESS,1,-1);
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
		else if(iBPMType == DeviceType.BPMv2)
		{
			if(iDataLength==8)// time sync response
			{
				// The time-sync reply must start with 0x33 0x53 and carry the XOR of its leading
				// bytes at byte 7. A wrong header or checksum posts
				// CALLBACK_HANDLER_DATA_FORMAT_ERROR and finishes the command. A good reply posts
				// nothing, and reading continues.
				if(byteData[0]==0x33&&byteData[1]==0x53)
				{
					Log.i(TAG, "BPMv2 calculate time sync CheckSum="+
							CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(byteData,0, 7)));
					Log.i(TAG, "BPMv2 Device time sync CheckSum="+
							byteData[7]);
					
					if(CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(byteData,0, 7))!=byteData[7])
					{
						Message m =getCallBackHandler().obtainMessage(CommandSettings.CALLBACK_HANDLER_DATA_FORMAT_ERROR,1,-1);
						Bundle b = new Bundle();
						b.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
						b.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
						b.putString("data format error" ,"BPMv2\nTimeSync CheckSum Error("+HexAndStringConverter.getHexToString(
								Arrays.copyOf(byteData, iDataLength))+")");
						m.setData(b);
						getCallBackHandler().sendMessage(m);
						
						setFinished(true);
					}
				}
				else
				{
					Message m =getCallBackHandler().obtainMessage(CommandSettings.CALLBACK_HANDLER_DATA_FORMAT_ERROR,1,-1);
					Bundle b = new Bundle();
					b.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
					b.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
					b.putString("data format error" ,"BPMv2\nNot TimeSync Response("
							+HexAndStringConverter.getHexToString(Arrays.copyOf(byteData, iDataLength))+")");
					m.setData(b);
					getCallBackHandler().sendMessage(m);
					
					setFinished(true);
				}
			}
			else if (iDataLength == 14) {// get records response
				// The get-records reply fills bytes 8..13, right after the 8-byte time-sync reply.
				// It has 0x33 0x37 at bytes 8 and 9, the record count at byte 12, and at byte 13 a
				// checksum over the bytes from 8.
				if (byteData[8] == 0x33 && byteData[9] == 0x37) {
					Log.i(TAG, "BPMv2 calculate get records CheckSum="
							+ CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(byteData, 8, 14 - 1)));
					Log.i(TAG, "BPMv2 Device get records CheckSum="
							+ byteData[14 - 1]);

					if (CheckSum.xorOneByteCheckSum(ByteUtils.subbytes(byteData, 8, 14 - 1)) != byteData[14 - 1]) {
						Message m = getCallBackHandler().obtainMessage(CommandSettings.CALLBACK_HANDLER_DATA_FORMAT_ERROR, 1, -1);
						Bundle b = new Bundle();
						b.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
						b.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
						b.putString("data format error", "BPMv2\nGetRecords CheckSum Error("
								+ HexAndStringConverter.getHexToString(
										ByteUtils.subbytes(byteData, 8, iDataLength))
								+ ")");
						m.setData(b);
						getCallBackHandler().sendMessage(m);

						setFinished(true);
						return;
					}

					// expected total length: the 14 response bytes plus 13 bytes per record, record count at byte 12
					iBPMv2DataLength = (byteData[14 - 2] & 0xFF) * 13 + 14;

				} else {
					Message m = getCallBackHandler().obtainMessage(CommandSettings.CALLBACK_HANDLER_DATA_FORMAT_ERROR, 1, -1);
					Bundle b = new Bundle();
					b.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
					b.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
					b.putString("data format error", "BPMv2\nNot GetRecords Response("
							+ HexAndStringConverter.getHexToString(ByteUtils.subbytes(byteData, 8, iDataLength))
							+ ")");
					m.setData(b);
					getCallBackHandler().sendMessage(m);

					setFinished(true);
				}
			}

			// Example: a count of 3 gives 3*13+14 = 53, so success is posted at the 53rd byte with
			// the whole buffer. A count of 0 gives 14, which succeeds on the same byte as the
			// reply.
			if (iDataLength >= iBPMv2DataLength && iBPMv2DataLength != -1) {
				Message m = getCallBackHandler().obtainMessage(PROTOCOL_BPMv2_GET_DEVICE_RECORDS_SUCCESS, 1, -1);
				Bundle b = new Bundle();
				b.putByteArray("Data", Arrays.copyOf(byteData, iDataLength));
				b.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
				m.setData(b);
				getCallBackHandler().sendMessage(m);

				setFinished(true);
			}
		}
		else
		{
			// Any other detected type, such as NEBULIZER, finishes on its first byte without
			// posting a message.
			setFinished(true);
		}
	}

    /**
     *
     * @param rawData hex data value
     */
    public static Object parseValuesHexData(Object currentHeader,byte[] rawData) throws DataFormatException{
        // Values start at byte 40. A BP header takes everything up to the last 8 bytes, a BG
        // header takes records*6 bytes, and any other header gives null.
        if(currentHeader instanceof BPHeader)//bp
        {
            return BPRawDataParser.getInstance().parseValuesHexData((BPHeader)currentHeader,
                    ByteUtils.subbytes(rawData,40,(rawData.length-8)));
        }
        else if(currentHeader instanceof BGHeader)//bg
        {
            return BGRawDataParser.getInstance().parseValuesHexData((BGHeader)currentHeader,
                    ByteUtils.subbytes(rawData,40,40+((BGHeader)currentHeader).getRecords()*6));
        }
        return null;
    }

    /**
     * Passes the header slice from byte 8 (subbytes 8 to 24) to HeadDataParser.
     */
    public static Object parseHeaderHexData(byte[] rawData) throws DataFormatException{
		return HeadDataParser.getInstance().parseHeaderHexData(ByteUtils.subbytes(rawData,8,24));
	}
	
	@Override
	public void handleTimeout() throws Exception {
		// Posts GET_DEVICE_RECORDS_TIMEOUT carrying only the device info, unless a result was
		// already posted.
		if (!isFinished()) {
			Message m = getCallBackHandler().obtainMessage(GET_DEVICE_RECORDS_TIMEOUT,1,-1);
			Bundle b = new Bundle();
			b.putParcelable("BTInfo", getCurrentConnection().getBTInfo());
			m.setData(b);
			getCallBackHandler().sendMessage(m);
			setFinished(true);
		}
	}

}
