// Stand-in for the linphone SIP stack: one call. Its state moves as the stand-in core delivers the
// call's events (LinphoneCore.iterate); there is no media, so the camera flag is only remembered.
// INFO messages and DTMF digits sent in the call reach nobody and are kept for reading.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public final class LinphoneCall {

    /** Call states; toString() gives the bare names, such as "OutgoingInit" or "CallEnd". */
    public enum State {
        Idle,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        OutgoingEarlyMedia,
        Connected,
        StreamsRunning,
        Pausing,
        Paused,
        Resuming,
        Error,
        CallEnd,
        Released
    }

    private final LinphoneCore core;
    private final LinphoneAddress remote;
    private volatile LinphoneCallParams params;
    private volatile State state = State.Idle;
    private volatile boolean cameraEnabled = true;
    private final List<LinphoneInfoMessage> sentInfos = new ArrayList<>();
    private final StringBuilder sentDtmfs = new StringBuilder();

    LinphoneCall(LinphoneCore core, LinphoneAddress remote, LinphoneCallParams params) {
        this.core = core;
        this.remote = remote;
        this.params = params;
    }

    /** The state last delivered to the listeners. */
    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remote;
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return params.copy();
    }

    public boolean cameraEnabled() {
        return cameraEnabled;
    }

    public void enableCamera(boolean enabled) {
        cameraEnabled = enabled;
    }

    /** Sends a SIP INFO in this call; ignored once the call has been terminated. */
    public void sendInfoMessage(LinphoneInfoMessage info) {
        if (info == null || !core.hasCall(this)) {
            return;
        }
        synchronized (sentInfos) {
            sentInfos.add(info);
        }
    }

    /** INFO messages sent in this call, oldest first. */
    public List<LinphoneInfoMessage> getSentInfoMessages() {
        synchronized (sentInfos) {
            return new ArrayList<>(sentInfos);
        }
    }

    /** Sends one DTMF digit (0-9, *, #, A-D); ignored once the call has been terminated. */
    public void sendDtmf(char digit) {
        if (!core.hasCall(this)) {
            return;
        }
        synchronized (sentDtmfs) {
            sentDtmfs.append(digit);
        }
    }

    /** The DTMF digits sent in this call, in order. */
    public String getSentDtmfs() {
        synchronized (sentDtmfs) {
            return sentDtmfs.toString();
        }
    }

    void setState(State state) {
        this.state = state;
    }

    void setParams(LinphoneCallParams params) {
        this.params = params;
    }
}
