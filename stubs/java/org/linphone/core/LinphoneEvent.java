// Stand-in for the linphone SIP stack: a SUBSCRIBE/PUBLISH event; the stand-in creates none.
// Only used in LinphoneCoreListener signatures.
package org.linphone.core;

public interface LinphoneEvent {
}
