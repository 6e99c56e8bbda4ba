/*
 * Writes leveled log lines to text files in the app's private files directory and uploads them to
 * a server as multipart POSTs, deleting a file once the server answers with Result "00". One
 * shared instance from init holds the context, the minimum level and the identity fields used to
 * build file names. writeFile appends lines, and sendFile walks the directory and passes each .txt
 * file to sendLogFile, which uploads it on its own thread and then calls removeFile. removeFile
 * keeps files whose names start with today's date, so the current day's file keeps growing.
 * Identity fields and API_URL_INIT are read at call time, so later changes affect only later files
 * and uploads.
 */
package com.dordavio.jag_log;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class JagLog {

	/**
	 * The single instance handed out by init; it is created on the first call and then kept.
	 */
	private static JagLog sInstance;
	/**
	 * Minimum level that gets written, using the codes in transLevel (0 TRACE up to 5 FATAL); the
	 * default of 4 lets only ERROR (4) and FATAL (5) through.
	 */
	public int _level=4;

	public String uuid = "";
	public String jCode = "";
	public String PID = "";
	public String PRODUCT_TYPE = "";
	/**
	 * Upload URL prefix; sendLogFile appends the method name directly, with no separator, so this
	 * must end where the method path begins.
	 */
	public static String API_URL_INIT = ""; // API_URL
	
	public Context _context;
	/**
	 * Files directory path, used to turn bare names from fileList() into File objects that point
	 * at the files openFileOutput creates.
	 */
	private String absolute_path = "";
	
	
	private JagLog(Context context) {
		this._context = context;

		absolute_path = _context.getFilesDir().getAbsolutePath();
	}

	/**
	 * 將 log 以附加模式寫入檔案 <br>
	 *	檔名: 日期_裝置識別_filePath.txt <br>
	 *	裝置識別: 有 PID 或 jCode 時為 PID_jCode, 否則為 uuid, 再接上 _PRODUCT_TYPE
	 *
	 * @param log_record
	 *            要記錄的字串
	 * @param filePath
	 *            檔名後綴
	 * @param date
	 *            檔名日期, <code>空字串時使用當天日期:"yyyyMMdd"</code>
	 * @param level
	 *            log等級, 小於 <code>_level</code> 時不寫入
	 * @return 永遠回傳 true
	 */

	public boolean writeFile(String log_record,String filePath, String date, int level) {

		try {
			
			// Example: with _level 4, a call with level 3 (WARN) writes nothing but still returns
			// true.
			if (level >= _level) {
				Date currDate = new Date();
				String _level_str =transLevel(level);
				
				SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd");
				String currDate_str = date;
				String jGPSJuuid, jGPSJCode, PID,PRODUCT_TYPE;
				
				// An empty date falls back to today's yyyyMMdd; a null date throws here, and the
				// catch below only prints it.
				if (currDate_str.equals("")) {
					currDate_str = date_format.format(currDate);
				}
				
				jGPSJuuid = get_uuid();
				jGPSJCode = get_jCode();
				PID = get_PID();
				PRODUCT_TYPE = get_PRODUCT_TYPE();

				String deviceId = "";

				// The uuid is used only when PID and jCode are both empty; e.g. PID "P1", jCode ""
				// and PRODUCT_TYPE "T" give "P1_" and then "P1__T".
				if(jGPSJCode.equals("") && PID.equals("")){
					deviceId = jGPSJuuid;
				}
				 else {
					deviceId = PID +"_"+ jGPSJCode;
				}
				deviceId = deviceId + "_"+ PRODUCT_TYPE;
				
				// The name starts with the date so that removeFile can recognize the current day's
				// files by prefix, e.g. "yyyyMMdd_P1__T_app.txt".
				String filePathMain = currDate_str + "_" + deviceId + "_" +  filePath + ".txt";
				
				SimpleDateFormat time_str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				FileOutputStream txtOutput = null;
					// 寫檔案
				txtOutput = this._context.openFileOutput(filePathMain, Context.MODE_APPEND);
				try {
					// Line format: timestamp, tab, [LEVEL], tab, message, CRLF; getBytes() uses
					// the platform default charset.
					txtOutput.write((time_str.format(currDate)+"\t["+_level_str+"]\t"+ log_record+"\r\n").getBytes());
				} finally {
					// Closing in finally releases the stream even when the write throws.
					txtOutput.close();
				}
			} 	
		} catch (Exception e) {
			// Any failure, including I/O errors, is only printed, so callers cannot tell whether a
			// line was written.
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 取得 <code>Context.fileList()</code> 的所有檔案 <br>
	 * 並對每個 .txt 檔呼叫 <code>sendLogFile</code>
	 * @return 永遠回傳 true
	 */
	public boolean sendFile() {

		Log.d("檔案","sendFile");

		String[] fileName; // 取得ALL file name
		// This includes every entry in the directory, not only logs, so the suffix check below
		// picks out the .txt files.
		fileName = this.getAllFile(); // array取得files name

        for (String s : fileName) {
            File file;
            try {
                file = new File(absolute_path+"/"+s);
                if (file.getName().endsWith(".txt")) {
                    // Each upload starts its own thread, so sendFile returns before any upload
                    // finishes and several uploads can run at the same time.
                    sendLogFile(file,"FileAppLog"); // 上傳
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		
		return true;
	}

	/**	
	 * 刪除檔案 <br>	
	 * 檔名以當天日期開頭的檔案不刪除
	 * @param fileName
	 *            檔名
	 * @return 是否刪除檔案, 當天的檔案回傳 true
	 */
	public boolean removeFile(String fileName) {
		
		String currDate_str="";
		String deleteFile = "";
		SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd");
		Date currDate = new Date();
		currDate_str = date_format.format(currDate);
		deleteFile=fileName;
		
		// This is a prefix match on the device's current yyyyMMdd, so today's file is reported as
		// true without being deleted. A file written with an explicit older date argument does not
		// match and is deleted.
		if (fileName.indexOf(currDate_str) == 0) { 
			return true;
		}
		
		// deleteFile returns false when the file is missing or could not be removed.
		return this._context.deleteFile(deleteFile);
	}

	private String[] getAllFile() {
		String[] fileName; // 取得ALL file name

		// The result of this first call is discarded; the next line fetches the list again.
		this._context.fileList();
		fileName = this._context.fileList();
		return fileName;
	}

	public void sendLogFile(final File file,final String method) {
		new Thread() {
			public void run() {
				URL url;
				String apiUrl;
				
				apiUrl = API_URL_INIT + method;
				
				// The boundary is the current time in hex; it must not occur inside the file
				// content, or the server would split the part early.
				String boundary =  Long.toHexString(System.currentTimeMillis()); // multipart 分隔字串
				String charset = "UTF-8";
				
				try {
					url = new URL(apiUrl);
					URLConnection connection = url.openConnection();
					// Enabling output makes HttpURLConnection send a POST.
					connection.setDoOutput(true); // This sets request method to POST.
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	
					// Autoflush on this PrintWriter acts only on println, so the explicit flush()
					// calls push the part headers into output before raw file bytes are written
					// straight to output.
					try (OutputStream output = connection.getOutputStream();
						 PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true)) {
	
						// Send text file.
						writer.append("--" + boundary).append("\r\n");
						writer.append("Content-Disposition: form-data; name=\"textFile\"; filename=\"" + file.getName() + "\"").append("\r\n");
						writer.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
						writer.append("\r\n").flush();
						// Files.copy(Path, OutputStream) needs API 26; older devices copy through
						// a 1 KB buffer instead.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

						Files.copy(file.toPath(), output);

						}else{
							InputStream input = new FileInputStream(file);
							try {
								byte[] buffer = new byte[1024];
								for (int length = 0; (length = input.read(buffer)) > 0; ) {
									output.write(buffer, 0, length);
								}
							}finally {
								input.close();
							}
						}
						// The raw bytes must be flushed before the writer writes again, so the
						// body stays in the order headers, file content, closing boundary.
						output.flush(); // Important before continuing with writer!
						writer.append("\r\n").flush();
	
						// End of multipart/form-data.
						writer.append("--" + boundary + "--").append("\r\n").flush();
						InputStream responseStream;
						// Reading the response code sends the request. The cast assumes an http or
						// https URL; any other scheme throws, and the catch below logs it.
						if(((HttpURLConnection)connection).getResponseCode() == HttpURLConnection.HTTP_OK){
							responseStream = connection.getInputStream();
						}else{
							// For non-200 replies the body comes from the error stream, so the
							// server's JSON can still be checked for Result.
							responseStream = ((HttpURLConnection)connection).getErrorStream();
						}
						JSONObject jsonObject = responseToJSONobj(responseStream);
						// result 都正確才能remove
						if(jsonObject.has("Result")){
							String result = jsonObject.getString("Result");
							// Only "00" triggers removal, and removeFile keeps today's file, so
							// the current day's log is uploaded again on every later sendFile.
							if(result.equals("00")){
								removeFile(file.getName());
							}else{
								Log.d("Err","上傳失敗 "+API_URL_INIT + method+jsonObject.getString("Result"));
							}
						}else{
							Log.d("Err","上傳失敗"+jsonObject.toString());
						}
					} catch (Exception logEx) {
						// Any failure while sending or parsing is only logged, and the file stays
						// in place for the next sendFile.
						Log.e("sendLog Response Err",method+",error:"+logEx.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Deletes every entry in the files directory, including non-log files and today's file, and
	 * ignores each delete() result.
	 */
	public void file_force_delete(){
		String[] fileName; // 取得ALL file name
		fileName = this.getAllFile(); // array取得files name
		File file;
        for (String s : fileName) {
            try {
				file = new File(absolute_path + "/"+s);
                file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Reads every line, joins them with '\r' and parses the text. If reading or parsing fails, it
	 * returns an empty JSONObject, which has no "Result", so sendLogFile logs a failure and keeps
	 * the file.
	 */
	public JSONObject responseToJSONobj(InputStream responseStream){
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
		JSONObject jsonResponse = new JSONObject();
		String line;

		try {
			while ((line = reader.readLine()) != null)
			{
				stringBuilder.append(line).append('\r');
			}
			jsonResponse = new JSONObject(stringBuilder.toString());
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return jsonResponse;
	}
	
	
	/**
	 * 實作singleton
	 */
	public static JagLog init(Context context) {
		// Later calls ignore their context argument and return the instance made on the first
		// call.
		if (sInstance != null) {
			return sInstance;
		} else {
			sInstance = new JagLog(context);
			return sInstance;
		}
	}

	/**
	 *  log等級, default 4: ERROR 
	 *  <p>
	 *  TRACE => DEBUG => INFO => WARN => ERROR => FATAL<br>
	 *  </p>
	 */
	public int get_level(){
	     return _level;
	   }
	/**	set log等級	*/
	public void set_level(int level){
	     this._level=level;
	}
	
	/**	get jGPSJuuid	*/
	public String get_uuid(){	   
		return uuid;
	}

	/**	set jGPSJuuid	*/
	public void set_uuid(String uuid){
		this.uuid=uuid;
	}
	
	/**	get jGPSJCode	*/
	public String get_jCode(){
	     return jCode;
	   }
	/**	set jGPSJCode	*/
	public void set_jCode(String jCode){
	     this.jCode=jCode;
	}
	/**	get PID	*/
	public String get_PID(){
		return PID;
	}
	/**	set PID	*/
	public void set_PID(String pid){
		this.PID=pid;
	}
	/**	get PRODUCT_TYPE	*/
	public String get_PRODUCT_TYPE(){
		return PRODUCT_TYPE;
	}
	/**	set PRODUCT_TYPE	*/
	public void set_PRODUCT_TYPE(String productType){
		this.PRODUCT_TYPE = productType;
	}
	
    
	/**
	 * The ordinals 0–5 match the integer codes transLevel accepts, but writeFile takes a plain
	 * int, not this enum.
	 */
	public enum log_evel {TRACE,DEBUG,INFO,WARN,ERROR,FATAL};
	
	private String transLevel(int level){
		switch (level){
			case 0 : 
				return "TRACE";
			case 1 : 
				return "DEBUG";
			case 2 : 
				return "INFO";
			case 3 : 
				return "WARN";
			case 4 : 
				return "ERROR";
			case 5 : 
				return "FATAL";
			default: 
				// Codes outside 0–5 get an empty label, so level 9 is written as "[]".
				return "";
		}
	}
}
