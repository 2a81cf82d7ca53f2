// Stand-in for the linphone SIP stack: the callbacks a LinphoneCore makes from iterate(). Every
// method has an empty default body, so a listener overrides only what it needs; the set and the
// signatures are those that the app's call screens implement.
package org.linphone.core;

import java.nio.ByteBuffer;

public interface LinphoneCoreListener {

    default void authInfoRequested(LinphoneCore lc, String realm, String username, String domain) {
    }

    default void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted,
            String authenticationToken) {
    }

    default void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state,
            String message) {
    }

    default void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
    }

    default void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state,
            String message) {
    }

    default void displayMessage(LinphoneCore lc, String message) {
    }

    default void displayStatus(LinphoneCore lc, String message) {
    }

    default void displayWarning(LinphoneCore lc, String message) {
    }

    default void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
    }

    default void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status,
            int delayMs, Object data) {
    }

    default void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message,
            LinphoneContent content, int progress) {
    }

    default void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message,
            LinphoneContent content, byte[] buffer, int size) {
    }

    /** Returns the number of bytes written into the buffer. */
    default int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message,
            LinphoneContent content, ByteBuffer buffer, int size) {
        return 0;
    }

    default void friendListCreated(LinphoneCore lc, LinphoneFriendList list) {
    }

    default void friendListRemoved(LinphoneCore lc, LinphoneFriendList list) {
    }

    default void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
    }

    default void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) {
    }

    default void isComposingReceived(LinphoneCore lc, LinphoneChatRoom room) {
    }

    default void messageReceived(LinphoneCore lc, LinphoneChatRoom room,
            LinphoneChatMessage message) {
    }

    default void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend friend, String url) {
    }

    default void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend friend) {
    }

    default void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from,
            byte[] event) {
    }

    default void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName,
            LinphoneContent content) {
    }

    default void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state) {
    }

    default void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy,
            LinphoneCore.RegistrationState state, String message) {
    }

    default void show(LinphoneCore lc) {
    }

    default void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev,
            SubscriptionState state) {
    }

    default void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state) {
    }

    default void uploadProgressIndication(LinphoneCore lc, int offset, int total) {
    }

    default void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state,
            String info) {
    }
}
