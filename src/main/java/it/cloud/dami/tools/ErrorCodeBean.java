/*
 * Holds only an error code; PrivateChatActivity parses every action reply into it with Gson and
 * treats 0 as success.
 */
package it.cloud.dami.tools;

public class ErrorCodeBean {
    int ErrCode;

    public int getErrCode() {
        return ErrCode;
    }

    public void setErrCode(int errCode) {
        ErrCode = errCode;
    }
}
