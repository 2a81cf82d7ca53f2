// Stand-in for the linphone SIP stack: a typed text body, such as the XML of a SIP INFO.
package org.linphone.core;

public final class LinphoneContent {

    private final String type;
    private final String subtype;
    private final String data;

    /** For example ("application", "xml", "<LOCATIONUPDATE>...</LOCATIONUPDATE>"). */
    public LinphoneContent(String type, String subtype, String data) {
        this.type = type;
        this.subtype = subtype;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getDataAsString() {
        return data;
    }
}
