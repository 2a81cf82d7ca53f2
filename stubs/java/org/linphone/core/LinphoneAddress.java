// Stand-in for the linphone SIP stack: a SIP address, sip:user@domain[:port], with an optional
// display name.
package org.linphone.core;

public final class LinphoneAddress {

    /** Port used when an address names none. */
    public static final int DEFAULT_PORT = 5060;

    private final String displayName;
    private final String userName;
    private final String domain;
    private final int port;

    public LinphoneAddress(String displayName, String userName, String domain, int port) {
        this.displayName = displayName;
        this.userName = userName;
        this.domain = domain;
        this.port = port;
    }

    /**
     * Reads "sip:user@domain", "sip:user@domain:port" or the same without "sip:". The display
     * name is left unset.
     *
     * @throws LinphoneCoreException when the text is null or lacks the user or the domain
     */
    public static LinphoneAddress parse(String uri) throws LinphoneCoreException {
        if (uri == null) {
            throw new LinphoneCoreException("no address");
        }
        String s = uri.trim();
        if (s.regionMatches(true, 0, "sip:", 0, 4)) {
            s = s.substring(4);
        }
        int at = s.indexOf('@');
        if (at <= 0 || at == s.length() - 1) {
            throw new LinphoneCoreException("bad SIP address: " + uri);
        }
        String user = s.substring(0, at);
        String hostPort = s.substring(at + 1);
        int port = DEFAULT_PORT;
        int colon = hostPort.lastIndexOf(':');
        if (colon >= 0) {
            try {
                port = Integer.parseInt(hostPort.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new LinphoneCoreException("bad port in " + uri);
            }
            hostPort = hostPort.substring(0, colon);
        }
        if (hostPort.isEmpty() || user.trim().isEmpty()) {
            throw new LinphoneCoreException("bad SIP address: " + uri);
        }
        return new LinphoneAddress(null, user, hostPort, port);
    }

    /** May be null when the address was given without one. */
    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    /** "sip:user@domain:port", without the display name. */
    public String asStringUriOnly() {
        return "sip:" + userName + "@" + domain + ":" + port;
    }

    @Override
    public String toString() {
        return displayName == null ? asStringUriOnly()
                : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }
}
