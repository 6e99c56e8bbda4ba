/*
 * Turns Bluetooth command responses, delivered as Android Messages, into calls to overridable hook
 * methods. handleCommandResponsedMessage first switches on a String in msg.obj for mesh protocol
 * results, then switches on msg.what for blood pressure, glucose, header, timestamp and erase
 * results. Each branch reads the device info and raw bytes from the message Bundle. Where the
 * bytes are structured, it decodes them into parser objects or fixed-layout byte tables, then
 * calls the matching Success, Fail or Timeout hook. Every hook here has an empty body, so a
 * subclass must override the ones it needs. The instance fields are overwritten by every message
 * and hold only the values of the last one handled.
 */
package com.norvefen.android.bt.command.handler;

import android.os.Bundle;
import android.os.Message;

import com.norvefen.android.bt.command.CommandGetProtocolV1Header;
import com.norvefen.android.bt.command.CommandSettings;
import com.norvefen.android.bt.command.bgm.CommandGetBgmRecords;
import com.norvefen.android.bt.command.bpm.CommandGetBpmRecords;
import com.norvefen.android.bt.command.bpm.CommandSyncBpmTimestamp;
import com.norvefen.android.bt.command.bpm.v1.CommandBpmV1ErasingUserRecords;
import com.norvefen.android.bt.command.bpm.v2.CommandBpmV2ErasingUserRecords;
import com.norvefen.android.bt.command.bpm.v2.CommandBpmV2GetBleModuleFirmwareVersion;
import com.norvefen.android.bt.command.bpm.v2.CommandBpmV2GetMcuFirmwareVersion;
import com.norvefen.android.tools.ByteUtils;
import com.norvefen.android.tools.HexAndStringConverter;
import com.norvefen.tools.CheckSum;
import com.norvefen.tools.DataFormatException;
import com.norvefen.tools.HeadDataParser;
import com.norvefen.tools.bg.BGHeader;
import com.norvefen.tools.bg.BGValues;
import com.norvefen.tools.bp.BPHeader;
import com.norvefen.tools.bp.BPRawDataParser;
import com.norvefen.tools.bp.BPValues;
import com.norvefen.tools.mesh.MeshQueryContainerInfo;
import com.norvefen.tools.mesh.MeshQueryDeviceInfo;
import com.norvefen.tools.mesh.MeshQueryDeviceName;
import com.norvefen.tools.mesh.MeshQueryFirmwareInfo;
import com.norvefen.tools.mesh.MeshQueryManufacturerName;
import com.norvefen.tools.mesh.MeshRawDataParser;

import inmethod.android.bt.BTInfo;
import inmethod.android.bt.handler.CommandCallbackHandler;

/**
 * Extends the library's CommandCallbackHandler and adds one empty public hook per command outcome;
 * subclasses choose which outcomes to react to by overriding those hooks.
 */
public class HLCommandCallbackHandler extends CommandCallbackHandler {
	
	/** TAG */
	final static protected String TAG = "HL-SDK-BlueTooth-CommandCallBackHandler";
	
	/**
	 * Bundle of the message being handled, replaced at the start of nearly every branch; only
	 * valid for the current call.
	 */
	Bundle aBundle = null;
	/**
	 * Device info read from the Bundle under "BTInfo" and passed as the first argument to every
	 * device hook.
	 */
	BTInfo aInfo = null;
	/**
	 * Raw response bytes read under "Data"; timeout branches leave the previous message's value in
	 * place because they never read it.
	 */
	byte[] byteData = null;
	/**
	 * Last text read under the "data format error" key; starts as an empty string until such a
	 * message arrives.
	 */
	String sErrorMessage = "";

