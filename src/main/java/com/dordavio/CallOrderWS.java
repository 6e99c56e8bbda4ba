/*
 * Talks to a remote order service over HTTP form posts, sending nurse-to-patient and
 * patient-to-nurse commands and turning replies into messages for the background service's
 * handler. GetOrder polls on the caller's own thread. SendOrder, ClearOrder and
 * ZOOM_UPDATEMEETINGSTATUS each start a new thread and return at once. Order calls build their URL
 * from ORDER_URL_INIT and the meeting-status call from API_URL_INIT, so these static fields must
 * be set before any call. Replies pass through resposeData to drop their XML wrapper, and GetOrder
 * and SendOrder pass matching results to sendMessage, which packs them into Message objects keyed
 * by a numeric code.
 */
package com.dordavio;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.gov.ntpc.imc.icare.Constants;

public class CallOrderWS implements Constants {

    /**
     * Base address for the order endpoints. The endpoint name is appended with no separator, so
     * any needed separator must already end this string; a base ending in a slash gives
     * .../GetOrder.
     */
    public static String ORDER_URL_INIT = "";
    /**
     * Base address for the meeting-status call, joined to its endpoint name in the same way.
     */
    public static String API_URL_INIT = "";
    public static String API_TOKEN = "";

    /**
     * All members are static, so the class is never instantiated.
     */
    private CallOrderWS(){

    }

    /**
     * 向醫囑POST
     *
     * @return 一律回傳 true
     * syst=AG&clubNo=AG&type=NurseToPatient&no=8201
     */
    public static boolean GetOrder(String pid) {

        // Gathers the reply body into one string with its line breaks dropped, whether it came
        // from the normal or the error stream.
        StringBuilder sb = new StringBuilder();

        HttpURLConnection conn = null;
        URL endpoint = null;
        OutputStream outputStream = null;
        String postData = "";

        try {

            // With pid 8201 this gives the body shown in the comment above. pid is appended
            // without URL encoding, so it is sent exactly as given.
            postData = "syst=AG&clubNo=AG&type=NurseToPatient&no=" + pid;

            // Content-Length is taken from the UTF-8 byte count rather than the character count,
            // since the two differ once pid holds any non-ASCII character.
            byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
            int postDataLength = postDataBytes.length;
            endpoint = new URL(ORDER_URL_INIT + "GetOrder");

            conn = (HttpURLConnection) endpoint.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Two-second limits on connecting and on each read. Because this method runs on the
            // caller's thread, an unreachable server blocks that thread for up to these limits
            // before the exception is logged.
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);

            conn.connect();

            outputStream = conn.getOutputStream();

            //以DataOutputStream寫入Post參數
            DataOutputStream wr = new DataOutputStream(outputStream);
            // The body must be fully written and the stream closed before getResponseCode, which
            // completes the request and waits for the reply.
            wr.write(postDataBytes);
            wr.flush();
            wr.close();
            outputStream.close();

            // Any status other than 200 reads the error stream instead, and that text goes through
            // the same parsing below.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //得到連線的結果
                InputStream is = conn.getInputStream();

                //將結果轉換為字串
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
            } else {
                //顯示錯誤
                InputStream error = conn.getErrorStream();
                //將結果轉換為字串
                BufferedReader err = new BufferedReader(new InputStreamReader(error));
                String errLine;
                while ((errLine = err.readLine()) != null) {
                    sb.append(errLine);
                }
                err.close();
            }

