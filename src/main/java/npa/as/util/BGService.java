package npa.as.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dravaza.util.TripleDesEncryptDecrypt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import npa.as.util.activity.BGAbility;
import npa.as.util.activity.BGMain;
import npa.as.util.obj.BGReportObj;
import npa.as.util.progressdialog.BGShowProgress;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.modules.HttpClient;
import tw.gov.prisalin.callservice.modules.entities.HttpReq;
import tw.gov.prisalin.callservice.modules.entities.HttpResp;

import utility.initialpage.InitialStartRegister;

/*
 * @ClassName: BGService.java
 * @Description: 守護安全背景服務. Holds the shared state, the protocol constants and the helpers
 *               that the BG screens read. Posts each command ("Act=<name>^Key=Value^...") to the
 *               safeguard server (setting R.string.bgservice_url), keeps what the answer carries
 *               (passport id, account, taxi id) and replies to the screens' handlers with the
 *               codes they act on. Queues and sends the position reports; while recording it adds
 *               an "M" report every REPORT_PERIOD and ends the session after gintMaxReportPeriod
 *               minutes.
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
	
	/**
	 * Milliseconds between two "M" reports while recording; friends see a position as stale after
	 * five minutes, so this stays well below that.
	 */
	public static final long REPORT_PERIOD = 60 * 1000;
	/**
	 * Notification id of the ongoing "recording" notice; BGMain and InitialStartRegister cancel
	 * this id when recording is off.
	 */
	private static final int NOTIFICATION_ID = 1;
	
	/**
	 * Commands and reports go to the server one at a time, in order.
	 */
	private ExecutorService executor = null;
	private Handler mainHandler = null;
	/**
	 * Reports not yet confirmed by the server, oldest first; kept in default prefs "ReportQueue"
	 * so a restarted service sends them.
	 */
	private final List<BGReportObj> lstReport = new ArrayList<BGReportObj>();
	private BGSendTimeout reportTimeout = null;
	
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			Reply(BGAbility.handler, 12, 0, null);
		}
		
		public void onProviderDisabled(String provider) {
			if (LocationManager.GPS_PROVIDER.equals(provider))
				Reply(BGAbility.handler, 11, 0, null);
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	/**
	 * While recording: an "M" report with the current fix, or the end of the session once it has
	 * run gintMaxReportPeriod minutes.
	 */
	private final Runnable reportTask = new Runnable() {
		public void run() {
			if (!gblnAutoReport)
				return;
			Location loc = getLocation(BGService.this);
			if (SessionMinutes() >= gintMaxReportPeriod) {
				if (loc != null)
					AddReport(new BGReportObj(gstrReportKey, loc, new Date(), "E", gstrActvityInformation));
				gblnAutoReport = false;
				PreferenceManager.getDefaultSharedPreferences(BGService.this).edit().putBoolean("AutoReport", false).commit();
				Recording(false);
				Reply(BGAbility.handler, 5, 0, null);
				return;
			}
			if (loc != null)
				AddReport(new BGReportObj(gstrReportKey, loc, new Date(), "M", gstrActvityInformation));
			else
				SendReports();
			mainHandler.postDelayed(this, REPORT_PERIOD);
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
		mainHandler = new Handler(Looper.getMainLooper());
		
		gstrDeviceID = MyApplication.device_id != null ? MyApplication.device_id
				: Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (gstrDeviceID == null)
			gstrDeviceID = "";
		
		// The service may be restarted alone while recording, so its state comes back from prefs.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		gblnAutoReport = sp.getBoolean("AutoReport", false);
		gstrReportKey = sp.getString("ReportKey", "");
		gstrActvityInformation = sp.getString("ActvityInformation", "");
		gstrPassportID = sp.getString("PassportID", "");
		gstrPnrPhone = NotNull(TripleDesEncryptDecrypt.cryptoDecrypt(sp.getString("PnrPhone", "")));
		gstrNickname = sp.getString("Nickname", "");
		gstrEmail = sp.getString("Email", "");
		gblnAccountopen = sp.getBoolean("Accountopen", false);
		for (String strSave : sp.getString("ReportQueue", "").split(gstrListSplit)) {
			if (!strSave.equals(""))
				lstReport.add(new BGReportObj(strSave));
		}
		
		// Senders use: 0 command text, 1 BGReportObj report, 2 report send timeout,
		// 14 TaxiScanInfomation command.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
				case 14:
					String strCommand = String.valueOf(msg.obj);
					SendCommand(strCommand, msg.what == 0 ? SenderOf(getActKey(strCommand)) : null);
					break;
				case 1:
					AddReport((BGReportObj) msg.obj);
					Recording(gblnAutoReport);
					break;
				case 2:
					// The timeout has told the screen; the reports go again with the next one.
					for (BGReportObj obj : lstReport)
						obj.setSending(false);
					break;
				default:
					LogE(TAG, "unknown message " + msg.what);
					break;
				}
			}
		};
		
		try {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 10000, 0, locationListener, Looper.getMainLooper());
		} catch (Exception e) {
			LogE(TAG, e.getMessage());
		}
		Recording(gblnAutoReport);
		SendReports();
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
		mainHandler.removeCallbacks(reportTask);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		executor.shutdown();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * The handler that sent a command: the one of the progress dialog showing for its act, else
	 * InitialStartRegister's (its requests show no dialog).
	 */
	private static Handler SenderOf(String strAct) {
		if (BGShowProgress.gprogressdialog != null && strAct.equals(BGShowProgress.gprogressdialog.getKey()))
			return BGShowProgress.gprogressdialog.getHandler();
		return InitialStartRegister.handler;
	}
	
	private void SendCommand(final String strCommand, final Handler sender) {
		executor.execute(new Runnable() {
			public void run() {
				final Map<String, String> res = Post(strCommand);
				mainHandler.post(new Runnable() {
					public void run() {
						Answer(ToMap(strCommand), res, sender);
					}
				});
			}
		});
	}
	
	/**
	 * Posts one command; the answer's fields, or null when the server could not be reached.
	 */
	private Map<String, String> Post(String strCommand) {
		HttpReq req = new HttpReq();
		req.setUrl(getString(R.string.bgservice_url));
		req.setRequestMethod("POST");
		req.setEntityData(strCommand);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/plain; charset=utf-8");
		req.setProperties(headers);
		HttpResp resp = new HttpClient().doPost(req);
		if (resp.getStatus() != HttpClient.M_HTTPCLIENT_OK) {
			LogE(TAG, getActKey(strCommand) + " failed: " + resp.getStatus());
			return null;
		}
		return ToMap(resp.getRespContent());
	}
	
	/**
	 * The fields of "Key=Value^Key=Value".
	 */
	private static Map<String, String> ToMap(String strText) {
		Map<String, String> map = new HashMap<String, String>();
		for (String col : NotNull(strText).split("\\" + gstrColSplit)) {
			int i = col.indexOf(gstrValueSplit);
			if (i > 0)
				map.put(col.substring(0, i).trim(), col.substring(i + 1).trim());
		}
		return map;
	}
	
	/**
	 * Keeps what the server's answer carries and tells the screens.
	 */
	private void Answer(Map<String, String> cmd, Map<String, String> res, Handler sender) {
		String strAct = NotNull(cmd.get("Act"));
		boolean blnStart = sender != null && sender == InitialStartRegister.handler;
		if (res == null) {
			if (blnStart)
				Reply(sender, 5, 0, "傳送失敗,請檢查網路狀態或稍後再試");
			else
				Reply(sender, 1, 1, strAct);
			return;
		}
		String strResult = NotNull(res.get("Result"));
		String strMsg = NotNull(res.get("Msg"));
		if (strAct.equals("TaxiScanInfomation")) {
			if (strResult.equals("OK"))
				taxiID = NotNull(res.get("TaxiID"));
			return;
		}
		if (!blnStart)
			Reply(sender, 1, 0, strAct);
		if (strResult.equals("PassportError")) {
			PassportError(strMsg);
		} else if (strResult.equals("OK") && (strAct.equals("Register") || strAct.equals("RegisterNew"))) {
			SaveAccount(res.get("PassportID"), cmd.get("PnrPhone"), false, res);
			// BGMain opens the code screen; the handler InitialStartRegister installs shows
			// "驗證碼寄送成功" instead.
			Reply(BGMain.handler, 2, 1, null);
		} else if (strResult.equals("OK") && strAct.equals("OpenNewAccount")) {
			SaveAccount(res.get("PassportID"), cmd.get("PnrPhone"), true, res);
			if (blnStart) {
				Reply(sender, 8, 0, null);
			} else {
				Reply(sender, 4, 0, null);
				Reply(BGMain.handler, 2, 2, null);
			}
		} else if (strResult.equals("OK") && strAct.equals("OpenOldAccount")) {
			SaveAccount(res.get("PassportID"), cmd.get("PnrPhone"), true, res);
			if (blnStart) {
				Reply(sender, 14, 0, "回復帳號成功");
			} else {
				Reply(sender, 4, 0, null);
				Reply(BGMain.handler, 2, 3, null);
			}
		} else if (blnStart && strResult.equals("Registered")) {
			// 電話已註冊: InitialStartRegister goes on to recover the account.
			Reply(sender, 6, 0, strMsg);
		} else if (blnStart && strResult.equals("Opened")) {
			Reply(sender, 15, 0, strMsg);
		} else if (!strMsg.equals("")) {
			Reply(sender, 5, 0, strMsg);
		}
	}
	
	/**
	 * Statics and default prefs of the account; an opened account also goes to the "report" prefs
	 * that BGMain and the first-run registration read.
	 */
	private void SaveAccount(String strPassportID, String strPhone, boolean blnOpen, Map<String, String> res) {
		gstrPassportID = NotNull(strPassportID);
		gstrPnrPhone = NotNull(strPhone);
		gblnAccountopen = blnOpen;
		String strPhoneEncrypt = TripleDesEncryptDecrypt.cryptoEncrypt(gstrPnrPhone);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("PassportID", gstrPassportID);
		editor.putString("PnrPhone", strPhoneEncrypt);
		editor.putBoolean("Accountopen", blnOpen);
		if (res.containsKey("Nickname"))
			editor.putString("Nickname", gstrNickname = res.get("Nickname"));
		if (res.containsKey("Email"))
			editor.putString("Email", gstrEmail = res.get("Email"));
		if (res.containsKey("Gender"))
			gstrGender = res.get("Gender");
		editor.commit();
		if (blnOpen) {
			getSharedPreferences("report", 0).edit().putString("PassportID", gstrPassportID)
					.putString("my_phone", strPhoneEncrypt).putBoolean("Accountopen", true).commit();
		}
	}
	
	/**
	 * The server no longer knows the passport: recording stops and the screens close (BGMain
	 * also wipes the account).
	 */
	private void PassportError(String strMsg) {
		gblnAutoReport = false;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("AutoReport", false).commit();
		Recording(false);
		lstReport.clear();
		SaveReports();
		Reply(BGAbility.handler, PASSPORT_ERROR, 0, strMsg);
		Reply(BGMain.handler, PASSPORT_ERROR, 0, strMsg);
	}
	
	private void AddReport(BGReportObj obj) {
		lstReport.add(obj);
		SaveReports();
		SendReports();
	}
	
	private void SaveReports() {
		StringBuilder sb = new StringBuilder();
		for (BGReportObj obj : lstReport)
			sb.append(sb.length() == 0 ? "" : gstrListSplit).append(obj.getSaveString());
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ReportQueue", sb.toString()).commit();
	}
	
	/**
	 * Sends every queued report in one ReportLocation command, unless one is on its way.
	 */
	private void SendReports() {
		if (lstReport.isEmpty() || executor.isShutdown() || (reportTimeout != null && reportTimeout.getStatus()))
			return;
		final List<BGReportObj> lstSend = new ArrayList<BGReportObj>(lstReport);
		StringBuilder sbInformation = new StringBuilder();
		for (int i = 0; i < lstSend.size(); i++) {
			sbInformation.append(i == 0 ? "" : gstrListSplit).append(lstSend.get(i).getReportString(i));
			lstSend.get(i).setSending(true);
		}
		final String strCommand = "Act=ReportLocation^PassportID=" + gstrPassportID + "^PnrPhone=" + gstrPnrPhone
				+ "^TaxiID=" + taxiID + "^Information=" + sbInformation;
		final BGSendTimeout timeout = reportTimeout = new BGSendTimeout("ReportLocation");
		timeout.start();
		executor.execute(new Runnable() {
			public void run() {
				final Map<String, String> res = Post(strCommand);
				mainHandler.post(new Runnable() {
					public void run() {
						ReportAnswer(res, lstSend, timeout);
					}
				});
			}
		});
	}
	
	private void ReportAnswer(Map<String, String> res, List<BGReportObj> lstSend, BGSendTimeout timeout) {
		boolean blnInTime = timeout.SetStop("ReportLocation");
		String strResult = res == null ? "" : NotNull(res.get("Result"));
		if (strResult.equals("PassportError")) {
			PassportError(res.get("Msg"));
			return;
		}
		String strStatus = "成功";
		if (strResult.equals("OK")) {
			lstReport.removeAll(lstSend);
			SaveReports();
		} else {
			for (BGReportObj obj : lstSend)
				obj.setSending(false);
			strStatus = "失敗,將於下次回報時重送";
		}
		if (blnInTime || strResult.equals("OK")) {
			String strTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ReportTime", strTime)
					.putString("ReportStatus", strStatus).commit();
			Reply(BGAbility.handler, 9, 0, strStatus);
			Reply(BGAbility.handler, 10, 0, strTime);
		}
		if (strResult.equals("OK"))
			SendReports();
	}
	
	/**
	 * Minutes since the session began; its key is its start time (yyMMddHHmmss).
	 */
	private static long SessionMinutes() {
		try {
			return (new Date().getTime() - new SimpleDateFormat("yyMMddHHmmss").parse(gstrReportKey).getTime()) / 60000;
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Recording on: the periodic reports and the ongoing notification (a location service in the
	 * foreground, so the reports go on in the background). Off: neither.
	 */
	private void Recording(boolean blnOn) {
		mainHandler.removeCallbacks(reportTask);
		if (!blnOn) {
			stopForeground(true);
			return;
		}
		mainHandler.postDelayed(reportTask, REPORT_PERIOD);
		String strChannel = "MYCHANNEL";
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(strChannel, "守護安全通知", NotificationManager.IMPORTANCE_LOW));
		}
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, BGMain.class), PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, strChannel)
				.setSmallIcon(R.drawable.icon_main).setContentTitle(getString(R.string.bgapp_name))
				.setContentText("定位記錄中").setOngoing(true).setContentIntent(pi);
		if (Build.VERSION.SDK_INT >= 29)
			startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
		else
			startForeground(NOTIFICATION_ID, builder.build());
	}
	
	private static void Reply(Handler h, int what, int arg1, Object obj) {
		if (h != null)
			h.sendMessage(h.obtainMessage(what, arg1, 0, obj));
	}
	
	private static String NotNull(String s) {
		return s == null ? "" : s;
	}
}
