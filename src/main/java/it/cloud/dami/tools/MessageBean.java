/*
 * Holds one chat line for a room's list. uid, name and msg have setters so lines can be built
 * locally, while face, level and location are only read.
 */
package it.cloud.dami.tools;

/**
 * A chat line of a room (mtype 1). uid 0 is a system line.
 */
public class MessageBean {
    int uid;
    String name;
    String msg;
    String face;
    int user_level;
    String location;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFace() {
        return face;
    }

    public int getUser_level() {
        return user_level;
    }

    public String getLocation() {
        return location;
    }
}
