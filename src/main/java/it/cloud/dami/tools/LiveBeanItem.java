/*
 * Plain holder for one room entry: ten string fields, each read through a getter. There are no
 * setters, so only code in this package or reflection can fill the fields.
 */
package it.cloud.dami.tools;

/**
 * A room of the room lists (LiveBean.RoomList). statue: "1" live, "0" resting, "2" replay.
 */
public class LiveBeanItem {
    String live_url;
    String cover;
    String room_name;
    String nick_name;
    String location;
    /**
     * The viewer count is a string, so it must be parsed before any arithmetic.
     */
    String viewer;
    String statue;
    String sex;
    String owner_id;
    String room_id;

    public String getLive_url() {
        return live_url;
    }

    public String getCover() {
        return cover;
    }

    public String getRoom_name() {
        return room_name;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getLocation() {
        return location;
    }

    public String getViewer() {
        return viewer;
    }

    public String getStatue() {
        return statue;
    }

    public String getSex() {
        return sex;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public String getRoom_id() {
        return room_id;
    }
}
