// Stand-in for the linphone SIP stack: a SIP INFO sent inside a call (LinphoneCall.sendInfoMessage).
package org.linphone.core;

public final class LinphoneInfoMessage {

    private LinphoneContent content;

    public void setContent(LinphoneContent content) {
        this.content = content;
    }

    public LinphoneContent getContent() {
        return content;
    }
}
