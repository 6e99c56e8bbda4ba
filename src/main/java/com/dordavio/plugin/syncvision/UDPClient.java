/*
 * Builds fixed-layout binary command frames for a networked device, sends them over UDP, and finds
 * such devices by broadcasting on each local IPv4 subnet. Each command method fills a byte array
 * with the same header: two identifier bytes, a big-endian length, the event class, and 8-byte ID
 * and password fields. It then computes a two-byte checksum over every byte except 24-25 and
 * passes the frame to UDPSend. UDPSend waits for one reply on port 8888 and wraps it in
 * SV1502Info. broadcast_message runs on its own thread, uses getIP and validIP to pick local
 * addresses, and reports each reply, or the lack of one, through a Listener.
 */
package com.dordavio.plugin.syncvision;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class UDPClient{

    /**
     * Static, so every UDPClient shares this logger and any file handler that loginit attaches to
     * it.
     */
    private static Logger logger = Logger.getLogger("JAG sync");
    /**
     * Written by the scan thread in broadcast_message with the local address currently being
     * scanned, so other threads may read it while a scan is running.
     */
    private String hostIP = "";
    /**
     * Shared by every line that the file log formatter writes.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss z");  
    private CordovaWebView webView;
    private final String TAG = "UDPClient";
    public CallbackContext ScanCallbackContext;
    
    /**
     * broadcast_message calls this on its background thread, not the UI thread. It passes true
     * once for each device reply, and false once for a scanned address that produced no reply.
     */
    public interface Listener{
        void BroadcastACK(boolean ack,SV1502Info info,String hostIP);
    }
    
    
    public UDPClient (CordovaWebView webview)
    {
        this.webView = webview;
    }
    
    /**
     * Attaches a file handler to the shared logger. Each call adds another handler. If the file
     * cannot be opened, the IOException is swallowed and records simply go unlogged to file.
     */
    private void loginit(){
        try {
            System.setProperty("java.util.logging.SimpleFormatter.format",  
                    "[%1$tF %1$tT] [%4$-7s] %5$s %n");  

            // Appends to the file at a relative path rather than truncating it.
            FileHandler fileTxt = new FileHandler("./log.log",  
                    true);  

            // Replaces the pattern-based output with "name[LEVEL] [date] message" followed by
            // CRLF.
            Formatter formatterTxt = new Formatter() {  
                @Override  
                public String format(LogRecord record) {  
                    String loggerName = record.getLoggerName();
                    // Stamps the line with the time it is formatted, not the record's own time.
                    Date date = new Date(System.currentTimeMillis());
                    String message = record.getMessage();  
                    StringBuilder sb = new StringBuilder();  
                    sb.append(loggerName);
                    sb.append("[");  
                    sb.append(record.getLevel());  
                    sb.append("]");                    
                    sb.append(" [");
                    sb.append(formatter.format(date));               
                    sb.append("]");
                    sb.append(" ");
                    sb.append(message);                     
                    sb.append("\r\n");  
                    return sb.toString();  
                }  

            };  

            fileTxt.setFormatter(formatterTxt);  
            fileTxt.setLevel(Level.INFO);  
            logger.addHandler(fileTxt);  
        } catch (IOException e) {  
        }  
    }
       
    /**
     * Walks every address of every network interface and keeps only dotted IPv4 strings, so IPv6
     * addresses drop out. Loopback is kept. If interface enumeration throws, the result is
     * whatever was collected before the failure, possibly an empty list.
     */
    public ArrayList<String> getIP(){
        ArrayList<String> myIPs    = new ArrayList<String>(); 
        try {  
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {  

                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)  {   
                    InetAddress inetAddress = enumIpAddr.nextElement();  
                    // validIP rejects IPv6 literals such as "fe80::1" because they do not split
                    // into four numeric parts.
                    if(validIP(inetAddress.getHostAddress())){
                        myIPs.add(inetAddress.getHostAddress());
                    }
                }  
            }
            
        }  
        catch (SocketException ex) {  
        }
        return myIPs;

    }    
    
    /**
     * Sends the query form of the frame: the ID and password fields carry filler bytes and the
     * flag byte is 1. The device's reply buffer can then be read with getDeviceID and
     * getDevicePWD.
     */
    public SV1502Info GetDeviceIDandPWD(String hostIP){
        return _WiFi_Mode(hostIP, "", "", 0,false);
        
    }
    
    /**
     * Sends the setting form of the frame, with the real ID and password and flag byte 0.
     */
    public SV1502Info WiFi_Mode(String hostIP,String deviceID,String devicepwd,int mode){
        return _WiFi_Mode(hostIP, deviceID, devicepwd, mode,true);
    }
    
    /**
     * Shared builder for both frame forms. The setting argument chooses whether bytes 8-23 carry
     * credentials or filler, and sets the flag at byte 26 to match.
     */
    private SV1502Info _WiFi_Mode(String hostIP,String deviceID,String devicepwd,int mode,boolean setting){
        // Frame layout: 0-1 identifier, 2-3 length, 4 event class, 5 command, 6-7 unused, 8-15 ID,
        // 16-23 password, 24-25 checksum, 26 flag, 27 mode, 28 status.
        byte[] WifiMod = new byte[29];

        WifiMod[0] = 0x77;      //Indentifier ASII
        WifiMod[1] = 0x73;      
        WifiMod[2] = 0;          //Buffer length
        WifiMod[3] = 29;
        WifiMod[4] = 0x01;      //Event class
        WifiMod[5] = 0x03;      //Device Name
        WifiMod[6] = 0;          //Unused value
        WifiMod[7] = 0;             
        
        
        if(setting){
            // Longer IDs or passwords are cut to 8 bytes. Shorter ones leave the remaining bytes
            // at zero.
            System.arraycopy(deviceID.getBytes(), 0, WifiMod,8, Math.min(deviceID.getBytes().length, 8));//Device ID max length:8 byte
            System.arraycopy(devicepwd.getBytes(), 0, WifiMod,16, Math.min(devicepwd.getBytes().length, 8));//Device Password max length:8 byte
        }
        else{
            WifiMod[8] = 0x0f;
            WifiMod[9] = 0x0f;
            WifiMod[10] = 0x0f;
            WifiMod[11] = 0x0f;
            WifiMod[12] = 0x0f;
            WifiMod[13] = 0x0f;
            WifiMod[14] = 0x0f;
            WifiMod[15] = 0x0f;
            WifiMod[16] = 0x0f;
            WifiMod[17] = 0x0f;
            WifiMod[18] = 0x0f;
            WifiMod[19] = 0x0f;
            WifiMod[20] = 0x0f;
            WifiMod[21] = 0x0f;
            WifiMod[22] = 0x0f;
            WifiMod[23] = 0x0f;
        }
        
        
        // Placeholder only. Bytes 24-25 are left out of the sum and overwritten below.
        WifiMod[24] = (byte)0xff;       //Checksum
        WifiMod[25] = (byte)0xff;
        
        WifiMod[26] = (byte)(setting?0:1);       //Flag is 0 only while setting  DIPS switch
        WifiMod[27] = (byte)mode;              //DIPS switch mode 0 is wifi,1 is static ip
        WifiMod[28] = (byte)0;              //Status byte 0x00-->success
        
        // Worked example for the query form with mode 0. Bytes 0-23 sum to 119+115+29+1+3 plus
        // 16×15, which is 507. Bytes 26-28 sum to 1. That gives 508, so the checksum is 65535-508
        // = 65027, written as 0xFE, 0x03.
        byte[] buff_array1 = new byte[24];
        byte[] buff_array2 = new byte[3];
        System.arraycopy(WifiMod, 0, buff_array1, 0,buff_array1.length);
        System.arraycopy(WifiMod, 26, buff_array2, 0,buff_array2.length);
        
        int sum = calcSum(buff_array1)  + calcSum(buff_array2);
        int checksum = 65535 - sum;


        // High byte goes to byte 24 and low byte to byte 25. Only the low 16 bits of the value
        // survive.
        byte[] cks = intToTwoByteArray(checksum);
        
        WifiMod[24] = cks[0];       //Checksum
        WifiMod[25] = cks[1];
        
        return UDPSend(hostIP,WifiMod);
    }
    
    /**
     * Variable-length frame. Example: SSID "home" and password "12345678" give 30+4+8 = 42 bytes,
     * length bytes 0,42, SSID length 0,4 and password length 0,8. The SSID sits at 30-33 and the
     * password at 34-41. Strings are encoded with the platform default charset, so lengths are
     * byte counts, not character counts.
     */
    public SV1502Info WiFi_SSID_PWD_Setting(String hostIP,String deviceID,String devicepwd,String SSID, String SSID_Password){
        
        byte[] WifiSetting = new byte[30+SSID.getBytes().length+SSID_Password.getBytes().length];
        WifiSetting[0] = 0x77;      //Indentifier ASII
        WifiSetting[1] = 0x73;
        // The length field holds the total frame size, header included.
        byte[] by =  intToTwoByteArray(WifiSetting.length);
        WifiSetting[2] = by[0];          //Buffer length
        WifiSetting[3] = by[1];
        
        WifiSetting[4] = 0x01;      //Event class
        WifiSetting[5] = 0x02;      //Device Name
        WifiSetting[6] = 0;          //Unused value
        WifiSetting[7] = 0;
        System.arraycopy(deviceID.getBytes(), 0, WifiSetting,8, Math.min(deviceID.getBytes().length, 8));//Device ID max length:8 byte
        System.arraycopy(devicepwd.getBytes(), 0, WifiSetting,16, Math.min(devicepwd.getBytes().length, 8));//Device Password max length:8 byte
        
        WifiSetting[24] = (byte)0xff;       //Checksum
        WifiSetting[25] = (byte)0xff;
        
        
        by =  intToTwoByteArray(SSID.getBytes().length);
        WifiSetting[26] = by[0];     //SSID length
        WifiSetting[27] = by[1];
        
        by =  intToTwoByteArray(SSID_Password.getBytes().length);
        WifiSetting[28] = by[0];     //Wifi password length
        WifiSetting[29] = by[1];
        
        // Unlike the ID and password, the SSID and its password are copied in full; their length
        // fields tell the receiver where each one ends.
        System.arraycopy(SSID.getBytes(), 0, WifiSetting,30, SSID.getBytes().length);
        System.arraycopy(SSID_Password.getBytes(), 0, WifiSetting,30+SSID.getBytes().length, SSID_Password.getBytes().length);

        // Covers bytes 0-23 plus everything from byte 26 to the end, matching the tail-length
        // fields written above.
        byte[] buff_array1 = new byte[24];
        byte[] buff_array2 = new byte[4+SSID.getBytes().length+SSID_Password.getBytes().length];
        System.arraycopy(WifiSetting, 0, buff_array1, 0,buff_array1.length);
        System.arraycopy(WifiSetting, 26, buff_array2, 0,buff_array2.length);
        
        int sum = calcSum(buff_array1)  + calcSum(buff_array2);
        int checksum = 65535 - sum;


        byte[] cks = intToTwoByteArray(checksum);
        
        WifiSetting[24] = cks[0];       //Checksum
        WifiSetting[25] = cks[1];
        
        return UDPSend(hostIP,WifiSetting);
    }
    
    /**
     * Uses the same 29-byte layout and command byte as _WiFi_Mode. The password field holds the
     * ASCII text "00000000", the flag and mode bytes are 0, and the last byte is set to 1.
     */
    public SV1502Info Reboot(String hostIP,String deviceID){
        byte[] Reboot = new byte[29];
        Reboot[0] = 0x77;      //Indentifier ASII
        Reboot[1] = 0x73;
        Reboot[2] = 0;          //Buffer length
        Reboot[3] = 29;
        Reboot[4] = 0x01;      //Event class
        Reboot[5] = 0x03;
        Reboot[6] = 0;          //Unused value
        Reboot[7] = 0;
        System.arraycopy(deviceID.getBytes(), 0, Reboot,8, Math.min(deviceID.getBytes().length, 8));//Device ID max length:8 byte
        System.arraycopy("00000000".getBytes(), 0, Reboot,16, 8);//Device Password max length:8 byte
        Reboot[24] = (byte)0xff;       //Checksum
        Reboot[25] = (byte)0xff;
        Reboot[26] = 0;       //Flag
        Reboot[27] = 0;       //No operation
        Reboot[28] = 0x01;     //Reboot byte
        
        byte[] buff_array1 = new byte[24];
        byte[] buff_array2 = new byte[3];
        System.arraycopy(Reboot, 0, buff_array1, 0,24);
        System.arraycopy(Reboot, 26, buff_array2, 0,3);
        
        int sum = calcSum(buff_array1)  + calcSum(buff_array2);
        int checksum = 65535 - sum;


        byte[] cks = intToTwoByteArray(checksum);
        
        Reboot[24] = cks[0];       //Checksum
        Reboot[25] = cks[1];
        Log.d(TAG, "Reboot : "+hostIP+" "+deviceID);
        return UDPSend(hostIP,Reboot);
    }
    
    /**
     * Big-endian split of the low 16 bits. For example, 300 gives {1, 44} and 29 gives {0, 29}.
     * Bits above 16 are discarded.
     */
    public static final byte[] intToTwoByteArray(int src) { 
        byte[] targets = new byte[2]; 

        targets[0] = (byte)(src >>> 8);
        targets[1] = (byte)(src);
        return targets; 
    } 
    
    /**
     * 33-byte frame. Bytes 26-29 carry this device's local IPv4 address, and byte 32 is 1 to start
     * or 0 to stop. The checksum covers bytes 0-23 and 26-32.
     */
    public SV1502Info VideoStream(String hostIP,String localIP,String deviceID,String devicepwd,boolean start){
        
        byte[] buff = new byte[33]; 
        
        buff[0] = 0x77;
        buff[1] = 0x73;
        buff[2] = 0;
        buff[3] = 33;
        buff[4] = 0x01;
        buff[5] = 0x01;
        buff[6] = 0x00;
        buff[7] = 0x00;
        System.arraycopy(deviceID.getBytes(), 0, buff,8, Math.min(deviceID.getBytes().length, 8));//Device ID max length:8 byte
        System.arraycopy(devicepwd.getBytes(), 0, buff,16, Math.min(devicepwd.getBytes().length, 8));//Device Password max length:8 byte
        buff[24] = (byte) 0xFF;
        buff[25] = (byte) 0xFF;
        
        try {
            Log.d(TAG, "VideoStream   hostIP: "+localIP+" "+Boolean.toString(start));
            // If the address cannot be resolved, bytes 26-29 stay zero and the frame is still
            // sent. For a 16-byte IPv6 result, only the first four bytes are copied.
            byte[] ipB = InetAddress.getByName(localIP).getAddress();
            buff[26] = ipB[0];
            buff[27] = ipB[1];
            buff[28] = ipB[2];
            buff[29] = ipB[3];
            
        } catch (UnknownHostException e1) {
        }
        
        // Fixed values written as the device expects them. They are included in the checksum like
        // any other byte.
        buff[30] = 0x15;
        buff[31] = (byte)0xB3;
        buff[32] = (byte)(start?1:0);

        byte[] buff_array1 = new byte[24];
        byte[] buff_array2 = new byte[7];
        System.arraycopy(buff, 0, buff_array1, 0, 24);
        System.arraycopy(buff, 26, buff_array2, 0, 7);
        
        int sum = calcSum(buff_array1)  + calcSum(buff_array2);
        int checksum = 65535 - sum;


        byte[] cks = intToTwoByteArray(checksum);
        
        buff[24] = cks[0];       //Checksum
        buff[25] = cks[1];
        
        return UDPSend(hostIP,buff);
    }
    
    /**
     * Returns at once. The scan runs on a new thread and reports its results only through
     * ackStatus.
     */
    public void broadcast_message(final Listener ackStatus) {
    	Log.d(TAG, "broadcast_message  Start");
        new Thread(new Runnable() {

            @Override
            public void run() {
              for(String localIP : getIP())
              {
            	  // Loopback is skipped here because getIP keeps it.
            	  if(!localIP.equals("127.0.0.1")){
            		  JSONObject jsObj = new JSONObject();
            		  hostIP = localIP;
                      String[] octets = localIP.split("\\.");
                      String broadcastIP = String.format("%s.%s.%s.255", octets[0],octets[1],octets[2]);
                      Log.d(TAG, "broadcast_message : "+broadcastIP+" "+localIP);
              DatagramSocket socket = null;
              SV1502Info info = null;
              boolean ack = false;
                  try {
                      socket = new DatagramSocket();
                      
                      // Each receive waits at most 2 seconds. A timeout throws an IOException,
                      // which ends the wait for this address and moves the loop to the next
                      // address.
                      socket.setSoTimeout(2000);
                      socket.setBroadcast(true);                   
                      
                      byte[] sendData = "SyncVisionScan".getBytes();    
                      
                      DatagramPacket sendPacket = null;
                      try {           
                          // The scan request is the plain ASCII text "SyncVisionScan", sent to
                          // port 6666.
                          sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(broadcastIP), 6666);
                      } catch (UnknownHostException ex) {
                          ex.printStackTrace();
                          Log.d(TAG, "UnknownHostException  var24 : "+ex.toString());
                      }
                      socket.send(sendPacket);
                      
                      
                      
                      // Collects up to 20 replies to one broadcast, one datagram per device reply.
                      for(int i=0;i<20;i++){
                    		  byte[] receiveBuffer = new byte[1024];           
                              DatagramPacket receivePacket = new DatagramPacket(  
                                      receiveBuffer, receiveBuffer.length);                  
                              socket.receive(receivePacket);
                              
                              
                              
                              // Reply layout as read here: bytes 2-9 are the ID, 10-21 are the MAC
                              // as 12 text characters, and 22 to the end of the datagram is the
                              // device IP as dotted text.
                              byte[] ipText = new byte[receivePacket.getLength()-22];
                              System.arraycopy(receiveBuffer, 22, ipText, 0,receivePacket.getLength()-22);
                              
                              byte[] MacByte = new byte[12];
                              System.arraycopy(receiveBuffer, 10, MacByte, 0,12);
                              
                              byte[] idByte = new byte[8];
                              System.arraycopy(receiveBuffer, 2, idByte, 0,8);
                              
                              // getData returns the whole 1024-byte receive buffer, not just the
                              // received length.
                              info = new SV1502Info(receivePacket.getData());
								// The IP text is parsed back into raw address bytes, then turned
								// into a string again below for the JSON object.
								info.setIP(InetAddress.getByName(new String(ipText)).getAddress());
								info.setMac(MacByte);
								info.setId(idByte);
								String ip = InetAddress.getByAddress(info.getIP()).getHostAddress();
								String ID = new String(info.getId());
								String MAC = new String(info.getMac());
								
								try {
									jsObj.put("IP", ip);
									jsObj.put("ID", ID);
									jsObj.put("MAC", MAC);
									jsObj.put("localIP", hostIP);
									ack = true;
									Log.d(TAG, "broadcast_message   :  sent to javascript");
									// Short pause before each callback.
									Thread.sleep(100);
									// Called once per reply, with the same local address that was
									// used for this broadcast.
									ackStatus.BroadcastACK(true,info,localIP);
								} catch (JSONException e1) {
									e1.printStackTrace();
								} catch (InterruptedException e1) {
								}
                      }
                      
                      // after 20 replies the scan stops without trying the remaining addresses
                      return;
                      
              } catch (SocketException ex) {
                  ex.printStackTrace();
                  Log.d(TAG, "SocketException  var25 : "+ex.toString());
              } catch (IOException ex) {
                  ex.printStackTrace();
                  Log.d(TAG, "IOException  var26 : "+ex.toString());
              } finally {
            	  
            	  // Runs on every exit path, including the return after 20 replies.
            	  socket.close();
            	  // Reports a failure only when no reply came for this address. In that case the
            	  // info passed along is null.
            	  if(!ack)
            		  ackStatus.BroadcastACK(false,info,localIP);
              }
              
            	  }
              }
                  
            }
        }).start();
    }
    
    
    /**
     * Sends one datagram to port 8888 and waits up to 5 seconds for one reply. The result is
     * marked successful only if a reply arrives and its byte 7 equals 1. On a timeout, a send
     * error or an unknown host, the returned object has success false and no buffer.
     */
    public SV1502Info UDPSend(String hostIP,byte[] sendData){
        DatagramSocket socket = null;
        
        SV1502Info result = new SV1502Info();
        result.setSuccess(false);
        
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(5000);
            socket.setBroadcast(true);
            
            
            DatagramPacket sendPacket = null;
            try {           
                sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(hostIP), 8888);
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
                Log.d(TAG, "UnknownHostException var8 : "+ex.toString());
                return result;
            }
            socket.send(sendPacket);
            // Replies longer than 26 bytes are truncated to fit, which still covers the ID at 8-15
            // and the password at 16-23 that SV1502Info reads.
            byte[] receiveBuffer = new byte[26];    
    
            DatagramPacket receivePacket = new DatagramPacket(  
                receiveBuffer, receiveBuffer.length);      
    
            socket.receive(receivePacket);
            
            // Byte 7 acts as the device's acknowledgement; any other value leaves success false
            // even though a reply arrived.
            if(receiveBuffer[7]== 1)
            {
                result.setBuff(receivePacket.getData());
                result.setSuccess(true);
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
            Log.d(TAG, "SocketException var9 : "+ex.toString());
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.d(TAG, "IOException var10 : "+ex.toString());
        } finally {
            // Also runs after the early return on an unknown host, so the socket opened above is
            // closed either way.
            if (socket != null)
                socket.close();
        }
        
        return result;

    }
    
    
    /**
     * Inner, not static, so instances need an enclosing UDPClient; it uses that client's TAG for
     * logging. It holds either a UDPSend reply buffer or the parsed fields of a scan reply.
     */
    public class SV1502Info
    {
        byte[] buff = null;
        byte[] ip = null;
        byte[] mac = null;
        byte[] id = null;
        String deviceID = "";
        String devicepwd = "";
        boolean Success = false;
        public SV1502Info(byte[] b)
        {
            buff = b;
        }
        
        public SV1502Info()
        {
            
        }
        
        public byte[] getBuff()
        {
            return buff;
        }
        
        public void setBuff(byte[] b)
        {
            buff = b;
        }
        
        /**
         * Reads bytes 8-15 of the reply and caches them in deviceID. An ID shorter than 8 bytes
         * comes back with trailing NUL characters. Returns an empty string when no buffer is set.
         */
        public String getDeviceID()
        {
            if(buff!=null)
            {
                byte[] myDeviceID=new byte[8];
                System.arraycopy( buff, 8, myDeviceID, 0, myDeviceID.length );
                Log.d(TAG, "getDeviceID : "+new String(myDeviceID));
                deviceID = new String(myDeviceID);
                return new String(myDeviceID);
            }else
                return "";
            
            
        }
        
        /**
         * Same as getDeviceID, but for bytes 16-23, cached in devicepwd.
         */
        public String getDevicePWD()
        {
            if(buff!=null)
            {
                byte[] myDevicePWD=new byte[8];
                System.arraycopy( buff, 16, myDevicePWD, 0, myDevicePWD.length );
                Log.d(TAG, "getDevicePWD");
                devicepwd = new String(myDevicePWD);
                return new String(myDevicePWD);
            }else
                return "";
        }
        
        public void setIP(byte[] Ip)
        {
            ip = Ip;
        }
        
        /**
         * Returns a one-byte zero array instead of null when unset; the same holds for getMac and
         * getId.
         */
        public byte[] getIP()
        {
            if(ip == null)
                return new byte[1];
            else
                return ip;
        }
        
        public void setMac(byte[] MAC)
        {
            mac = MAC;
        }
        
        public byte[] getMac()
        {
            if(mac == null)
                return new byte[1];
            else
                return mac;
        }
        
        public void setId(byte[] ID)
        {
            id = ID;
        }
        
        public byte[] getId()
        {
            if(id == null)
                return new byte[1];
            else
                return id;
        }
        
        public boolean isSuccess() {
	        return Success;
	    }
	
	    public void setSuccess(boolean success) {
	        this.Success = success;
	    }
    }
    
    
    /**
     * Example: {(byte)0xFF, 0x01} sums to 255+1 = 256, because each byte is masked to its unsigned
     * value before being added.
     */
    public static final int calcSum(byte[] data) { //unsigned byte sum used for the packet checksum

        int result = 0;
        for (byte b : data) {
            result  += ((int)b & 0xff );
        }
        return result;
    }    
    
    /**
     * Two uppercase hex digits per byte, high nibble first. For example, {0x0A, (byte)0xFF} gives
     * "0AFF".
     */
    public static String bytesToHex(byte[] bytes){  
          final char[] hexArray = "0123456789ABCDEF".toCharArray();  
        char[] hexChars = new char[bytes.length * 2];  
        int v;  
        for ( int j = 0; j < bytes.length; j++ ) {  
            v = bytes[j] & 0xFF;  
            hexChars[j * 2] = hexArray[v >>> 4];  
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];  
        }  
        return new String(hexChars);  
    } 
    
    public static boolean validIP (String ip) {
        if (ip == null || ip.isEmpty())
       return false;

        try 
        {
            // split drops trailing empty strings, so "1.2.3.4." still yields four parts; the
            // endsWith check below is what rejects it.
            String[] parts = ip.split("\\.");
            if(parts.length!=4)
            	return false;
            
            for(String part:parts)
            {
            	int temp = Integer.parseInt(part);
            	if(temp>=0&&temp<=255)
            		continue;
            	else
            		return false;
            }
            
            if( !ip.endsWith("."))
            {
            	return true;
            }
            else
            {
            	return false;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
    
    /**
     * Posts the script to the web view's UI thread, because the web view must be driven from that
     * thread.
     */
    private void sendJavascript(final String javascript)
	{

		webView.getView().post(new Runnable() {
			@Override
			public void run() {
				// KitKat and later use sendJavascript. Older releases run the script through a
				// "javascript:" URL.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.sendJavascript(javascript);
				} else {
					webView.loadUrl("javascript:" + javascript);
				}
			}
		});
		
	}
    
}
