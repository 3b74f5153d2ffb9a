/*
 * This sends one file to an HTTP endpoint as a multipart/form-data POST on a new background
 * thread: first a "token" text field, then a "file" field holding the file bytes. uploadFile
 * returns at once, and the outcome is only logged. The log records the response status, whether
 * the file existed when the call was made, and the ErrCode read from the first line of the JSON
 * reply. Any exception on the thread is caught and printed.
 */
package it.cloud.dami.tools;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class UploadFile {
    Handler mHandler;

    public UploadFile(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * 上传文件
     *
     * @param filePath 上传文件路径
     * @param url      上传地址
     * @param token    上传凭证
     */
    public static void uploadFile(String filePath, final String url, final String token) {

        // The existence check only sets the "0"/"1" flag for the log. A missing file still opens
        // the connection, and the FileInputStream then throws into the catch below.
        final File img = new File(filePath);

        final String fileState;
        if (img.exists()) {
            fileState = "0";
        } else {

            fileState = "1";
        }

        new Thread() {
            @Override
            public void run() {

                String LINE_END = "\r\n";
                String PREFIX = "--";
                String BOUNDARY = "5638dbf04e199525755dba9225081be01ac2b4103e0fbf2b1f7bf55d7e36";
                // 上传文件路径
                String file = img.getPath();
                try {
                    URL uploadUrl = new URL(url);

                    HttpURLConnection mConnection = (HttpURLConnection) uploadUrl
                            .openConnection();
                    // Chunked streaming sends the body in 256 KiB chunks without first buffering
                    // it to compute a Content-Length, so large files need not fit in memory.
                    mConnection.setChunkedStreamingMode(1024 * 256);
                    mConnection.setDoInput(true);// 允许输入
                    mConnection.setDoOutput(true);// 允许输出
                    mConnection.setUseCaches(false);// 不允许使用缓存
                    mConnection.setRequestMethod("POST");
                    mConnection.setRequestProperty("Connection", "Keep-Alive");
                    mConnection.setRequestProperty("Charset", "UTF-8");
                    mConnection.setRequestProperty("Content-Type",
                            "multipart/form-data;boundary=" + BOUNDARY);

                    // 首先组拼文本类型的参数
                    StringBuffer sb = new StringBuffer();

                    // Together with the prefix written below, the body starts
                    // "--BOUNDARY\r\nContent-Disposition: form-data;
                    // name="token"\r\n\r\n<token>\r\n--BOUNDARY\r\n", and the file part follows
                    // directly.
                    sb.append(LINE_END);

                    sb.append("Content-Disposition: form-data; name=\"").append(
                            "token" + "\"").append(LINE_END).append(LINE_END);
                    sb.append(token).append(LINE_END);
                    sb.append(PREFIX).append(BOUNDARY).append(LINE_END);

                    String params = sb.toString();

                    DataOutputStream outStream = new DataOutputStream(
                            mConnection.getOutputStream());
                    // 发送文本参数
                    outStream.write((PREFIX + BOUNDARY + params).getBytes("utf-8"));
                    // The filename is the text after the last '/', so "/sdcard/a/123.png" is sent
                    // as "123.png".
                    outStream
                            .writeBytes("Content-Disposition: form-data; "
                                    + "name=\"file\"; filename=\""
                                    + file.substring(file.lastIndexOf("/") + 1)
                                    + "\"" + LINE_END);
                    outStream.writeBytes(LINE_END);

                    // 发送文件参数
                    FileInputStream fis = new FileInputStream(file);
                    // The file is copied in 32 KiB pieces until read returns -1 at its end.
                    byte[] buffer = new byte[1024 * 32];
                    int len;

                    while ((len = fis.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len);
                    }
                    fis.close();

                    outStream.writeBytes(LINE_END);
                    // The closing delimiter "--BOUNDARY--" marks the end of the multipart body.
                    outStream.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END + LINE_END);
                    outStream.flush();
                    // 请求返回状态码
                    int status = mConnection.getResponseCode();

                    Log.e("upLoad", status + "-----" + fileState);

                    // For an error status, getInputStream throws an IOException, which ends in the
                    // catch without parsing a reply.
                    InputStream is = mConnection.getInputStream();
                    // Only the first line is read, so the reply is expected to be single-line
                    // JSON.
                    String s = new BufferedReader(new InputStreamReader(is,
                            "UTF-8")).readLine();

                    Gson gson = new Gson();

                    Map<String, Object> map = gson.fromJson(s, new TypeToken<Map<String, Object>>() {
                    }.getType());

                    // When Gson parses into Object values, JSON numbers become Double, so
                    // {"ErrCode":0} yields 0.0. If ErrCode is absent, temp is null and the
                    // comparison below throws into the catch.
                    Double temp = (Double) map.get("ErrCode");

                    Log.e("upLoad", temp + "");

                    if (temp == 0) {

                        Log.e("upLoad", "上传文件成功");

                    }

                    outStream.close();
                    is.close();
                    mConnection.disconnect();

                    Log.e("upLoad", s);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The thread was built without a Runnable, so this call does nothing further.
                super.run();
            }
        }.start();

    }
}
