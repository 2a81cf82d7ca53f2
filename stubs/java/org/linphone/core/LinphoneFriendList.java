// Stand-in for the linphone SIP stack: a list of presence buddies; the stand-in keeps none.
// Only used in LinphoneCoreListener signatures.
package org.linphone.core;

public interface LinphoneFriendList {
}
