/*
 * Checks whether Google Play services can be used on the device, keeps push-registration data in
 * preferences, reports a registration ID to a web service and posts local notifications. All
 * instance methods read and write one SharedPreferences file named after the activity's simple
 * class name, so a GCMService built on a different activity class sees different stored values.
 * openGCM turns the Play services check into a GCMState. getRegistrationId returns the stored ID
 * only while the app version code stored with it still matches. gcmSendRegistrationIdToAppServer
 * saves a success flag that hasRegisterToAppServer later reads. The two static notification
 * methods share one builder sequence, differ in channel and default sound, and both raise the
 * shared launcher badge count.
 */
package tw.gov.prisalin.callservice.services;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.prisalin.towing.ToWebService;

import java.net.SocketTimeoutException;

import me.leolin.shortcutbadger.ShortcutBadger;

import tw.gov.prisalin.callservice.MyApplication;

public class GCMService {
	public final static String SENDER_ID = "509225087425";
	// 以enum來讓傳入listener方便辨認
	public enum PlayServicesState{
		/**
		 * Values returned by checkPlayServices: SUPPROT on a SUCCESS result, NEED_PLAY_SERVICE
		 * when the error is user-recoverable and a dialog has been shown, and UNSUPPORT for any
		 * other error.
		 */
		SUPPROT,
		NEED_PLAY_SERVICE,
		UNSUPPORT
	}
	/**
	 * openGCM returns one of three of these values, chosen by the outcome of checkPlayServices.
	 */
	public enum GCMState{
		PLAY_SERVICES_NEED_PLAY_SERVICE,
		PLAY_SERVICES_UNSUPPORT,
		NEED_REGISTER,
		AVAILABLE,
		REG_APPSERVER
	}

	/**
	 * Request code given to the Play services error dialog, so the activity can recognise the
	 * dialog's result in its onActivityResult.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Debug switch; while it is true, the guarded Log calls in this class run.
	 */
	private static final boolean D = true;
	private static final String TAG = "GCMService";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_REG_RESULT = "reg_result";
	
	/**
	 * Supplies the context for the package manager, the preferences and the Play services check
	 * and dialog; its simple class name is also the preference file name.
	 */
	private Activity activity;
	
	public GCMService(Activity activity) {
		this.activity = activity;
	}
	
	public Activity getActivity() {
		return activity;
	}

	//call PlayServices Lib
	public GCMState startGCM(){
		// Adds no steps of its own; the result is exactly that of openGCM.
		return openGCM();
	}
	//檢查環境是否支援
	public GCMState openGCM(){
		//檢查RegApp，供更新RegApp或檢查紀錄參考
		if (D) {
			// Only reads and logs the stored server-registration flag; the flag does not affect
			// the returned state.
			boolean hasRegistered = hasRegisterToAppServer();
			Log.d(TAG, "cch openGCM(): "+hasRegistered);
		}
		
		// checkPlayServices may show an error dialog as a side effect, so this call belongs on the
		// UI thread.
		PlayServicesState gPlayServicesState = checkPlayServices();
		switch(gPlayServicesState){
		case SUPPROT:
			if(D)Log.d("cch","cch getRIDandSendRID");
			return GCMState.AVAILABLE;
		case NEED_PLAY_SERVICE:
			if(D)Log.d("cch","cch NEED_PLAY_SERVICE");
			return GCMState.PLAY_SERVICES_NEED_PLAY_SERVICE;
		default:
			if(D)Log.d("cch", "cch PLAY_SERVICES_UNSUPPORT");
			return GCMState.PLAY_SERVICES_UNSUPPORT;
		}
	}

