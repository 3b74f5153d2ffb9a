/*
 * Wraps an error code and a RoomList of LiveBeanItem entries. getRoomList returns the same list
 * object that setRoomList stored, so a change made through one reference is seen through the
 * other.
 */
package it.cloud.dami.tools;

import java.util.List;

public class LiveBean {
    int ErrCode;
    List<LiveBeanItem>RoomList;

    public int getErrCode() {
        return ErrCode;
    }

    public void setErrCode(int errCode) {
        ErrCode = errCode;
    }

    public List<LiveBeanItem> getRoomList() {
        return RoomList;
    }

    public void setRoomList(List<LiveBeanItem> roomList) {
        RoomList = roomList;
    }
}
