// Stand-in for the linphone SIP stack: states of a SUBSCRIBE. Only used in listener signatures;
// the stand-in never subscribes.
package org.linphone.core;

public enum SubscriptionState {
    None, OutgoingInit, IncomingReceived, Pending, Active, Terminated, Error, Expiring
}
