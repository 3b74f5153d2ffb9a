/*
 * Pairs an error code with a LoginedUser. The user reference stays null until setUser is called.
 */
package it.cloud.dami.tools;

public class LoginedUserBean {
    int ErrCode;
    LoginedUser user;

    public int getErrCode() {
        return ErrCode;
    }

    public void setErrCode(int errCode) {
        ErrCode = errCode;
    }

    public LoginedUser getUser() {
        return user;
    }

    public void setUser(LoginedUser user) {
        this.user = user;
    }
}
