/*
 * Carries a reply made of an error code and a diamond count, each read and written through a
 * getter and setter.
 */
package it.cloud.dami.tools;

public class GiftAfterBean {
    int ErrCode;
    int diamond;

    public int getErrCode() {
        return ErrCode;
    }

    public void setErrCode(int errCode) {
        ErrCode = errCode;
    }

    public int getDiamond() {
        return diamond;
    }

    public void setDiamond(int diamond) {
        this.diamond = diamond;
    }
}
