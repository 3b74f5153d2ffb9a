package it.cloud.dami.tools;

/**
 * The reply of /upfile/gen_7niu_token: the key and the token of one Qiniu upload.
 */
public class UploadQiNiuBean {
    int ErrCode;
    String key;
    String token;

    public String getKey() {
        return key;
    }

    public String getToken() {
        return token;
    }
}
