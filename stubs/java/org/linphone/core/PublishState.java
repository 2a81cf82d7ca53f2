// Stand-in for the linphone SIP stack: states of a PUBLISH. Only used in listener signatures;
// the stand-in never publishes.
package org.linphone.core;

public enum PublishState {
    None, Progress, Ok, Error, Expiring, Cleared
}