            // A reply of exactly 00 means there is nothing to do. Any other reply is read as a
            // command.
            String result = resposeData(sb.toString());
            if (!result.equals("00")) {
                Log.d("DEBUG", "result:" + result);

                // 格式: 指令+參數1+參數2
                String[] arr = result.split("\\" + "+");
                // indexOf means the command name only has to appear somewhere in the first part.
                // The first two commands need three parts and the third needs two. A shorter reply
                // throws an index exception, which the catch below logs. Unrecognised names are
                // ignored.
                if (arr[0].indexOf("OpenJoinZoomDialog") != -1) {
                    sendMessage(0, arr[1], arr[2]);
                } else if (arr[0].indexOf("CancelJoinZoomDialog") != -1) {
                    sendMessage(1, arr[1], arr[2]);
                } else if (arr[0].indexOf("OpenZoomApp") != -1) {
                    sendMessage(2, arr[1], "");
                }
            }

        } catch (Exception e) {
            // Every failure ends here, including timeouts and malformed replies, so the method
            // still reaches the return below.
            Log.e("DEBUG", postData + ",error:" + e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The return value carries no outcome, so a failed poll cannot be told apart from a good
        // one.
        return true;
    }

    public static void SendOrder(String nid, String order) {

        // The request runs on a new thread so the caller is not blocked. The method returns before
        // the post completes and reports nothing back.
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                URL endpoint = null;
                OutputStream outputStream = null;
                String postData = "";

                try {
                    StringBuilder sb = new StringBuilder();

                    // With order X and nid N01 the body ends
                    // &type=PatientToNurse&order=X&request=APP&no=N01. Neither value is encoded.
                    postData = "syst=AG&clubNo=AG&type=PatientToNurse&order=" + order + "&request=APP&no=" + nid;

                    byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
                    int postDataLength = postDataBytes.length;
                    endpoint = new URL(ORDER_URL_INIT + "SendOrder");

                    conn = (HttpURLConnection) endpoint.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // One-second limits, half of those in GetOrder.
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(1000);

                    conn.connect();

                    outputStream = conn.getOutputStream();

                    //以DataOutputStream寫入Post參數
                    DataOutputStream wr = new DataOutputStream(outputStream);
                    wr.write(postDataBytes);
                    wr.flush();
                    wr.close();
                    outputStream.close();

                    InputStream is = null;
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //得到連線的結果
                        is = conn.getInputStream();

                        //將結果轉換為字串
                        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                        String line;
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                        rd.close();
                    } else {
                        //顯示錯誤
                        InputStream error = conn.getErrorStream();
                        //將結果轉換為字串
                        BufferedReader err = new BufferedReader(new InputStreamReader(error));
                        String errLine;
                        while ((errLine = err.readLine()) != null) {
                            sb.append(errLine);
                        }
                        err.close();
                    }

                    String result = resposeData(sb.toString());
                    // Message 4 is raised only when the reply is not 00 and the order is the
                    // join-confirmation string checked below. Other orders only log.
                    if (!result.equals("00")) {

                        Log.d("DEBUG", "SendOrder order:" + order + " result:" + result);

                        if (order.equals("yesJoinZoom")) {
                            Log.d("DEBUG", "yesJoinZoom");
                            sendMessage(4, "", "");
                        }
                    }

                } catch (Exception e) {
                    Log.e("DEBUG", "SendOrder:" + postData + ",error:" + e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * 清除醫囑紀錄
     * Data=[{"syst":"AG","clubNo":"AG","type":"NurseToPatient","no":...}]
     */
    public static void ClearOrder(final String pid ) {

        Thread thread = new Thread() {
            @Override
            public void run() {

                HttpURLConnection conn = null;
                URL endpoint = null;
                OutputStream outputStream = null;
                String postData = "";

                try {

                    StringBuilder sb = new StringBuilder();
                    // The body is a single form field, Data, holding a one-element JSON array of
                    // these four keys, with pid as a quoted string, as in the comment above.
                    JSONObject json = new JSONObject();
                    json.put("syst", "AG");
                    json.put("clubNo", "AG");
                    json.put("type", "NurseToPatient");
                    json.put("no", pid);

                    JSONArray array = new JSONArray();
                    array.put(json);

                    postData = "Data=" + array.toString();

                    byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
                    int postDataLength = postDataBytes.length;
                    endpoint = new URL(ORDER_URL_INIT + "CleanOrder");

                    conn = (HttpURLConnection) endpoint.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(1000);

                    conn.connect();

                    outputStream = conn.getOutputStream();

                    //以DataOutputStream寫入Post參數
                    DataOutputStream wr = new DataOutputStream(outputStream);
                    wr.write(postDataBytes);
                    wr.flush();
                    wr.close();
                    outputStream.close();

                    InputStream is = null;
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //得到連線的結果
                        is = conn.getInputStream();

                        //將結果轉換為字串
                        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                        String line;
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                        rd.close();
                    } else {
                        //顯示錯誤
                        InputStream error = conn.getErrorStream();
                        //將結果轉換為字串
                        BufferedReader err = new BufferedReader(new InputStreamReader(error));
                        String errLine;
                        while ((errLine = err.readLine()) != null) {
                            sb.append(errLine);
                        }
                        err.close();
                    }


                    String resp = resposeData(sb.toString());

                    // The reply must be a JSON array whose first object has a result field. A
                    // value of 1 logs success and any other value is silent. A non-array, an empty
                    // array or a missing key raises JSONException, which is caught here so it is
                    // logged apart from network errors.
                    try {
                        JSONArray data = new JSONArray(resp);
                        String result = data.getJSONObject(0).getString("result");
                        if (result.equals("1")) {
                            Log.d("DEBUG", "clear success");
                        }
                    } catch (JSONException e) {
                        Log.e("DEBUG", e.toString());
                    }

                } catch (Exception e) {
                    Log.e("DEBUG", postData + ",error:" + e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };
        thread.start();
    }


    // 去除 SOAP/XML 字串外框
    private static String resposeData(String data) {

        // Each replace removes every occurrence of its tag, leaving only the wrapped text. A body
        // without these tags comes back unchanged, and an empty body stays empty and then matches
        // no command in GetOrder.
        data = data.replace("<string xmlns=\"http://tempuri.org/\">", "");
        data = data.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
        data = data.replace("</string>", "");
        return data;
    }

    /**
     * Reports a meeting id to the API host on a new thread. The token is sent unchanged as the
     * Authorization header, so any scheme prefix must already be part of it.
     */
    public static void ZOOM_UPDATEMEETINGSTATUS(final String meetingid, final String token) {

        Thread thread = new Thread() {
            @Override
            public void run() {

                HttpURLConnection conn=null;
                String getData="";
                OutputStream outputStream = null;

                try {
                    StringBuilder result = new StringBuilder();

                    String postData = "ZOOMID=" + meetingid ;

                    byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
                    int postDataLength = postDataBytes.length;
                    URL endpoint = new URL(API_URL_INIT + "ZOOM_UPDATEMEETINGSTATUS");

                    //create connection
                    conn = (HttpURLConnection) endpoint.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Thirty-second limits apply here. Since the work runs on its own thread, only
                    // that thread waits.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Authorization",token);

                    conn.connect();

                    //send post data
                    outputStream = conn.getOutputStream();
                    DataOutputStream wr = new DataOutputStream(outputStream);
                    wr.write(postDataBytes);
                    wr.flush();
                    wr.close();
                    outputStream.close();

                    // Only 200 is parsed. 504, 500, 403 and 404 are each logged with their own
                    // message, and any other status is dropped without a log.
                    int HttpResult = conn.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        Log.i("DEBUG", "ALLSYS_GETAPPVER:OK");

                        //讀取伺服器回應資料
                        InputStream is = new BufferedInputStream(conn.getInputStream());

                        StringBuilder sb = new StringBuilder();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

                        String line;
                        while ((line = rd.readLine()) != null) {
                            // Lines are rejoined with a carriage return, which JSON parsing treats
                            // as whitespace, so a body split over several lines still parses.
                            sb.append(line).append('\r');
                        }
                        rd.close();
                        getData = sb.toString();

                        //會議狀態更新結果
                        JSONObject ck = new JSONObject(getData);
                        Log.d("DEBUG","ZOOM_UPDATEMEETINGSTATUS:"+ck.toString());

                        // Success requires the Result value to read true. A missing Result key, or
                        // a body that is not a JSON object, throws JSONException, which the outer
                        // catch logs.
                        if(ck.getString("Result").equals("true")){
                            Log.d("DEBUG","release success:"+meetingid);
                        }
                        else{
                            Log.d("DEBUG","release fail");
                        }

                    } else if (HttpResult == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                        Log.e("DEBUG", "ALLSYS_GETAPPVER:連線網址逾時!");
                    } else if (HttpResult == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        Log.e("DEBUG", "ALLSYS_GETAPPVER:連線網址錯誤或不存在!");
                    } else if (HttpResult == HttpURLConnection.HTTP_FORBIDDEN) {
                        Log.e("DEBUG", "ALLSYS_GETAPPVER:連線網址禁止!");
                    } else if (HttpResult == HttpURLConnection.HTTP_NOT_FOUND) {
                        Log.e("DEBUG", "ALLSYS_GETAPPVER:連線網址不存在!");
                    }

                } catch (Exception e) {
                    Log.e("DEBUG", "ZOOM_UPDATEMEETINGSTATUS meetingid:" + meetingid + ",error:" + e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * The what code tells the handler which command arrived. Codes 0 and 1 carry nName and nid, 2
     * carries the value under PMI, and 4 carries no data. Any other code, including 3, builds a
     * message that is never sent.
     */
    private static void sendMessage(int what, String name, String nid) {

        // A fresh Message is built on each call because a Message must not be reused once it has
        // been handed to a handler.
        Message msg = new Message();
        Bundle data = new Bundle();
        msg.what = what;//回傳判斷旗標
        switch (msg.what) {
            case 0:
                data.putString("nName", name);
                data.putString("nid", nid);
                msg.setData(data);
                // Goes to the static handler on BgService, which must be assigned before any
                // command arrives. A null handler throws here, and the caller's catch only logs
                // it.
                BgService.APIHandler.sendMessage(msg);
                break;
            case 1:
                data.putString("nName", name);
                data.putString("nid", nid);
                msg.setData(data);
                BgService.APIHandler.sendMessage(msg);
                break;
            case 2:
                data.putString("PMI", name);
                msg.setData(data);
                BgService.APIHandler.sendMessage(msg);
                break;
            case 4:
                BgService.APIHandler.sendMessage(msg);
                break;
        }
    }
}
