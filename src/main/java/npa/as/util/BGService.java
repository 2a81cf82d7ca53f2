package npa.as.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

/*
 * @ClassName: BGService.java
 * @Description: Guard-safety background service. Holds the shared state, the protocol constants
 *               and the helpers that the BG screens read. The request handling (the message
 *               protocol with the server) is added later; for now the service only owns the
 *               inbox `handler` and restores the recording flag.
*/

public class BGService extends Service {
	/**
	 * Recording (auto report) on or off; default prefs "AutoReport".
	 */
	public static boolean gblnAutoReport = false;
	/**
	 * Session key (yyMMddHHmmss) of the current recording; default prefs "ReportKey".
	 */
	public static String gstrReportKey = "";
	/**
	 * Activity text sent with every report; default prefs "ActvityInformation". Never null.
	 */
	public static String gstrActvityInformation = "";
	/**
	 * Id of the scanned taxi, "" when none.
	 */
	public static String taxiID = "";
	/**
	 * The service's inbox. Null until the service runs, so every sender checks for null.
	 */
	public static Handler handler = null;
	
	private static final String TAG = "BGService";
	
	/**
	 * Message code for "passport/account invalid" sent to the screen handlers. Kept outside the
	 * ordinary codes 0-15.
	 */
	public static final int PASSPORT_ERROR = 99;
	/**
	 * Seconds to wait for a reply before a send counts as failed.
	 */
	public static final int SEND_TIMEOUT = 30;
	/**
	 * Longest recording session in minutes; after it the recording stops by itself.
	 */
	public static int gintMaxReportPeriod = 120;
	
	/**
	 * Server-issued passport id ("平安護照"); default prefs "PassportID".
	 */
	public static String gstrPassportID = "";
	/**
	 * Own mobile number, plain text.
	 */
	public static String gstrPnrPhone = "";
	public static String gstrNickname = "";
	public static String gstrEmail = "";
	/**
	 * "男" or "女".
	 */
	public static String gstrGender = "";
	public static String gstrPassword = "";
	public static String gstrDeviceID = "";
	/**
	 * Account activated; default prefs "Accountopen".
	 */
	public static boolean gblnAccountopen = false;
	/**
	 * Enables the friend and share tabs. Must stay false: BGAbility's tab indices assume a tab
	 * that is never added.
	 */
	public static boolean blnShareFriend = false;
	/**
	 * Text of the last scanned taxi, shown while recording.
	 */
	public static String qrcodeStringContain = "";
	
	/**
	 * Protocol delimiters. User input may not contain them (BGEditInputEvent), and each is one
	 * non-letter character because it is used as the regex "\\" + delimiter.
	 */
	public static final String gstrStartCode = "{";
	public static final String gstrEndCode = "}";
	public static final String gstrColSplit = "^";
	public static final String gstrValueSplit = "=";
	public static final String gstrInformationEverySplit = "|";
	public static final String gstrListSplit = ";";
	public static final String gstrInformationSubSplit = "`";
	
	/**
	 * Log.e wrapper; a null tag or msg is logged as "null".
	 */
	public static void LogE(String tag, String msg) {
		Log.e(tag == null ? TAG : tag, msg == null ? "null" : msg);
	}
	
	/**
	 * True when the active network is connected. A null context counts as no network.
	 */
	public static boolean _checkNetwork(Context context) {
		if (context == null)
			return false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null)
				return false;
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		} catch (SecurityException e) {
			return false;
		}
	}
	
	/**
	 * The value of "Act=" in a "^"-joined command, e.g. "Act=ShareLocation^PnrPhone=09.." gives
	 * "ShareLocation". Returns "" for null, "" or a command without Act; never null.
	 */
	public static String getActKey(String strCommand) {
		if (strCommand == null || strCommand.equals(""))
			return "";
		String strKey = "Act" + gstrValueSplit;
		String[] cols = strCommand.split("\\" + gstrColSplit);
		for (String col : cols) {
			String strCol = col.trim();
			if (strCol.startsWith(strKey))
				return strCol.substring(strKey.length()).trim();
		}
		return "";
	}
	
	/**
	 * A fix at least this much newer than the GPS one replaces it.
	 */
	private static final long NEWER_FIX_MS = 2 * 60 * 1000;
	
	/**
	 * Best recent fix without the service running: the last known GPS location, else the last
	 * known NETWORK location. A network fix replaces the GPS one when it is more than two minutes
	 * newer. Returns null when there is no fix, no location service, or no location permission
	 * (SecurityException).
	 */
	public static Location getLocation(Context context) {
		if (context == null)
			return null;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return null;
		
		Location gpsLocation = getLastKnown(locationManager, LocationManager.GPS_PROVIDER);
		Location networkLocation = getLastKnown(locationManager, LocationManager.NETWORK_PROVIDER);
		
		if (gpsLocation == null)
			return networkLocation;
		if (networkLocation != null && networkLocation.getTime() - gpsLocation.getTime() > NEWER_FIX_MS)
			return networkLocation;
		return gpsLocation;
	}
	
	/**
	 * The provider's last known location, or null when it has none, does not exist, or the
	 * permission is missing.
	 */
	private static Location getLastKnown(LocationManager locationManager, String provider) {
		try {
			return locationManager.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The service may be restarted alone while recording, so the flag comes back from prefs.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		gblnAutoReport = sp.getBoolean("AutoReport", false);
		
		// Senders use: 0 command text, 1 BGReportObj report, 2 report send timeout,
		// 14 TaxiScanInfomation command. The server protocol is not wired yet, so they are
		// accepted and dropped.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
				case 1:
				case 2:
				case 14:
				default:
					LogE(TAG, "message " + msg.what + " not handled yet");
					break;
				}
			}
		};
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