	/**
	 * Runs both switches in order for every message, so each message is matched on its obj string
	 * and also on its what code. Any early return inside the second switch ends handling at once.
	 * Decoding happens here, before any hook is called, so each hook receives parsed values or
	 * tables rather than the raw Bundle.
	 */
	@Override
	public void handleCommandResponsedMessage(Message msg) {
		// The non-short-circuit & still evaluates both sides, but a null obj makes the left side
		// false, so only a non-null obj that is not an Integer enters the String switch below.
		if(msg.obj!=null & (msg.obj instanceof Integer)==false){
			/**從 command 回傳的 obj (代表為哪一個 Command) **/
			switch((String)msg.obj){
				/** 回調 : DataFormatException  **/  
				case "HL_CALLBACK_HANDLER_DATA_FORMAT_ERROR":
					// Reports the text stored under "data format error" through the same hook used
					// for parse failures in the msg.what switch.
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					sErrorMessage=aBundle.getString("data format error");
					DataFormatException(sErrorMessage);	
					break;
				/** protocol : MeshQueryDeviceInfo 	**/  					
				case "PROTOCOL_MESH_QUERY_DEVICE_INFO_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					// The whole raw response goes to the shared MeshRawDataParser singleton, and
					// the hook receives only the decoded object.
					MeshQueryDeviceInfo deviceInfo = MeshRawDataParser.getInstance().decodeDeviceInfo(byteData);
					CommandMeshQueryDeviceInfoSuccess(aInfo,deviceInfo);
					break;
					
				case "PROTOCOL_MESH_QUERY_DEVICE_INFO_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");		
					byteData=aBundle.getByteArray("Data");
					CommandMeshQueryDeviceInfoFail(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_QUERY_DEVICE_INFO_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshQueryDeviceInfoTimeout(aInfo);
					break;
			
				/** protocol : MeshQueryContainerInfo 	**/  
				case "PROTOCOL_MESH_QUERY_CONTAINER_INFO_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");				
					byteData=aBundle.getByteArray("Data");
					MeshQueryContainerInfo containerInfo;
					containerInfo = MeshRawDataParser.getInstance().decodeContainerInfo(byteData);
					CommandMeshQueryContainerInfoSuccess(aInfo,containerInfo);
					break;
					
				case "PROTOCOL_MESH_QUERY_CONTAINER_INFO_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					// Byte 5 carries the error code, read unsigned, so 0xFE arrives as 254; a
					// response of six bytes or fewer has no code and is reported through the
					// timeout hook instead.
					if(byteData.length >5){
						int iErrorCode=byteData[5] & 0xFF;
						CommandMeshQueryContainerInfoFail(aInfo,iErrorCode);
					}else{
						CommandMeshQueryContainerInfoTimeout(aInfo);
					}
					break;
					
				case "PROTOCOL_MESH_QUERY_CONTAINER_INFO_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshQueryContainerInfoTimeout(aInfo);
					break;
					
				/** protocol : MeshUpdateRTC 	**/					
				case "PROTOCOL_MESH_UPDATE_RTC_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");					
					CommandMeshUpdateRTCSuccess(aInfo,byteData);
					break;
						
				case "PROTOCOL_MESH_UPDATE_RTC_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");	
					CommandMeshUpdateRTCFail(aInfo,byteData);
					break;

