// Stand-in for the linphone SIP stack: the conversation with one peer. Sent messages go to the
// stand-in core, whose server answers only its own service users; every message sent or received
// stays in the history.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public final class LinphoneChatRoom {

    private final LinphoneCore core;
    private final LinphoneAddress peer;
    private final List<LinphoneChatMessage> history = new ArrayList<>();

    LinphoneChatRoom(LinphoneCore core, LinphoneAddress peer) {
        this.core = core;
        this.peer = peer;
    }

    public LinphoneAddress getPeerAddress() {
        return peer;
    }

    /** Sends a text to the peer and returns the message as kept in the history. */
    public LinphoneChatMessage sendMessage(String text) {
        LinphoneChatMessage msg = new LinphoneChatMessage(core.getLocalAddress(), peer, text, true);
        synchronized (history) {
            history.add(msg);
        }
        core.onMessageSent(this, msg);
        return msg;
    }

    /** Sent and received messages, oldest first. */
    public List<LinphoneChatMessage> getHistory() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    void addReceived(LinphoneChatMessage msg) {
        synchronized (history) {
            history.add(msg);
        }
    }
}
