// Stand-in for the linphone SIP stack: the core that holds the account, the calls and the chat
// rooms. Nothing goes on the network and no camera or microphone is opened. Events are queued and
// handed to the listeners by iterate(), one event per iterate() call, on the caller's thread; the
// owner must call iterate() regularly (every 20 ms or so), as with the real stack.
// An outgoing call plays OutgoingInit, OutgoingProgress, Connected and StreamsRunning, after which
// the server's command channel (system_channel) sends ">>sip_talk<<". terminateCall plays CallEnd
// and Released. Text messages go to StandInServer, which answers its own service users and the
// desks; the rest, like INFO and DTMF sent within a call, reach nobody and are kept (chat-room
// history, LinphoneCall.getSentInfoMessages / getSentDtmfs).
package org.linphone.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {

    public enum GlobalState {
        GlobalOff, GlobalStartup, GlobalOn, GlobalShutdown
    }

    public enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    public enum RemoteProvisioningState {
        ConfiguringSuccessful, ConfiguringFailed, ConfiguringSkipped
    }

    public enum EcCalibratorStatus {
        InProgress, Done, Failed, DoneNoEcho
    }

    public enum LogCollectionUploadState {
        LogCollectionUploadStateInProgress, LogCollectionUploadStateDelivered, LogCollectionUploadStateNotDelivered
    }

    /** A queued callback; call is the call it belongs to, so terminating the call drops it. */
    private static final class Event {
        final LinphoneCall call;
        final Runnable action;

        Event(LinphoneCall call, Runnable action) {
            this.call = call;
            this.action = action;
        }
    }

    private final CopyOnWriteArrayList<LinphoneCoreListener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Event> pending = new ArrayDeque<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    private final Map<String, LinphoneChatRoom> chatRooms = new LinkedHashMap<>();
    private LinphoneProxyConfig defaultProxyConfig;
    private String userAgent = "";
    private String stunServer;
    private Object videoWindow;
    private Object previewWindow;
    private int deviceRotation;
    private int videoDevice;

    public LinphoneCore() {
        post(null, () -> {
            for (LinphoneCoreListener l : listeners) {
                l.globalState(this, GlobalState.GlobalOn, "Ready");
            }
        });
    }

    // ---- listeners and the event loop ----

    public void addListener(LinphoneCoreListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(LinphoneCoreListener listener) {
        listeners.remove(listener);
    }

    /** Delivers the next queued event, if any, to the listeners registered at that moment. */
    public void iterate() {
        Event e;
        synchronized (this) {
            e = pending.poll();
        }
        if (e != null) {
            e.action.run();
        }
    }

    private synchronized void post(LinphoneCall call, Runnable action) {
        pending.add(new Event(call, action));
    }

    private void postState(LinphoneCall call, LinphoneCall.State state, String message) {
        post(call, () -> {
            call.setState(state);
            for (LinphoneCoreListener l : listeners) {
                l.callState(this, call, state, message);
            }
        });
    }

    // ---- settings ----

    public synchronized void setUserAgent(String name, String version) {
        userAgent = version == null || version.isEmpty() ? name : name + "/" + version;
    }

    public synchronized String getUserAgent() {
        return userAgent;
    }

    /** A null or empty address means no STUN. */
    public synchronized void setStunServer(String address) {
        stunServer = address == null || address.isEmpty() ? null : address;
    }

    public synchronized String getStunServer() {
        return stunServer;
    }

    public synchronized void setVideoWindow(Object window) {
        videoWindow = window;
    }

    public synchronized Object getVideoWindow() {
        return videoWindow;
    }

    public synchronized void setPreviewWindow(Object window) {
        previewWindow = window;
    }

    public synchronized Object getPreviewWindow() {
        return previewWindow;
    }

    public synchronized void setDeviceRotation(int degrees) {
        deviceRotation = degrees;
    }

    public synchronized int getDeviceRotation() {
        return deviceRotation;
    }

    public synchronized void setVideoDevice(int id) {
        videoDevice = id;
    }

    public synchronized int getVideoDevice() {
        return videoDevice;
    }

    // ---- account ----

    /**
     * Adds an account; the first one becomes the default. With registration enabled, the server
     * accepts it: RegistrationProgress, then RegistrationOk.
     */
    public void addProxyConfig(LinphoneProxyConfig cfg) {
        synchronized (this) {
            proxyConfigs.add(cfg);
            if (defaultProxyConfig == null) {
                defaultProxyConfig = cfg;
            }
        }
        if (cfg.registerEnabled()) {
            postRegistration(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
            postRegistration(cfg, RegistrationState.RegistrationOk, "Registration successful");
        }
    }

    private void postRegistration(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        post(null, () -> {
            cfg.setState(state);
            for (LinphoneCoreListener l : listeners) {
                l.registrationState(this, cfg, state, message);
            }
        });
    }

    public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public synchronized LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    /** The default account's identity, or sip:anonymous@localhost without one. */
    synchronized LinphoneAddress getLocalAddress() {
        return defaultProxyConfig != null ? defaultProxyConfig.getIdentity()
                : new LinphoneAddress(null, "anonymous", "localhost", LinphoneAddress.DEFAULT_PORT);
    }

    // ---- calls ----

    /**
     * Starts an outgoing call. The callee answers: OutgoingInit, OutgoingProgress, Connected and
     * StreamsRunning follow, then ">>sip_talk<<" from the server's system_channel.
     *
     * @throws LinphoneCoreException without a callee, or while another call is running
     */
    public LinphoneCall invite(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        if (to == null) {
            throw new LinphoneCoreException("no callee");
        }
        LinphoneCall call;
        synchronized (this) {
            if (!calls.isEmpty()) {
                throw new LinphoneCoreException("a call is already running");
            }
            call = new LinphoneCall(this, to, params == null ? new LinphoneCallParams() : params.copy());
            calls.add(call);
            postState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
            postState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
            postState(call, LinphoneCall.State.Connected, "Connected");
            postState(call, LinphoneCall.State.StreamsRunning, "Streams running");
            LinphoneAddress commands = new LinphoneAddress(StandInServer.COMMAND_SERVICE,
                    StandInServer.COMMAND_SERVICE, to.getDomain(), to.getPort());
            postIncomingMessage(call, commands, StandInServer.CALL_ACCEPTED_COMMAND);
        }
        return call;
    }

    /** The running call that is not paused, or null. */
    public synchronized LinphoneCall getCurrentCall() {
        for (LinphoneCall c : calls) {
            LinphoneCall.State s = c.getState();
            if (s != LinphoneCall.State.Pausing && s != LinphoneCall.State.Paused) {
                return c;
            }
        }
        return null;
    }

    /** Calls not yet terminated. */
    public synchronized LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public synchronized int getCallsNb() {
        return calls.size();
    }

    /** True until the call is terminated. */
    public synchronized boolean hasCall(LinphoneCall call) {
        return calls.contains(call);
    }

    /**
     * Ends a call at once: its undelivered events are dropped, CallEnd and Released follow.
     * Does nothing for a call already terminated or unknown.
     */
    public void terminateCall(LinphoneCall call) {
        synchronized (this) {
            if (!calls.remove(call)) {
                return;
            }
            for (Iterator<Event> it = pending.iterator(); it.hasNext();) {
                if (it.next().call == call) {
                    it.remove();
                }
            }
            postState(call, LinphoneCall.State.CallEnd, "Call terminated");
            postState(call, LinphoneCall.State.Released, "Call released");
        }
    }

    public void terminateAllCalls() {
        for (LinphoneCall c : getCalls()) {
            terminateCall(c);
        }
    }

    /** Pausing, then Paused; only for a running call that is not paused. */
    public void pauseCall(LinphoneCall call) {
        synchronized (this) {
            if (!calls.contains(call) || call.getState() == LinphoneCall.State.Paused) {
                return;
            }
            postState(call, LinphoneCall.State.Pausing, "Pausing call");
            postState(call, LinphoneCall.State.Paused, "Call paused");
        }
    }

    /** Resuming, then StreamsRunning; only for a paused call. */
    public void resumeCall(LinphoneCall call) {
        synchronized (this) {
            if (!calls.contains(call) || call.getState() != LinphoneCall.State.Paused) {
                return;
            }
            postState(call, LinphoneCall.State.Resuming, "Resuming call");
            postState(call, LinphoneCall.State.StreamsRunning, "Streams running");
        }
    }

    /** Applies new parameters to a running call (for example after a camera switch). */
    public void updateCall(LinphoneCall call, LinphoneCallParams params) {
        if (params != null && hasCall(call)) {
            call.setParams(params.copy());
        }
    }

    // ---- chat ----

    public synchronized LinphoneChatRoom getOrCreateChatRoom(LinphoneAddress peer) {
        String key = peer.asStringUriOnly();
        LinphoneChatRoom room = chatRooms.get(key);
        if (room == null) {
            room = new LinphoneChatRoom(this, peer);
            chatRooms.put(key, room);
        }
        return room;
    }

    public synchronized LinphoneChatRoom[] getChatRooms() {
        return chatRooms.values().toArray(new LinphoneChatRoom[0]);
    }

    /** Called by a chat room after it has kept a sent message: the server may answer it. */
    void onMessageSent(LinphoneChatRoom room, LinphoneChatMessage msg) {
        LinphoneAddress peer = room.getPeerAddress();
        String reply = StandInServer.answer(peer, msg.getText());
        if (reply != null) {
            LinphoneAddress from = new LinphoneAddress(peer.getUserName(), peer.getUserName(),
                    peer.getDomain(), peer.getPort());
            postIncomingMessage(null, from, reply);
        }
    }

    private void postIncomingMessage(LinphoneCall call, LinphoneAddress from, String text) {
        post(call, () -> {
            LinphoneChatRoom room = getOrCreateChatRoom(from);
            LinphoneChatMessage in = new LinphoneChatMessage(from, getLocalAddress(), text, false);
            room.addReceived(in);
            for (LinphoneCoreListener l : listeners) {
                l.messageReceived(this, room, in);
            }
        });
    }
}
