/*
 * Holds the chat-history reply, which PrivateChatActivity parses with Gson. The activity uses
 * letter only when ErrCode is 0 and the list is non-empty.
 */
package it.cloud.dami.tools;

import java.util.List;

public class PrivateChatMsgBean {
    int ErrCode;
    /**
     * letter is public and also has accessors; the activity reads it only through getLetter.
     */
    public List<LetterItem> letter;

    public int getErrCode() {
        return ErrCode;
    }

    public void setErrCode(int errCode) {
        ErrCode = errCode;
    }

    public List<LetterItem> getLetter() {
        return letter;
    }

    public void setLetter(List<LetterItem> letter) {
        this.letter = letter;
    }
}
