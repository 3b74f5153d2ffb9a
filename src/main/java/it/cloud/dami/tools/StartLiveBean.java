/*
 * This is a plain holder for an error code and a room id, with a getter and setter for each field.
 */
package it.cloud.dami.tools;

public class StartLiveBean {
	int ErrCode;
	
	
	String roomid;


	public int getErrCode() {
		return ErrCode;
	}


	public void setErrCode(int errCode) {
		ErrCode = errCode;
	}


	public String getRoomid() {
		return roomid;
	}


	public void setRoomid(String roomid) {
		this.roomid = roomid;
	}
	
	
	
}
