package it.cloud.dami.tools;

/**
 * The reply of /room/close_room: how long the live lasted (seconds), how many watched and the
 * rice it earned.
 */
public class EndSendBean {
    int ErrCode;
    int time;
    int count;
    int rice;

    public int getErrCode() {
        return ErrCode;
    }

    public int getTime() {
        return time;
    }

    public int getCount() {
        return count;
    }

    public int getRice() {
        return rice;
    }
}
