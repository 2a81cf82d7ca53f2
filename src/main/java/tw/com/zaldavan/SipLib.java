package tw.com.zaldavan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneProxyConfig;

/**
 * The app's SIP engine: one LinphoneCore for the whole process, registered to
 * {@link Const#SIP_SERVER_ADDR}, and the one video-report call made through it.
 *
 * <p>{@link #init(Context)} must run once before the report screens (MapActivity needs the area
 * table). It configures the core, registers, and keeps the core iterating on the main thread every
 * {@value #ITERATE_INTERVAL_MS} ms, so every core callback arrives on the main thread. Once
 * registered, it asks the server for:
 * <ul>
 * <li>the area table: a text to {@link Const#SIP_TABLE_URI} listing the area codes of
 * {@link #getAreaCodeMap()}, comma-separated; the answer has one "code=SIP number" per line and is
 * stored in the default SharedPreferences as {@link Const#sipKeyPrefix} + code;</li>
 * <li>the canned texts: a text to {@link Const#SIP_CAN_MESSAGE_URI}; the answer has one text per
 * line, stored as {@link Const#sipCanPrefix} 1..n with the count in
 * {@link Const#SIP_CAN_MESSAGE_COUNT}.</li>
 * </ul>
 * Messages from {@link Const#SIP_COMMAND_ID} (such as ">>sip_talk<<") and chat from the desk are
 * left to the other core listeners: the call screen registers itself with {@link #getLc()}.
 */
public class SipLib {

    private static final String TAG = "SipLib";
    private static final int MSG_ITERATE = 1;
    private static final long ITERATE_INTERVAL_MS = 20;
    /** The text sent to can_message to ask for the canned texts. */
    private static final String CAN_MESSAGE_REQUEST = "list";

