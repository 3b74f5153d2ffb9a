/*
 * This queues an asynchronous upload of a local file through the Qiniu Android SDK, using the key
 * and upload token carried in an UploadQiNiuBean. The caller's uid and user token go along as
 * extra parameters in UploadOptions. Progress and completion are only logged. The method returns
 * right after queuing, so its two log lines bracket the call, not the upload.
 */
package it.cloud.dami.tools;

import android.util.Log;

import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UploadQiNiuFile {
    /**
     * 上传文件
     *
     * @param info 包含上传key和token
     */
    public static void uploadFile(String uid, String tok, String path, UploadQiNiuBean info) {


        // A new UploadManager is built with this configuration on every call; nothing is shared
        // between uploads.
        Configuration config = new Configuration.Builder()
                .chunkSize(1024 * 1024)        // 分片上传时，每片的大小
                .connectTimeout(10)            // 链接超时，单位秒
                .responseTimeout(60)           // 服务器响应超时，单位秒
                .zone(Zone.zone0) // 设置区域，指定不同区域的上传域名、备用域名、备用IP。
                .build();

        Log.e("upLoad", "调用uploadFile");
        Map<String, String> map = new HashMap<>();
        map.put("x:uid", uid);
        map.put("x:utoken", tok);
        UploadManager uploadManager = new UploadManager(config);
        String key = info.getKey();
        String token = info.getToken();

        File temp = new File(path);
        // This check only logs the size; it does not prevent the put call below.
        if (temp.exists()) {

            Log.e("upLoad", "文件存在:" + temp.length());

        }


        // complete runs when the upload finishes, whether or not it succeeded. The logged
        // ResponseInfo shows which, even though the message always says success. The options send
        // "jpeg" as the MIME type, turn on the CRC check and pass no cancellation signal.
        uploadManager.put(path, key, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        //res包含hash、key等信息，具体字段取决于上传策略的设置
                        Log.e("upLoad", "成功" + key + ",\r\n " + info + ",\r\n " + res);
                    }
                }, new UploadOptions(map, "jpeg", true,
                        new UpProgressHandler() {
                            // percent is the uploaded fraction, from 0 to 1.
                            public void progress(String key, double percent) {
                                Log.e("upLoad", percent + "");
                            }
                        }, null));

        Log.e("upLoad", "调用uploadFile2");

    }
}