				case "PROTOCOL_MESH_UPDATE_RTC_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshUpdateRTCTimeout(aInfo);
					break;
					
					
				/** protocol : MeshQueryAllRecords 	**/					
				case "PROTOCOL_MESH_QUERY_ALL_RECORDS_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");

					// A response that is null or has no byte at index 5 cannot hold a record
					// count, so it goes straight to the Fail hook with whatever bytes arrived.
					if(byteData==null || byteData.length <= 5){
						CommandMeshQueryAllRecordsFail(aInfo,byteData);
						break;
					}

					// byte[n][m] ==> n = 61(筆回傳data) , m=15
					byte [][] bData = new byte[61][15];

					/** 組合 data format ***/
					Byte bCount = (byte) (byteData[5]&0xFF);//回傳記錄筆數
					// Rejects counts that would not fit the 60 record rows or would read past the
					// response. Each record occupies 20 bytes after a 6-byte prefix. For a count
					// of 3 the response needs at least 66 bytes, and the last byte read is at
					// index 25 + 2 * 20 = 65.
					if(bCount > bData.length - 1 || byteData.length < 20*bCount + 6){
						CommandMeshQueryAllRecordsFail(aInfo,byteData);
						break;
					}
					// Row 0 of the table holds only the record count in column 0; records fill
					// rows 1 to bCount, and rows after that stay zero.
					bData[0][0] = bCount;					
					// Offsets 12 to 25 of the first record block; record i reads offsets 12 + 20 *
					// (i - 1) through 25 + 20 * (i - 1), so record 2 reads bytes 32 to 45.
					int iIndex0=12;
					int iIndex1=13;
					int iIndex2=14;
					int iIndex3=15;
					int iIndex4=16;
					int iIndex5=17;
					int iIndex6=18;
					int iIndex7=19;
					int iIndex8=20;
					int iIndex9=21;
					int iIndex10=22;
					int iIndex11=23;
					int iIndex12=24;
					int iIndex13=25;
					
					// Columns 0 to 13 of each record row copy the fourteen bytes unchanged; the
					// &0xFF on column 1 is undone by the cast back to byte.
					for(byte i=1; i <=bCount; i+=1){
						for(byte k = 0; k<=14; k+=1){
							if(k==0){
								bData[i][k] = byteData[iIndex0];
							}else if(k==1){
								bData[i][k] = (byte)(byteData[iIndex1]&0xFF);
							}else if(k==2){ 
								bData[i][k] = byteData[iIndex2];
							}else if(k==3){ 
								bData[i][k] = byteData[iIndex3];
							}else if(k==4){
								bData[i][k] = byteData[iIndex4];
							}else if(k==5){ 
								bData[i][k] = byteData[iIndex5];
							}else if(k==6){
								bData[i][k] = byteData[iIndex6];
							}else if(k==7){
								bData[i][k] = byteData[iIndex7];
							}else if(k==8){ 
								bData[i][k] = byteData[iIndex8];
							}else if(k==9){ 
								bData[i][k] = byteData[iIndex9];
							}else if(k==10){
								bData[i][k] = byteData[iIndex10];
							}else if(k==11){
								bData[i][k] = byteData[iIndex11];
							}else if(k==12){
								bData[i][k] = byteData[iIndex12];
							}else if(k==13){
								bData[i][k] = byteData[iIndex13];
							}else if(k==14){
								// Column 14 holds the top two bits of the byte already stored in
								// column 1, giving 0 to 3; a byte of 0xC5 yields 3.
								bData[i][k] = (byte) ((byteData[iIndex1]&0xFF)>>6);
							}else{
								CommandMeshQueryReminderFail(aInfo,byteData);
							}
						}
						
						// each record is 20 bytes further in the response
						iIndex0+=20;
						// All fourteen offsets advance together, so they stay fourteen consecutive
						// positions inside the next 20-byte block.
						iIndex1+=20;
						iIndex2+=20;
						iIndex3+=20;
						iIndex4+=20;
						iIndex5+=20;
						iIndex6+=20;
						iIndex7+=20;
						iIndex8+=20;
						iIndex9+=20;
						iIndex10+=20;
						iIndex11+=20;
						iIndex12+=20;
						iIndex13+=20;
					}	
					// Passes the full 61-row table even when fewer records arrived; callers should
					// use bData[0][0] as the number of valid rows.
					CommandMeshQueryAllRecordsSuccess(aInfo,bData);
					
					break;
					
				case "PROTOCOL_MESH_QUERY_ALL_RECORDS_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshQueryAllRecordsFail(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_QUERY_ALL_RECORDS_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshQueryAllRecordsTimeout(aInfo);
					break;
					
				/** protocol : MeshDeleteAllRecords 	**/
				case "PROTOCOL_MESH_DELETE_ALL_RECORDS_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					if(byteData!=null && byteData.length > 5){
						// Byte 5 is reported as the count of deleted records, read unsigned so
						// values up to 255 arrive as positive ints.
						CommandMeshDeleteAllRecordsSuccess(aInfo,byteData[5] & 0xFF);
					}else{
						// Too short a response to carry the count is treated as a failure, not a
						// timeout.
						CommandMeshDeleteAllRecordsFail(aInfo,byteData);
					}
					break;
														
				case "PROTOCOL_MESH_DELETE_ALL_RECORDS_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshDeleteAllRecordsFail(aInfo,byteData);
					break;

				case "PROTOCOL_MESH_DELETE_ALL_RECORDS_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshDeleteAllRecordsTimeout(aInfo);
					break;
					
				/** protocol : MeshSetFlowRate 	**/        	
				case "PROTOCOL_MESH_SET_FLOW_RATE_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetFlowRateSuccess(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_SET_FLOW_RATE_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetFlowRateFail(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_SET_FLOW_RATE_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshSetFlowRateTimeout(aInfo);
					break;
					
				/** protocol : MeshQueryFirmwareInfo 	**/
				case "PROTOCOL_MESH_QUERY_FIRMWARE_INFO_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					MeshQueryFirmwareInfo firmwareInfo;
					firmwareInfo = MeshRawDataParser.getInstance().decodeFirmwareInfo(byteData);
					CommandMeshQueryFirmwareInfoSuccess(aInfo,firmwareInfo);
					break;
					
				case "PROTOCOL_MESH_QUERY_FIRMWARE_INFO_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshQueryFirmwareInfoFail(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_QUERY_FIRMWARE_INFO_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshQueryFirmwareInfoTimeout(aInfo);
					break;
					
				/** protocol : MeshQueryReminder 	**/			
				case "PROTOCOL_MESH_QUERY_REMINDER_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					
					// byte[n][m] ==> n = 10(筆回傳data) , m=6
					int  iRecordCount = 10;
					// Ten two-byte reminder entries start at index 5, so the response needs at
					// least 25 bytes; the last byte read is at index 6 + 2 * 9 = 24.
					if(byteData==null || byteData.length < 5 + iRecordCount*2){
						CommandMeshQueryReminderFail(aInfo,byteData);
						break;
					}
					// bCount, iIndex1 and iIndex2 are declared in the all-records case; a switch
					// block shares one scope, so this case may reuse them but must assign them
					// before reading.
					bCount = (byte) iRecordCount;
					// The table has ten rows of six columns: record number, user id, hour, minute,
					// enable flag and mode.
					byte [][] reminderList = new byte[bCount][6];
					byte bRecord = 0x01;
					// Each entry spans two bytes, with the first at an odd offset (iIndex1) and
					// the second right after it (iIndex2).
					iIndex1 = 5;
					iIndex2 = 6;
										
					/** 組合 data format ***/
					for(byte i=0; i <=9; i+=1){
						for(byte j = 0; j<=5; j+=1){
							if(j==0){  //Record Number 			: 1~10 
								reminderList[i][j] = bRecord;
							}else if(j==1){//User henever ID 		: 0~7  
								// First byte: the top three bits hold the user id and the low five
								// bits hold the hour. A byte of 0x4C gives user 2 and hour 12.
								reminderList[i][j] = (byte)((byteData[iIndex1]&0xE0) >>5);
							}else if(j==2){//reminder hour
								reminderList[i][j] = (byte)(0x1F&byteData[iIndex1]);
							}else if(j==3){//reminder minute
								// Second byte: bit 7 is the enable flag, bit 6 the mode and the
								// low six bits the minute. A byte of 0x9E gives minute 30, enabled
								// 1 and mode 0.
								reminderList[i][j] = (byte)(0x3F&byteData[iIndex2]);
							}else if(j==4){//Reminde message Enable  : 1= Eanble   	0=Disable
								reminderList[i][j] = (byte)((byteData[iIndex2]&0x80)>>7);
							}else if(j==5){//reminde mode 0=pingpong , 1=Periodic
								reminderList[i][j] = (byte)((byteData[iIndex2]&0x40)>>6);
							}else{
								CommandMeshQueryReminderFail(aInfo,byteData);
							}
						}		

						// Advancing both indexes by two and the record number by one keeps each
						// row tied to its own pair of bytes and numbered 1 to 10.
						iIndex1+=2;
						iIndex2+=2;
						bRecord+=1;
					}	
					CommandMeshQueryReminderSuccess(aInfo,reminderList);
					break;

				case "PROTOCOL_MESH_QUERY_REMINDER_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshQueryReminderFail(aInfo,byteData);
					break;

				case "PROTOCOL_MESH_QUERY_REMINDER_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshQueryReminderTimeout(aInfo);
					break;
					
				/** protocol : ProtocolMeshSetReminder 	**/		
				case "PROTOCOL_MESH_SET_REMINDER_SUCCESS":
					aBundle=msg.getData();					
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetReminderSuccess(aInfo,byteData);
					break;

				case "PROTOCOL_MESH_SET_REMINDER_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetReminderFail(aInfo,byteData);
					break;

				case "PROTOCOL_MESH_SET_REMINDER_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshSetReminderTimeout(aInfo);
					break;
					
				/** protocol : ProtocolMeshSetBuzzer 	**/		
				case "PROTOCOL_MESH_SET_BUZZER_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetBuzzerSuccess(aInfo,byteData);
					break;
			
				case "PROTOCOL_MESH_SET_BUZZER_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetBuzzerFail(aInfo,byteData);
					break;

				case "PROTOCOL_MESH_SET_BUZZER_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshSetBuzzerTimeout(aInfo);
					break;
					
				/** protocol : MeshSetBToff 	**/					
				case "PROTOCOL_MESH_SET_BT_OFF_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetBToffSuccess(aInfo,byteData);
					break;
					
				/** protocol : MeshSetTimeFormat 	**/
				case "PROTOCOL_MESH_SET_TIME_FORMAT_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetTimeFormatSuccess(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_SET_TIME_FORMAT_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetTimeFormatFail(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_SET_TIME_FORMAT_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshSetTimeFormatTimeout(aInfo);
					break;
					
				/** protocol : MeshSetDuration 	**/
				case "PROTOCOL_MESH_SET_DURATION_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetDurationSuccess(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_SET_DURATION_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetDurationFail(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_SET_DURATION_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshSetDurationTimeout(aInfo);
					break;

				/** protocol : MeshSetDeviceName 	**/				
				case "PROTOCOL_MESH_SET_DEVICE_NAME_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetDeviceNameSuccess(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_SET_DEVICE_NAME_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetDeviceNameFail(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_SET_DEVICE_NAME_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshSetDeviceNameTimeout(aInfo);
					break;
					
				/** protocol : MeshSetManufacturerName 	**/			
				case "PROTOCOL_MESH_SET_MANUFACTURER_NAME_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetManufacturerNameSuccess(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_SET_MANUFACTURER_NAME_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshSetManufacturerNameFail(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_SET_MANUFACTURER_NAME_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshSetManufacturerNameTimeout(aInfo);
					break;
					
				/** protocol : MeshQueryDeviceName 	**/				
				case "PROTOCOL_MESH_QUERY_DEVICE_NAME_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					MeshQueryDeviceName deviceName;
					deviceName = MeshRawDataParser.getInstance().decodeDeviceName(byteData);
					CommandMeshQueryDeviceNameSuccess(aInfo,deviceName);
					break;
					
				case "PROTOCOL_MESH_QUERY_DEVICE_NAME_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshQueryDeviceNameFail(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_QUERY_DEVICE_NAME_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshQueryDeviceNameTimeout(aInfo);
					break;
					
				/** protocol : MeshQueryManufacturerName 	**/			
				case "PROTOCOL_MESH_QUERY_MANUFACTURER_NAME_SUCCESS":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");							
					MeshQueryManufacturerName manufacturerName;
					manufacturerName = MeshRawDataParser.getInstance().decodeManufacturerName(byteData);
					CommandMeshQueryManufacturerNameSuccess(aInfo,manufacturerName);
					break;
					
				case "PROTOCOL_MESH_QUERY_MANUFACTURER_NAME_FAIL":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					byteData=aBundle.getByteArray("Data");
					CommandMeshQueryManufacturerNameFail(aInfo,byteData);
					break;
					
				case "PROTOCOL_MESH_QUERY_MANUFACTURER_NAME_TIMEOUT":
					aBundle=msg.getData();
					aInfo=aBundle.getParcelable("BTInfo");
					CommandMeshQueryManufacturerNameTimeout(aInfo);
					break;					
			}		
		}
		// Numeric dispatch for the BPM, BGM, header and erase commands; a what value matching no
		// case, including one arriving with a String obj, reaches handleOtherMessage.
		switch(msg.what){
			// Same handling as the String form of this error above, for senders that signal it
			// through msg.what instead.
			case CommandSettings.CALLBACK_HANDLER_DATA_FORMAT_ERROR:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				byteData=aBundle.getByteArray("Data");
				sErrorMessage=aBundle.getString("data format error");
				DataFormatException(sErrorMessage);
				break;
			case CommandGetBpmRecords.GET_DEVICE_RECORDS_SUCCESS:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				byteData=aBundle.getByteArray("Data");
				Object header;
				
				// The header type decides which value parser runs; a header parse failure reports
				// its message, prints the trace and returns before any records hook is called.
				try {
					header = CommandGetBpmRecords.parseHeaderHexData(byteData);
				} catch (DataFormatException e) {
					DataFormatException(e.getMessage());
					e.printStackTrace();
					return;
				}
				
				// A BPHeader selects the blood pressure value parser and a BGHeader the glucose
				// one; any other header type is reported as a format error.
				if(header instanceof BPHeader){
					BPHeader bph=(BPHeader)header;
					BPValues bpv;
					try {
						bpv=(BPValues)CommandGetBpmRecords.parseValuesHexData(bph, byteData);
					} catch (DataFormatException e) {
						DataFormatException(e.getMessage());
						return;
					}
					
					// The blood pressure result reaches the same hook that the BPMv2 branch below
					// uses.
					CommandGetBpmRecords(aInfo,bph,bpv);
				}else if(header instanceof BGHeader){
					BGHeader bgh=(BGHeader)header;
					BGValues bgv;
					try {
						bgv=(BGValues)CommandGetBgmRecords.parseValuesHexData(bgh, byteData);		
					} catch (DataFormatException e) {
						DataFormatException(e.getMessage());
						return;
					}
					
					CommandGetBgmRecords(aInfo,bgh,bgv);
				}else{
					// Returns rather than breaks, so no records hook is called for an unrecognised
					// header.
					DataFormatException("Not BPM or BGM");
					return;
				}
				
				break;
			case CommandGetBpmRecords.GET_DEVICE_RECORDS_TIMEOUT:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				CommandGetRecordsTimeout(aInfo);
				break;
			/** bpmV1syncTimestamp **/
			case CommandSyncBpmTimestamp.TIMESTAMP_SYNC_SUCCESS:
			case CommandSyncBpmTimestamp.PROTOCOL_BPMv2_TIMESTAMP_SYNC_SUCCESS:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				byteData=aBundle.getByteArray("Data");
				CommandSyncTimestamp(aInfo, byteData);
				break;
			case CommandSyncBpmTimestamp.TIMESTAMP_SYNC_TIMEOUT:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				CommandSyncTimestampTimeout(aInfo);
				break;
			/** bpmV2syncTimestamp **/
			case CommandGetBpmRecords.PROTOCOL_BPMv2_GET_DEVICE_RECORDS_SUCCESS:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				byteData=aBundle.getByteArray("Data");
				
				// BPMv2 responses carry no parsed header, so one is built from the base year and
				// current user that CommandSyncBpmTimestamp reads from the same bytes.
				BPHeader header2=new BPHeader();
				header2.setBaseYear(CommandSyncBpmTimestamp.getBPMv2InitialYear(byteData));
				header2.setCurrentUser(CommandSyncBpmTimestamp.getBPMv2User(byteData));
				
				BPValues values=new BPValues();
				
				/** 每筆13Bytes (12Bytes data + 1byte checkSum) **/
				
				int byteIndex = 14;
				int counter = 0;
				// The loop runs only while the checksum byte of the next record exists. With 40
				// bytes it reads records at 14 and 27, whose checksums sit at 26 and 39, then
				// stops at 40.
				while (byteIndex + 12 < byteData.length) {
					counter++;
					try {
						// The one-byte XOR checksum of the record's data bytes must equal its
						// trailing checksum byte. The parser then receives only the record's bytes
						// from offset 4 up to the checksum, plus the base year and user from the
						// built header.
						if (CheckSum.xorOneByteCheckSum(
								ByteUtils.subbytes(byteData,byteIndex, byteIndex + 12)) == byteData[byteIndex + 12])
							values.addRecord(0,BPRawDataParser.getInstance().parseSingleHexData(
									header2.getBaseYear(), header2.getCurrentUser(),
									ByteUtils.subbytes(byteData,byteIndex + 4, byteIndex + 12)));
						else {
							// One mismatch abandons the whole batch, and the records hook is not
							// called; counter is the 1-based number of the failing record.
							DataFormatException("BPMv2 Record CheckSum Error , Num="+counter);
							return;
						}
					} catch (DataFormatException e) {
						DataFormatException(e.getMessage());
						return;
					}
					byteIndex += 13;
				}

				// Called once, after all records in the response pass their checksums.
				CommandGetBpmRecords(aInfo,header2,values);
				break;
			case CommandBpmV2GetBleModuleFirmwareVersion.PROTOCOL_BPMv2_GET_BLE_MODULE_FIRMWARE_VERSION_SUCCESS:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				byteData=aBundle.getByteArray("Data");
				// The raw bytes are turned into a hex string and then read back as ASCII text, so
				// the hook receives the version as readable characters.
				CommandBpmV2GetBleModuleFirmwareVersion(
						aInfo, 
						HexAndStringConverter.convertHexStringToAsciiString(
							HexAndStringConverter.convertHexByteToHexString(byteData)));
				break;
			case CommandBpmV2GetBleModuleFirmwareVersion.PROTOCOL_BPMv2_GET_BLE_MODULE_FIRMWARE_VERSION_TIMEOUT:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				CommandBpmV2GetBleModuleFirmwareVersionTimeout(aInfo);
				break;
			case CommandBpmV2GetMcuFirmwareVersion.PROTOCOL_BPMv2_GET_MCU_FIRMWARE_VERSION_SUCCESS:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				byteData=aBundle.getByteArray("Data");
				// Uses the same hex-then-ASCII conversion as the BLE module version above.
				CommandBpmV2GetMcuFirmwareVersion(
						aInfo,
						HexAndStringConverter.convertHexStringToAsciiString(
							HexAndStringConverter.convertHexByteToHexString(byteData)));
				break;
			case CommandBpmV2GetMcuFirmwareVersion.PROTOCOL_BPMv2_GET_MCU_FIRMWARE_VERSION_TIMEOUT:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				CommandBpmV2GetMcuFirmwareVersionTimeout(aInfo);
				break;
			case CommandGetProtocolV1Header.GET_PROTOCOL_V1_HEADER_SUCCESS:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				byteData=aBundle.getByteArray("Data");
				
				try {
					// Skips the first eight bytes of the response before header parsing; this
					// reuses the header variable declared in the records case, in the same switch
					// scope.
					header=HeadDataParser.getInstance().parseHeaderHexData(ByteUtils.subbytes(byteData, 8));
				} catch (DataFormatException e) {
					e.printStackTrace();
					// Reports a fixed message instead of the exception text, and break leaves the
					// header hook uncalled.
					DataFormatException("header data error");
					break;
				}
				
				// The hook receives whatever header object HeadDataParser returns, typed only as
				// Object.
				CommandGetProtocolV1Header(aInfo,header);
				
				break;
			case CommandGetProtocolV1Header.GET_PROTOCOL_V1_HEADER_SUCCESS_TIMEOUT:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				CommandGetProtocolV1HeaderTimeout(aInfo);
				break;
			case CommandBpmV2ErasingUserRecords.PROTOCOL_BPMv2_ERASING_USER_RECORDS_SUCCESS:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				byteData=aBundle.getByteArray("Data");
				CommandBpmV2ErasingUserRecords(aInfo,byteData);
				break;
			case CommandBpmV2ErasingUserRecords.PROTOCOL_BPMv2_ERASING_USER_RECORDS_TIMEOUT:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				CommandBpmV2ErasingUserRecordsTimeout(aInfo);
				break;
				
			/** CommandBpmV1ErasingUserRecords **/
			case CommandBpmV1ErasingUserRecords.PROTOCOL_BPMv1_ERASING_USER_RECORDS_SUCCESS:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				byteData=aBundle.getByteArray("Data");
				CommandBpmV1ErasingUserRecords(aInfo,byteData);
				break;
			case CommandBpmV1ErasingUserRecords.PROTOCOL_BPMv1_ERASING_USER_RECORDS_FAIL:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				byteData=aBundle.getByteArray("Data");
				CommandBpmV1ErasingUserRecordsFail(aInfo,byteData);
				break;
			case CommandBpmV1ErasingUserRecords.PROTOCOL_BPMv1_ERASING_USER_RECORDS_TIMEOUT:
				aBundle=msg.getData();
				aInfo=aBundle.getParcelable("BTInfo");
				CommandBpmV1ErasingUserRecordsTimeout(aInfo);
				break;	
				
			default:				
				// Hands any unmatched code to the subclass, which can handle further commands
				// without editing this switch.
				handleOtherMessage(msg);
				break;
			}
	}
	
	/** handleOtherMessage **/
	public void handleOtherMessage(Message msg){
		//Override this method
	}
	
	/**
	 * Receives parse failures and checksum errors from the records branches, and the text from
	 * both forms of the data-format error message.
	 */
	public void DataFormatException(String errorMessage){
		//Override this method
	}	
	public void CommandMeshQueryDeviceInfoSuccess(BTInfo aInfo, MeshQueryDeviceInfo deviceInfo){
		//Override this method
	}
	/**
	 * Unlike the container query, this failure passes the raw bytes and leaves any error code for
	 * the subclass to read.
	 */
	public void CommandMeshQueryDeviceInfoFail(BTInfo aInfo, byte[] byteData){
		//Override this method	
	}
	public void CommandMeshQueryDeviceInfoTimeout(BTInfo aInfo) {
		//Override this method
	}

	public void CommandMeshQueryContainerInfoSuccess(BTInfo aInfo,MeshQueryContainerInfo containerInfo) {
		//Override this method
	}
	/**
	 * Receives the unsigned error code from byte 5 of the response, 0 to 255.
	 */
	public void CommandMeshQueryContainerInfoFail(BTInfo aInfo,int iErrorCode) {
		//Override this method
	}
	/**
	 * Also called when a container-info failure response is too short to hold an error code.
	 */
	public void CommandMeshQueryContainerInfoTimeout(BTInfo aInfo) {
		//Override this method
	}
	public void CommandMeshUpdateRTCSuccess(BTInfo aInfo,byte[] byteData){
		//Override this method
	};	
	public void CommandMeshUpdateRTCFail(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshUpdateRTCTimeout(BTInfo aInfo){
		//Override this method
	};
	/**
	 * bData[0][0] is the record count; rows 1 to that count hold fifteen columns each, with column
	 * 14 holding the top two bits of column 1.
	 */
	public void CommandMeshQueryAllRecordsSuccess(BTInfo aInfo,byte[][] bData){
		//Override this method
	};	
	/**
	 * Receives the raw bytes, possibly null or short, when the response cannot hold a valid record
	 * count or its records.
	 */
	public void CommandMeshQueryAllRecordsFail(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshQueryAllRecordsTimeout(BTInfo aInfo){
		//Override this method
	};
	/**
	 * Receives the unsigned count read from byte 5 of the response.
	 */
	public void CommandMeshDeleteAllRecordsSuccess(BTInfo aInfo,int iDeleteRecords){
		//Override this method
	};	
	/**
	 * Also called when a delete success response is null or six bytes or fewer.
	 */
	public void CommandMeshDeleteAllRecordsFail(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshDeleteAllRecordsTimeout(BTInfo aInfo){
		//Override this method
	};
	public void CommandMeshSetFlowRateSuccess(BTInfo aInfo,byte[]byteData){
		//Override this method
	};	
	public void CommandMeshSetFlowRateFail(BTInfo aInfo,byte[]byteData){
		//Override this method
	};
	public void CommandMeshSetFlowRateTimeout(BTInfo aInfo){
		//Override this method
	};
	public void CommandMeshQueryFirmwareInfoSuccess(BTInfo aInfo, MeshQueryFirmwareInfo firmwareInfo){
		//Override this method	
	};
	public void CommandMeshQueryFirmwareInfoFail(BTInfo aInfo,byte[] byteData){
		//Override this method	
	};
	public void CommandMeshQueryFirmwareInfoTimeout(BTInfo aInfo){
		//Override this method	
	};
	/**
	 * Receives a 10 by 6 table of reminder fields, with record numbers 1 to 10 in column 0.
	 */
	public void CommandMeshQueryReminderSuccess(BTInfo aInfo,byte[][] bData){
		//Override this method	
	};
	/**
	 * Also called with the raw bytes when a reminder response is null or shorter than 25 bytes.
	 */
	public void CommandMeshQueryReminderFail(BTInfo aInfo,byte[] byteData){
		//Override this method	
	};
	public void CommandMeshQueryReminderTimeout(BTInfo aInfo){
		//Override this method	
	};
	public void CommandMeshSetReminderSuccess(BTInfo aInfo,byte[] byteData){
		//Override this method	
	};
	public void CommandMeshSetReminderFail(BTInfo aInfo,byte[] byteData){
		//Override this method	
	};
	public void CommandMeshSetReminderTimeout(BTInfo aInfo){
		//Override this method	
	};
	public void CommandMeshSetBuzzerSuccess(BTInfo aInfo,byte[] byteData){
		//Override this method	
	};
	public void CommandMeshSetBuzzerFail(BTInfo aInfo,byte[] byteData){
		//Override this method	
	};
	public void CommandMeshSetBuzzerTimeout(BTInfo aInfo){
		//Override this method	
	};
	public void CommandMeshSetBToffSuccess(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshSetTimeFormatSuccess(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshSetTimeFormatFail(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshSetTimeFormatTimeout(BTInfo aInfo){
		//Override this method
	};
	public void CommandMeshSetDurationSuccess(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshSetDurationFail(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshSetDurationTimeout(BTInfo aInfo){
		//Override this method
	};
	public void CommandMeshSetDeviceNameSuccess(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshSetDeviceNameFail(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshSetDeviceNameTimeout(BTInfo aInfo){
		//Override this method
	};
	public void CommandMeshSetManufacturerNameSuccess(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshSetManufacturerNameFail(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshSetManufacturerNameTimeout(BTInfo aInfo){
		//Override this method
	};
	public void CommandMeshQueryDeviceNameSuccess(BTInfo aInfo,MeshQueryDeviceName deviceName){
		//Override this method
	};
	public void CommandMeshQueryDeviceNameFail(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshQueryDeviceNameTimeout(BTInfo aInfo){
		//Override this method
	};
	public void CommandMeshQueryManufacturerNameSuccess(BTInfo aInfo,MeshQueryManufacturerName manufacturerName){
		//Override this method
	};
	public void CommandMeshQueryManufacturerNameFail(BTInfo aInfo,byte[] byteData){
		//Override this method
	};
	public void CommandMeshQueryManufacturerNameTimeout(BTInfo aInfo){
		//Override this method
	};
	
	
	/**
	 * Receives undecoded bytes from either timestamp sync version.
	 */
	public void CommandSyncTimestamp(BTInfo aInfo,byte[] byteData){
		
	}
	public void CommandSyncTimestampTimeout(BTInfo aInfo){
		
	}
	public void CommandGetRecordsTimeout(BTInfo aInfo){
				
	}
	/**
	 * The header object is whatever HeadDataParser produced from the bytes after the first eight.
	 */
	public void CommandGetProtocolV1Header(BTInfo aInfo,Object header){
		
	}
	
	public void CommandGetProtocolV1HeaderTimeout(BTInfo aInfo){
		
	}
	public void CommandBpmV2ErasingUserRecords(BTInfo aInfo,byte[] byteData){
		
	}
	
	public void CommandBpmV2ErasingUserRecordsTimeout(BTInfo aInfo){
		
	}
	
	
	/**
	 * BPM v2 command
	 * */
	public void CommandBpmV2GetMcuFirmwareVersion(BTInfo aInfo,String s){
		
	}
	/**
	 * BPM v2 command
	 * */
	public void CommandBpmV2GetMcuFirmwareVersionTimeout(BTInfo aInfo){
		
	}
	/**
	 * BPM v2 command
	 * */
	public void CommandBpmV2GetBleModuleFirmwareVersion(BTInfo aInfo,String s){
		
	}
	/**
	 * BPM v2 command
	 * */
	public void CommandBpmV2GetBleModuleFirmwareVersionTimeout(BTInfo aInfo){
		
	}
	/**
	 * Called by the v1 records path when its header is a BPHeader, and by the BPMv2 path with a
	 * header built from the response's base year and user.
	 */
	public void CommandGetBpmRecords(BTInfo aInfo,BPHeader bpHeader,BPValues bpValues){
		
	}
	/**
	 * Receives the raw success bytes undecoded, as does the v2 erase hook.
	 */
	public void CommandBpmV1ErasingUserRecords(BTInfo aInfo,byte[] byteData){
		
	}
	
	public void CommandBpmV1ErasingUserRecordsFail(BTInfo aInfo,byte[] byteData){
		
	}
	
	public void CommandBpmV1ErasingUserRecordsTimeout(BTInfo aInfo){
		
	}
	
	/**
	 * BGM command
	 * */
	public void CommandGetBgmRecords(BTInfo aInfo,BGHeader bgHeader,BGValues bgValues){
		
	}


	
}
