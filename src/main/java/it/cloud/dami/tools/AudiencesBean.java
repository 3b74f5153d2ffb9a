/*
 * Holds one audience member's profile: a user id, nickname, image, location, signature, a sex
 * code, and separate user and anchor levels. Each field is read and written through its own getter
 * and setter pair.
 */
package it.cloud.dami.tools;

public class AudiencesBean {
    /**
     * AnchorLevel and UserLevel are independent ints, and each stays 0 until its setter is called.
     */
    int AnchorLevel;
    String Image;
    String Location;
    String NickName;
    /**
     * Sex is stored as an int code, and nothing in this class checks or interprets its value.
     */
    int Sex;
    String Signature;
    int Uid;
    int UserLevel;

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }

    public int getAnchorLevel() {
        return AnchorLevel;
    }

    public void setAnchorLevel(int anchorLevel) {
        AnchorLevel = anchorLevel;
    }

    public int getUserLevel() {
        return UserLevel;
    }

    public void setUserLevel(int userLevel) {
        UserLevel = userLevel;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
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

    public int getUid() {
        return Uid;
    }

    public void setUid(int uid) {
        Uid = uid;
    }
}