	/**
	* 取得目前的RegistrationId
	* @return RegistrationId
	*/
	public String getRegistrationId() {
		//判斷是否需要註冊
		final SharedPreferences prefs = getGCMPreferences();
	    // An "" default means a missing entry and a stored empty ID are handled alike: both return
	    // "" so the caller knows it must register.
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	    	//無記錄，需註冊GCM
	        return "";
	    }
	    //檢查版本 是否與上次註冊的版本相同
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    // A stored ID is discarded after an app update. For example, an ID saved under version 12
	    // while the app now reports 13 returns "". A missing version entry reads as
	    // Integer.MIN_VALUE, which differs from any ordinary version code.
	    int currentVersion = getAppVersion();
	    if (registeredVersion != currentVersion) {
	        //版本不相同，需註冊GCM
	        return "";
	    }
	    //無需註冊GCM
	    return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	@SuppressWarnings("deprecation")
	public int getAppVersion() {
	    try {
	        // versionCode is deprecated on newer platforms, hence the SuppressWarnings; the app's
	        // own package is always installed, so the checked exception is rethrown unchecked and
	        // callers need no handler.
	        PackageInfo packageInfo = activity.getPackageManager()
	                .getPackageInfo(activity.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	public boolean hasRegisterToAppServer(){
		//判斷Gcm AppServer註冊成功
		final SharedPreferences prefs = getGCMPreferences();
	    // False both when no report has been attempted and when the last attempt failed, since
	    // gcmSendRegistrationIdToAppServer stores either outcome.
	    boolean result = prefs.getBoolean(PROPERTY_REG_RESULT, false);
	    return result;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences() {
		if (D)Log.d("cch", "activity.getClass().getSimpleName() = " + activity.getClass().getSimpleName());
		if (D)Log.d("cch", "Context.MODE_PRIVATE = " + Context.MODE_PRIVATE);
		// The file is private to the app and keyed by the activity class, so the ID, version and
		// result flag live together in one place per activity class.
		return activity.getSharedPreferences(activity.getClass().getSimpleName(),
	            Context.MODE_PRIVATE);
	}

	/**
	 * 檢查裝置是否安裝GooglePlayService
	 * @return 支援狀態
	 */
	public PlayServicesState checkPlayServices() {
		// Returns ConnectionResult.SUCCESS or an error code, which the two branches below sort
		// into recoverable and unrecoverable.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// The dialog is shown and the method returns at once; it does not wait for the
				// user to resolve the problem.
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				return PlayServicesState.NEED_PLAY_SERVICE;
			} else {
				return PlayServicesState.UNSUPPORT;
			}
		}
		return PlayServicesState.SUPPROT;
	}

	/**
	 * 向GCM 註冊
	 */
	private void registerInBackground() {
		new AsyncTaskRegister().execute();
	}
	private  final class AsyncTaskRegister extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			return "";
		}
		@Override
		protected void onPostExecute(String registrationId) {
	    }		
	}
	/**
	 * Sends the registration ID to app server over the network.
	 * @param regid 註冊ID
	 */
	public boolean gcmSendRegistrationIdToAppServer(String regid) {
		// Stays false unless invokeAppverWS returns without throwing; any exception, including a
		// timeout, leaves the result false.
		boolean boolSentRegID = false;
		if(D)Log.d("GCMService", "cch android_id: "+Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(), 
				Settings.Secure.ANDROID_ID));