    /** The 22 counties and cities, north to south then the islands, with their area codes. */
    private static final String[][] AREAS = {
        { "基隆市", "10017" }, { "臺北市", "63000" }, { "新北市", "65000" }, { "桃園市", "68000" },
        { "新竹市", "10018" }, { "新竹縣", "10004" }, { "苗栗縣", "10005" }, { "臺中市", "66000" },
        { "彰化縣", "10007" }, { "南投縣", "10008" }, { "雲林縣", "10009" }, { "嘉義市", "10020" },
        { "嘉義縣", "10010" }, { "臺南市", "67000" }, { "高雄市", "64000" }, { "屏東縣", "10013" },
        { "宜蘭縣", "10002" }, { "花蓮縣", "10015" }, { "臺東縣", "10014" }, { "澎湖縣", "10016" },
        { "金門縣", "09020" }, { "連江縣", "09007" },
    };
    /** Other spellings a geocoder may give for the same areas. */
    private static final String[][] AREA_ALIASES = {
        { "台北市", "63000" }, { "台中市", "66000" }, { "台南市", "67000" }, { "台東縣", "10014" },
        { "桃園縣", "68000" },
    };
    private static final Map<String, String> AREA_CODE_MAP;
    static {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] a : AREAS) {
            m.put(a[0], a[1]);
        }
        for (String[] a : AREA_ALIASES) {
            m.put(a[0], a[1]);
        }
        AREA_CODE_MAP = Collections.unmodifiableMap(m);
    }

    private static SipLib instance;

    private final LinphoneCore lc = new LinphoneCore();
    private volatile LinphoneCall call;
    private Context appContext;
    private Handler handler;
    private String uniqueId;
    private boolean configured;

    private SipLib() {
        lc.addListener(new LinphoneCoreListener() {
            @Override
            public void registrationState(LinphoneCore core, LinphoneProxyConfig proxy,
                    LinphoneCore.RegistrationState state, String message) {
                Log.d(TAG, "registration: " + state + " " + message);
                if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                    requestServerData();
                }
            }

            @Override
            public void messageReceived(LinphoneCore core, LinphoneChatRoom room,
                    LinphoneChatMessage message) {
                String from = senderId(message);
                if (from.startsWith(Const.SIP_TABLE_ID)) {
                    storeAreaTable(message.getText());
                } else if (from.startsWith(Const.SIP_CAN_MESSAGE_ID)) {
                    storeCannedMessages(message.getText());
                }
                // Anything else, system_channel commands included, is for the call screen.
            }
        });
    }

    public static synchronized SipLib getInstance() {
        if (instance == null) {
            instance = new SipLib();
        }
        return instance;
    }

    /** The process's core; usable before init, but it registers and iterates only after it. */
    public static LinphoneCore getLc() {
        return getInstance().lc;
    }

    /**
     * Configures the core from {@link Const} (user agent, STUN, server and port), registers as
     * sip:{@link #getUniqueID()}@server:port and starts iterating. Calling it again only refreshes
     * the context, restarts iterating if it stopped, and asks the server again for its data.
     */
    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        if (!configured) {
            configured = true;
            lc.setUserAgent(Const.SIP_USER_AGENT, appVersion(appContext));
            lc.setStunServer(Const.STUN_SERVER_ADDR);
            String server = Const.SIP_SERVER_ADDR + ":" + Const.SIP_SERVER_PORT;
            try {
                LinphoneProxyConfig cfg = new LinphoneProxyConfig(
                        "sip:" + getUniqueID() + "@" + server, "sip:" + server, true);
                lc.addProxyConfig(cfg);
                lc.setDefaultProxyConfig(cfg);
            } catch (LinphoneCoreException e) {
                Log.e(TAG, "cannot set up the SIP account", e);
            }
        } else {
            LinphoneProxyConfig cfg = lc.getDefaultProxyConfig();
            if (cfg != null && cfg.isRegistered()) {
                requestServerData();
            }
        }
        ensureIterating();
    }

    /**
     * Calls {@code sipNumber} at the SIP server with video, sending {@code inviteInfoXml} as the
     * body of the INVITE.
     *
     * @throws LinphoneCoreException when the number is empty or another call is still running
     */
    public void makeCall(String sipNumber, String inviteInfoXml) throws LinphoneCoreException {
        if (sipNumber == null || sipNumber.trim().isEmpty()) {
            throw new LinphoneCoreException("no SIP number");
        }
        if (isInCall()) {
            throw new LinphoneCoreException("another call is still running");
        }
        LinphoneAddress to = LinphoneAddress.parse("sip:" + sipNumber.trim() + "@"
                + Const.SIP_SERVER_ADDR + ":" + Const.SIP_SERVER_PORT);
        LinphoneCallParams params = new LinphoneCallParams();
        params.enableVideo(true);
        params.setCustomBody(inviteInfoXml);
        call = lc.invite(to, params);
        ensureIterating();
    }

    /** Sends a SIP INFO (for example LOCATIONUPDATE) in the current call; ignored without one. */
    public void sendInfo(String xml) {
        LinphoneCall c = call;
        if (c == null || xml == null || !lc.hasCall(c)) {
            return;
        }
        LinphoneInfoMessage info = new LinphoneInfoMessage();
        info.setContent(new LinphoneContent("application", "xml", xml));
        c.sendInfoMessage(info);
    }

    /** Sends a chat text to the callee of the current call; ignored without one. */
    public void sendMessage(String text) {
        LinphoneCall c = call;
        if (c == null || text == null || !lc.hasCall(c)) {
            Log.d(TAG, "sendMessage: no call");
            return;
        }
        lc.getOrCreateChatRoom(c.getRemoteAddress()).sendMessage(text);
    }

    /** Sends the first character of {@code digit} (0-9, *, #) as DTMF; ignored without a call. */
    public void sendDTMF(String digit) {
        LinphoneCall c = call;
        if (c == null || digit == null || digit.isEmpty() || !lc.hasCall(c)) {
            return;
        }
        c.sendDtmf(digit.charAt(0));
    }

    /** True from makeCall until the call is ended, by either side. */
    public boolean isInCall() {
        LinphoneCall c = call;
        return c != null && lc.hasCall(c);
    }

    /** Ends the current call; safe to call again, or with no call. */
    public void endCall() {
        LinphoneCall c = call;
        if (c != null) {
            lc.terminateCall(c);
        }
    }

    public void setCall(LinphoneCall call) {
        this.call = call;
    }

    public LinphoneCall getCall() {
        return call;
    }

    /**
     * The caller id sent in the INVITE and used as the SIP user: ANDROID_ID, else the MAC address
     * without colons, else a random id kept for the process.
     */
    public synchronized String getUniqueID() {
        if (uniqueId == null) {
            String id = null;
            if (appContext != null) {
                try {
                    id = Settings.Secure.getString(appContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                } catch (RuntimeException e) {
                    Log.w(TAG, "no ANDROID_ID", e);
                }
            }
            if (id == null || id.isEmpty()) {
                id = Utils.getMACAddress(null).replace(":", "");
            }
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString().replace("-", "");
            }
            uniqueId = id;
        }
        return uniqueId;
    }

    /** zh_TW county/city name (with the 台/臺 and 桃園縣 spellings) to area code; read-only. */
    public Map<String, String> getAreaCodeMap() {
        return AREA_CODE_MAP;
    }

    /** The 22 county/city names, one spelling each. */
    public String[] getCityName() {
        String[] names = new String[AREAS.length];
        for (int i = 0; i < AREAS.length; i++) {
            names[i] = AREAS[i][0];
        }
        return names;
    }

    // ---- server data ----

    private void requestServerData() {
        try {
            String codes = String.join(",", new LinkedHashSet<>(AREA_CODE_MAP.values()));
            lc.getOrCreateChatRoom(LinphoneAddress.parse(Const.SIP_TABLE_URI)).sendMessage(codes);
            lc.getOrCreateChatRoom(LinphoneAddress.parse(Const.SIP_CAN_MESSAGE_URI))
                    .sendMessage(CAN_MESSAGE_REQUEST);
        } catch (LinphoneCoreException e) {
            Log.e(TAG, "cannot ask the server for its tables", e);
        }
    }

    /** Stores each "code=SIP number" line as SIP_code. */
    private void storeAreaTable(String text) {
        SharedPreferences prefs = prefs();
        if (prefs == null || text == null) {
            return;
        }
        SharedPreferences.Editor ed = prefs.edit();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String code = line.substring(0, eq).trim();
            String number = line.substring(eq + 1).trim();
            if (!code.isEmpty()) {
                ed.putString(Const.sipKeyPrefix + code, number);
            }
        }
        ed.apply();
    }

    /** Stores each non-blank line as CAN_1..n and n as can_count, dropping older extra texts. */
    private void storeCannedMessages(String text) {
        SharedPreferences prefs = prefs();
        if (prefs == null || text == null) {
            return;
        }
        List<String> texts = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                texts.add(line.trim());
            }
        }
        int oldCount = prefs.getInt(Const.SIP_CAN_MESSAGE_COUNT, 0);
        SharedPreferences.Editor ed = prefs.edit();
        for (int i = 1; i <= texts.size(); i++) {
            ed.putString(Const.sipCanPrefix + i, texts.get(i - 1));
        }
        for (int i = texts.size() + 1; i <= oldCount; i++) {
            ed.remove(Const.sipCanPrefix + i);
        }
        ed.putInt(Const.SIP_CAN_MESSAGE_COUNT, texts.size());
        ed.apply();
    }

    private synchronized SharedPreferences prefs() {
        return appContext == null ? null : PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /** The sender's user name, in lower case; never null. */
    private static String senderId(LinphoneChatMessage message) {
        LinphoneAddress from = message.getFrom();
        if (from == null) {
            return "";
        }
        String id = from.getUserName();
        return id == null ? "" : id.toLowerCase(Locale.US);
    }

    private static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- iteration ----

    /** Keeps lc.iterate() running on the main thread; restarts it if its message was dropped. */
    private synchronized void ensureIterating() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        }
        if (!handler.hasMessages(MSG_ITERATE)) {
            handler.sendEmptyMessage(MSG_ITERATE);
        }
    }

    private boolean handleMessage(Message msg) {
        if (msg.what != MSG_ITERATE) {
            return false;
        }
        try {
            lc.iterate();
        } finally {
            handler.removeMessages(MSG_ITERATE);
            handler.sendEmptyMessageDelayed(MSG_ITERATE, ITERATE_INTERVAL_MS);
        }
        return true;
    }
}
