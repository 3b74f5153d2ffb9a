/*
 * Carries the reply to creating a live session: an error code, the live id as a string, and a URL,
 * each behind a plain accessor.
 */
package it.cloud.dami.tools;

public class CreateLiveBean {
    int ErrCode;
    String liveid;
    String url;

    public int getErrCode() {
        return ErrCode;
    }

    public void setErrCode(int errCode) {
        ErrCode = errCode;
    }

    public String getLiveid() {
        return liveid;
    }

    public void setLiveid(String liveid) {
        this.liveid = liveid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
