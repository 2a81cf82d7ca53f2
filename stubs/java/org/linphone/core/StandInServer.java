// Stand-in for the linphone SIP stack: the far end that a LinphoneCore talks to. It plays the SIP
// server's service users (the area table, the canned texts and the command channel); anyone else
// gets nothing back.
package org.linphone.core;

final class StandInServer {

    /** Answers a list of area codes with "code=SIP number" lines. */
    static final String TABLE_SERVICE = "sip_table_request";
    /** Answers any request with the canned texts, one per line. */
    static final String CANNED_SERVICE = "can_message";
    /** Sends commands to the caller during a call. */
    static final String COMMAND_SERVICE = "system_channel";
    /** Sent on the command channel once the desk has taken the call. */
    static final String CALL_ACCEPTED_COMMAND = ">>sip_talk<<";

    private static final String[] CANNED_TEXTS = {
        "我現在不方便說話，請用文字與我聯絡",
        "我需要救護車",
        "有人受傷",
        "我正被人跟蹤",
        "請盡快派員到場",
    };

    private StandInServer() {
    }

    /** The reply to a text sent to {@code to}, or null when no reply comes. */
    static String answer(LinphoneAddress to, String text) {
        String user = to.getUserName();
        if (TABLE_SERVICE.equalsIgnoreCase(user)) {
            return areaTable(text);
        }
        if (CANNED_SERVICE.equalsIgnoreCase(user)) {
            return String.join("\n", CANNED_TEXTS);
        }
        return null;
    }

    /**
     * Every area code asked for gets the desk number "110" + code, for example
     * "63000,65000" gives "63000=11063000\n65000=11065000".
     */
    private static String areaTable(String request) {
        StringBuilder sb = new StringBuilder();
        if (request != null) {
            for (String code : request.split("[,;\\s]+")) {
                if (code.isEmpty()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(code).append('=').append("110").append(code);
            }
        }
        return sb.toString();
    }
}
