/*
 * This is a plain holder for an error code and a file string, with a getter and setter for each
 * field.
 */
package it.cloud.dami.tools;

public class UploadFileBean {
    int ErrCode;

    String file;

    public int getErrCode() {
        return ErrCode;
    }

    public void setErrCode(int errCode) {
        ErrCode = errCode;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

}
