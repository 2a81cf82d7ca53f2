package tw.gov.prisalin.callservice.activities;

/**
 * One chat line in CallActivity: the time it was shown ("HH:mm"), its text, and whether it came
 * from the other side. ChatMsgViewAdapter draws received lines (isComMsg true) with the left row
 * layout and the user's own lines with the right one.
 */
public class ChatMsgEntity {
    private String date;
    private String message;
    private boolean isComMsg;

    public ChatMsgEntity(String date, String message, boolean isComMsg) {
        this.date = date;
        this.message = message;
        this.isComMsg = isComMsg;
    }

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True for a received message, false for one the user sent.
     */
    public boolean getMsgType() {
        return isComMsg;
    }
}
