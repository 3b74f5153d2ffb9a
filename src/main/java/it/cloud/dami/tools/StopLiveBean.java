/*
 * This is a plain holder for an error code and an integer time, with a getter and setter for each
 * field.
 */
package it.cloud.dami.tools;

public class StopLiveBean {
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
