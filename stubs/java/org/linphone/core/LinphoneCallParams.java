// Stand-in for the linphone SIP stack: the parameters of a call (video on or off, and the text
// body sent with the INVITE).
package org.linphone.core;

public final class LinphoneCallParams {

    private boolean videoEnabled = true;
    private String customBody;

    public void enableVideo(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    /** Text carried as the body of the INVITE. */
    public void setCustomBody(String body) {
        customBody = body;
    }

    public String getCustomBody() {
        return customBody;
    }

    public LinphoneCallParams copy() {
        LinphoneCallParams c = new LinphoneCallParams();
        c.videoEnabled = videoEnabled;
        c.customBody = customBody;
        return c;
    }
}
