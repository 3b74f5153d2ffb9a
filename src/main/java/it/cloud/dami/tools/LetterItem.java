package it.cloud.dami.tools;

/**
 * One letter of a private chat; isSend is true for the letters the user wrote.
 */
public class LetterItem {
    boolean isSend;
    String messageBody;

    public boolean isSend() {
        return isSend;
    }

    public void setIsSend(boolean isSend) {
        this.isSend = isSend;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }
}
