// Stand-in for the linphone SIP stack: the far end that a LinphoneCore talks to. It plays the SIP
// server's service users (the area table, the canned texts and the command channel) and the 110
// desks, from stubs/server/data/sip-server.properties (-Dstub.dir moves the folder, as for
// StubServer); anyone else gets nothing back.
package org.linphone.core;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class StandInServer {

    /** Answers a list of area codes with "code=SIP number" lines. */
    static final String TABLE_SERVICE = "sip_table_request";
    /** Answers any request with the canned texts, one per line. */
    static final String CANNED_SERVICE = "can_message";
    /** Sends commands to the caller during a call. */
    static final String COMMAND_SERVICE = "system_channel";
    /** Sent on the command channel once the desk has taken the call. */
    static final String CALL_ACCEPTED_COMMAND = ">>sip_talk<<";
    /** The desk that test mode calls; it answers like the others. */
    static final String TEST_DESK = "NPA_110_Test";

    private StandInServer() {
    }

    /** The reply to a text sent to {@code to}, or null when no reply comes. */
    static String answer(LinphoneAddress to, String text) {
        String user = to.getUserName();
        Properties data = data();
        if (TABLE_SERVICE.equalsIgnoreCase(user)) {
            return areaTable(data, text);
        }
        if (CANNED_SERVICE.equalsIgnoreCase(user)) {
            List<String> texts = new ArrayList<>();
            for (int n = 1; data.getProperty("canned." + n) != null; n++) {
                texts.add(data.getProperty("canned." + n));
            }
            return String.join("\n", texts);
        }
        if (TEST_DESK.equals(user) || data.stringPropertyNames().stream()
                .anyMatch(k -> k.startsWith("area.") && data.getProperty(k).equals(user))) {
            return String.format(data.getProperty("desk.reply", "%s"), text);
        }
        return null;
    }

    /**
     * Every area code asked for gets a line with the number of its desk, or an empty number when
     * it has none, for example "63000,09007" gives "63000=11063000\n09007=".
     */
    private static String areaTable(Properties data, String request) {
        StringBuilder sb = new StringBuilder();
        if (request != null) {
            for (String code : request.split("[,;\\s]+")) {
                if (code.isEmpty()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(code).append('=').append(data.getProperty("area." + code, ""));
            }
        }
        return sb.toString();
    }

    /** Read on every request; empty (no desks, no texts) when the file is missing. */
    private static Properties data() {
        Properties p = new Properties();
        Path file = Path.of(System.getProperty("stub.dir", "stubs/server"), "data", "sip-server.properties");
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException e) {
            System.err.println("StandInServer: cannot read " + file.toAbsolutePath() + ": " + e);
        }
        return p;
    }
}
