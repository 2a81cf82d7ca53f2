/*
 * Shared SIP settings: server host and port, key prefixes, and the channel IDs joined with the
 * server into URIs of the form id@host:port.
 */
package tw.com.zaldavan;

/**
 * The Global Constant class for the whole pace.
 *
 */
public class Const {
	public static final String STUN_SERVER_ADDR = "";

	public static final String SIP_SERVER_ADDR = "sip-server.example";
	public static final String SIP_SERVER_PORT = "5080";

	public static final String sipKeyPrefix = "SIP_";
	public static final String sipCanPrefix = "CAN_";

	// For Phone
	public static final String SIP_COMMAND_ID = "system_channel";
	public static final String SIP_COMMAND_CALL_ACCEPTED = "sip_talk";
	/**
	 * Built once when the class loads from the host and port above, so changing either one changes
	 * all three URIs.
	 */
	public static final String SIP_COMMAND_URI = SIP_COMMAND_ID + "@" + SIP_SERVER_ADDR + ":" + SIP_SERVER_PORT;

	// For Can Data
	public static final String SIP_CAN_MESSAGE_ID = "can_message";
	public static final String SIP_CAN_MESSAGE_URI = SIP_CAN_MESSAGE_ID + "@" + SIP_SERVER_ADDR + ":" + SIP_SERVER_PORT;
	public static final String SIP_CAN_MESSAGE_COUNT = "can_count";
	public static final String SIP_TEST_ID = "NPA_110_Test";

	// For Table Request
	public static final String SIP_TABLE_ID = "sip_table_request";
	public static final String SIP_TABLE_URI = SIP_TABLE_ID + "@" + SIP_SERVER_ADDR + ":" + SIP_SERVER_PORT;

	/**
	 * Year-month-day followed by 24-hour time to the second, in the pattern syntax of
	 * java.text.SimpleDateFormat.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static final String SIP_USER_AGENT = "NPASipPhone-Android";
}
