// Stand-in for the linphone SIP stack: the checked error its core throws when a request cannot be
// made (a malformed address, or a second call while one is running).
package org.linphone.core;

public class LinphoneCoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public LinphoneCoreException(String message) {
        super(message);
    }
}
