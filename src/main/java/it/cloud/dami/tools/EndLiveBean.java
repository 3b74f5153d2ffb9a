/*
 * Carries the reply to ending a live session: an error code and an int time value.
 */
package it.cloud.dami.tools;

public class EndLiveBean {
    int ErrCode;
    int time;

    public int getErrCode() {
        return ErrCode;
    }

    public void setErrCode(int errCode) {
        ErrCode = errCode;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
