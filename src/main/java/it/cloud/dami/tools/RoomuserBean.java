package it.cloud.dami.tools;

import java.util.List;

/**
 * The reply of chat_info: how many are in the room, the anchor's rice and the audience.
 */
public class RoomuserBean {
    int ErrCode;
    int count;
    int rice;
    List<AudiencesBean> info;

    public int getErrCode() {
        return ErrCode;
    }

    public int getCount() {
        return count;
    }

    public int getRice() {
        return rice;
    }

    public List<AudiencesBean> getInfo() {
        return info;
    }
}
