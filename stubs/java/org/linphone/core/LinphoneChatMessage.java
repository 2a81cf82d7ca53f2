// Stand-in for the linphone SIP stack: one text message (SIP MESSAGE), sent or received.
package org.linphone.core;

public final class LinphoneChatMessage {

    private final LinphoneAddress from;
    private final LinphoneAddress to;
    private final String text;
    private final boolean outgoing;
    private final long time = System.currentTimeMillis();

    LinphoneChatMessage(LinphoneAddress from, LinphoneAddress to, String text, boolean outgoing) {
        this.from = from;
        this.to = to;
        this.text = text;
        this.outgoing = outgoing;
    }

    public LinphoneAddress getFrom() {
        return from;
    }

    public LinphoneAddress getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    /** Creation time, in milliseconds since the epoch. */
    public long getTime() {
        return time;
    }
}
