package it.cloud.dami.tools;

/**
 * The reply of /action/register: the new account's session and nickname, and its record as the
 * login reply gives it.
 */
public class UserRegistBean {
    int ErrCode;
    String nickname;
    String token;
    LoginedUser user;

    public int getErrCode() {
        return ErrCode;
    }

    public String getNickname() {
        return nickname;
    }

    public String getToken() {
        return token;
    }

    public LoginedUser getUser() {
        return user;
    }
}
