// Stand-in for the linphone SIP stack: statistics of a call's media streams; the stand-in carries no media, so it never reports any.
// Only used in LinphoneCoreListener signatures.
package org.linphone.core;

public interface LinphoneCallStats {
}
