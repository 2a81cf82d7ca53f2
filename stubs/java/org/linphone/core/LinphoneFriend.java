// Stand-in for the linphone SIP stack: a presence buddy; the stand-in keeps no buddy list.
// Only used in LinphoneCoreListener signatures.
package org.linphone.core;

public interface LinphoneFriend {
}
