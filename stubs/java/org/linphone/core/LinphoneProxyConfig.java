// Stand-in for the linphone SIP stack: an account (identity plus the proxy it registers to).
// Registration is played by the stand-in core once the config is added.
package org.linphone.core;

public final class LinphoneProxyConfig {

    private final LinphoneAddress identity;
    private final LinphoneAddress proxy;
    private final boolean registerEnabled;
    private volatile LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    /**
     * @param identity for example "sip:1234@sip-server.example:5080"
     * @param proxy    for example "sip:sip-server.example:5080"; "sip:" is optional
     * @throws LinphoneCoreException when either address cannot be read
     */
    public LinphoneProxyConfig(String identity, String proxy, boolean registerEnabled)
            throws LinphoneCoreException {
        this.identity = LinphoneAddress.parse(identity);
        String p = proxy == null ? null : proxy.trim();
        if (p != null && p.regionMatches(true, 0, "sip:", 0, 4)) {
            p = p.substring(4);
        }
        // A proxy has no user part; a placeholder one lets the same parser read host and port.
        this.proxy = LinphoneAddress.parse(p == null ? null : "proxy@" + p);
        this.registerEnabled = registerEnabled;
    }

    public LinphoneAddress getIdentity() {
        return identity;
    }

    /** "sip:domain:port" */
    public String getProxy() {
        return "sip:" + proxy.getDomain() + ":" + proxy.getPort();
    }

    public String getDomain() {
        return proxy.getDomain();
    }

    public int getPort() {
        return proxy.getPort();
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }

    void setState(LinphoneCore.RegistrationState state) {
        this.state = state;
    }
}
