/*
 * Describes one gift passing between two users: the gift id and count, the sender's id, name and
 * image, the receiver's id and name, and an mtype int. The accessor names keep the underscores of
 * their fields, so gift_id is read through getGift_id.
 */
package it.cloud.dami.tools;

public class GiftSendBean {
    int gift_id;
    int gift_num;
    /**
     * mtype is a plain int, and this class does not check or interpret its values.
     */
    int mtype;
    int rev_id;
    String rev_name;
    /**
     * send_Image keeps its capital I, so its accessors are getSend_Image and setSend_Image.
     */
    String send_Image;
    int send_id;
    String send_name;

    public int getGift_id() {
        return gift_id;
    }

    public void setGift_id(int gift_id) {
        this.gift_id = gift_id;
    }

    public int getGift_num() {
        return gift_num;
    }

    public void setGift_num(int gift_num) {
        this.gift_num = gift_num;
    }

    public int getMtype() {
        return mtype;
    }

    public void setMtype(int mtype) {
        this.mtype = mtype;
    }

    public int getRev_id() {
        return rev_id;
    }

    public void setRev_id(int rev_id) {
        this.rev_id = rev_id;
    }

    public int getSend_id() {
        return send_id;
    }

    public void setSend_id(int send_id) {
        this.send_id = send_id;
    }

    public String getRev_name() {
        return rev_name;
    }

    public void setRev_name(String rev_name) {
        this.rev_name = rev_name;
    }

    public String getSend_Image() {
        return send_Image;
    }

    public void setSend_Image(String send_Image) {
        this.send_Image = send_Image;
    }

    public String getSend_name() {
        return send_name;
    }

    public void setSend_name(String send_name) {
        this.send_name = send_name;
    }
}