		try {
			String psURL = "psPushRegDevice.svc/xml/";
			String psQry = "";
			// Builds the request path segments. For regid "abc" and version code 7, the full path
			// passed below is "psPushRegDevice.svc/xml/abc/7/Android/".
			psQry = regid + "/" + getAppVersion() + "/" + "Android" + "/";
			ToWebService.invokeAppverWS(psURL + psQry);
			boolSentRegID = true;
		} catch (SocketTimeoutException exTO) {
			exTO.printStackTrace();
			if(D)Log.d(TAG, "cch Provider webservice timeout");
		}catch (Exception e) {
			e.printStackTrace();
			//error
			if(D)Log.d(TAG, "cch Provider webservice exception");
		}
		//回傳註冊結果
		storeRegistAppResult(boolSentRegID);
		// The outcome has already been stored before this return, so hasRegisterToAppServer
		// reflects the latest attempt, success or failure.
		return boolSentRegID;
	}

	
	/**
	 * 儲存GCM(Google Cloud Message)註冊後的ID與APP版本號
	 */
	private void storeRegistrationId(String regid) {
	    final SharedPreferences prefs = getGCMPreferences();
	    // Storing the version code with the ID is what lets getRegistrationId reject the ID after
	    // an app update.
	    int appVersion = getAppVersion();
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regid);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
	/**
	 * 儲存向AppServer 註冊結果
	 */
	private void storeRegistAppResult(boolean boolSentRegID) {
	    final SharedPreferences prefs = getGCMPreferences();
	    SharedPreferences.Editor editor = prefs.edit();
	    // Overwrites any earlier result, so a failed attempt clears an earlier success.
	    editor.putBoolean(PROPERTY_REG_RESULT, boolSentRegID);
	    editor.commit();
	}

	/**
     * 傳送本地端提示，status bar會有icon、文字，太久沒看會跑掉。
     * @param cx Context
     */
    public static void sendLocalNotification(Context cx, final int androidMessageId, 
    		int drawableSmallIcon, String titleStr, String msgStr, 
    		String ticketStr, boolean cancelWhenResp, PendingIntent pending) {
    	// 1. Create/Retrieve Notification Manager for in-app messaging
    	NotificationManager notificationManager = (NotificationManager) 
    			cx.getSystemService(Context.NOTIFICATION_SERVICE);

    	// 2. Create Notification with Notification Builder
    	NotificationCompat.Builder builder =
    			new NotificationCompat.Builder(cx, notificationChannel(cx, true))
    	.setSmallIcon(drawableSmallIcon)
    	.setContentTitle(titleStr)
    	.setContentText(msgStr)
    	.setAutoCancel(cancelWhenResp)
    	.setContentInfo(ticketStr)
    	.setDefaults(NotificationCompat.DEFAULT_ALL);

    	// Messages longer than 10 characters get BigTextStyle so the expanded view shows the whole
    	// text; an 11-character message is expanded, a 10-character one is not.
    	if(msgStr.length() > 10){
    		// 2B. Use BigText to avoid cutting off long messages
    		NotificationCompat.BigTextStyle bigTextStyle =
    				new NotificationCompat.BigTextStyle();
    		bigTextStyle.bigText(msgStr);

    		builder.setStyle(bigTextStyle);
    	}


    	// 3. Set auto cancel and content intent
    	builder.setAutoCancel(cancelWhenResp);
    	// The PendingIntent fires when the user taps the notification; with auto-cancel set, the
    	// tap also removes it.
    	builder.setContentIntent(pending);

    	//4. Dispatch Notification
    	notificationManager.notify(androidMessageId, builder.build());
		// Pre-increment so the badge shows the new total, e.g. a count of 0 becomes 1 after the
		// first notification. The static count is shared with MyFirebaseMessagingService, which
		// reads it as the notification id before this call.
		ShortcutBadger.applyCount(cx, ++MyApplication.badgeCount);

    }
    /**
     * 傳送本地端提示，status bar會有icon、文字，太久沒看會跑掉。
     * @param cx Context
     */
    public static void sendLocalNotificationNoSound(Context cx, final int androidMessageId, 
    		int drawableSmallIcon, String titleStr, String msgStr, 
    		String ticketStr, boolean cancelWhenResp, PendingIntent pending) {
    	// 1. Create/Retrieve Notification Manager for in-app messaging
    	NotificationManager notificationManager = (NotificationManager) 
    			cx.getSystemService(Context.NOTIFICATION_SERVICE);

    	// 2. Create Notification with Notification Builder
    	NotificationCompat.Builder builder =
    			new NotificationCompat.Builder(cx, notificationChannel(cx, false))
    	.setSmallIcon(drawableSmallIcon)
    	.setContentTitle(titleStr)
    	.setContentText(msgStr)
    	.setAutoCancel(cancelWhenResp)
    	.setContentInfo(ticketStr);

    	// No setDefaults here, so below API 26 no default sound, vibration or lights are added; on
    	// API 26 and later the low-importance channel keeps the notification silent.
    	if(msgStr.length() > 10){
    		// 2B. Use BigText to avoid cutting off long messages
    		NotificationCompat.BigTextStyle bigTextStyle =
    				new NotificationCompat.BigTextStyle();
    		bigTextStyle.bigText(msgStr);

    		builder.setStyle(bigTextStyle);
    	}


    	// 3. Set auto cancel and content intent
    	builder.setAutoCancel(cancelWhenResp);
    	builder.setContentIntent(pending);

    	//4. Dispatch Notification
    	notificationManager.notify(androidMessageId, builder.build());
		// Raises the same shared badge count as the sound variant.
		ShortcutBadger.applyCount(cx, ++MyApplication.badgeCount);
    }

    /**
     * 推播訊息的通知頻道 (API 26+, where the channel decides the sound): one with sound, one silent.
     */
    private static String notificationChannel(Context cx, boolean sound) {
    	// Two fixed channel ids, one per sound choice; the builder needs an id on every API level.
    	String id = sound ? "FCM" : "FCM_NO_SOUND";
    	// Channels exist only from API 26; below that, the id is passed to the builder and not
    	// used. Re-creating an existing channel does not reset the importance the user has set for
    	// it, so calling this for every notification is harmless.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		NotificationChannel channel = new NotificationChannel(id, sound ? "推播訊息" : "推播訊息(無聲)",
    				sound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
    		((NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    	}
    	return id;
    }
}
