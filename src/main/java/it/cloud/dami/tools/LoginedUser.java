/*
 * Holds the logged-in user's profile and account state: identity (uid, account, phone, token),
 * display data (nickname, image, location, signature, sex), user and anchor experience and levels,
 * diamond and coupon balances, fan and focus counts, and a push flag. PrivateChatActivity gets one
 * of these from LogineduserDao.find. It reads getUid for every request and getNickName for its own
 * message rows.
 */
package it.cloud.dami.tools;

public class LoginedUser {
    String Account;
    /**
     * Experience and level are kept as separate ints for both the user and the anchor role;
     * nothing in this class derives one from the other.
     */
    int AnchorExp;
    int AnchorLevel;
    int Coupons;
    int Diamond;
    int Fans;
    int Focus;
    String Image;
    String Location;
    String NickName;
    /**
     * Push is a boolean, so its getter follows the isPush form rather than getPush.
     */
    boolean Push;
    int Sex;
    String Signature;
    String Tel;
    String Token;
    /**
     * Uid is an int. Callers that send it over HTTP turn it into text, for example with "" +
     * getUid(), or pass it as an int where the call takes one.
     */
    int Uid;
    int UserExp;
    int UserLevel;

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getAccount() {
        return Account;
    }

    public void setAccount(String account) {
        Account = account;
    }

    public int getCoupons() {
        return Coupons;
    }

    public void setCoupons(int coupons) {
        Coupons = coupons;
    }

    public int getDiamond() {
        return Diamond;
    }

    public void setDiamond(int diamond) {
        Diamond = diamond;
    }

    public int getUserExp() {
        return UserExp;
    }

    public void setUserExp(int userExp) {
        UserExp = userExp;
    }

    public int getAnchorExp() {
        return AnchorExp;
    }

    public void setAnchorExp(int anchorExp) {
        AnchorExp = anchorExp;
    }

    public int getFans() {
        return Fans;
    }

    public void setFans(int fans) {
        Fans = fans;
    }

    public int getFocus() {
        return Focus;
    }

    public void setFocus(int focus) {
        Focus = focus;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }

    public int getUserLevel() {
        return UserLevel;
    }

    public void setUserLevel(int userLevel) {
        UserLevel = userLevel;
    }

    public int getAnchorLevel() {
        return AnchorLevel;
    }

    public void setAnchorLevel(int anchorLevel) {
        AnchorLevel = anchorLevel;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public boolean isPush() {
        return Push;
    }

    public void setPush(boolean push) {
        Push = push;
    }

    public int getSex() {
        return Sex;
    }

    public void setSex(int sex) {
        Sex = sex;
    }

    public String getSignature() {
        return Signature;
    }

    public void setSignature(String signature) {
        Signature = signature;
    }

    public String getTel() {
        return Tel;
    }

    public void setTel(String tel) {
        Tel = tel;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public int getUid() {
        return Uid;
    }

    public void setUid(int uid) {
        Uid = uid;
    }
}
