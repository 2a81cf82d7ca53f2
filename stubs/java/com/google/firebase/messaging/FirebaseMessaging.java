// Stand-in for Firebase Cloud Messaging: FirebaseMessaging. There is no messaging backend, so
// the settings and subscriptions are accepted and go nowhere.
package com.google.firebase.messaging;

public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
    }

    public void subscribeToTopic(String topic) {
    }
}
