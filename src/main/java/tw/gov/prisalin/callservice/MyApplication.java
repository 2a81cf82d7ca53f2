/*
 * Holds process-wide state: a static application context, a device identifier, the analytics
 * objects and flags for warnings meant to show once. onCreate stores the context and registers the
 * lifecycle helper with an empty foreground listener. Then, only if the phone state permission is
 * granted, it reads a device id and starts analytics. The input-warning and skip-register flags
 * live in the private "report" preferences, while the SIM-warning flag is kept only in memory and
 * resets on each launch. getDefaultTracker creates the tracker lazily when onCreate returned
 * early.
 */
package tw.gov.prisalin.callservice;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {
	/**
	 * Assigned at the start of onCreate; getAppContext returns null before that.
	 */
	private static Context context;
	public static int badgeCount;
    public static String appTag = "NpaCallService";
	public static String device_id;
	public static String nowCityCode;
	public static String nowCityName;


	private static GoogleAnalytics sAnalytics;
	private static Tracker sTracker;
	
	public String paraNewNvSeqNo = "0";
	public int screenWidth = 0, screenHeight = 0;
	
	public String nV05A01Q_SelectedPlaceNmString = "";
	public String nV05A01Q_SelectedPlaceCdString = "";
	public String nV02B03M_SelectedNameListSeq = "";

	public boolean simwarningShowOnce = false;
	public boolean inputwarningShowOnce = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		MyApplication.context = getApplicationContext();
		simwarningShowOnce = false;
		inputwarningShowOnce = false;

		// The listener body is empty, so only ActivityLifeCycleHelper's own background handling
		// takes effect.
		ActivityLifeCycleHelper.init(this).setOnEnterForegroundListener(new ActivityLifeCycleHelper.OnEnterForegroundListener() {
				@Override
				public void onEnterForeground() {
				}
			}
		);

		TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		// Without the phone state permission no device id is read and analytics is not started
		if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
			// Because of this early return, device_id, analytics() and tracker() stay null until
			// getDefaultTracker is called.
			return;
		}else{
			// Above API 28 the ANDROID_ID setting is used, since getDeviceId is restricted for
			// ordinary apps from API 29. Older versions prefer the telephony device id and fall
			// back to ANDROID_ID when it is null.
			if(Build.VERSION.SDK_INT > 28){
				try{
					device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
				}catch (Exception e) { }
			}
			else{
				if(tManager.getDeviceId() != null){
					device_id = tManager.getDeviceId();
				}else{
					device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
				}
			}
		}
		
		sAnalytics = GoogleAnalytics.getInstance(this);
        sTracker = sAnalytics.newTracker("UA-00000000-0");
        sTracker.enableExceptionReporting(true);
        sTracker.enableAdvertisingIdCollection(true);
        sTracker.enableAutoActivityTracking(true);

		// Sends one screen-view hit with custom dimension 1 set to null.
		sTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, null).build());
	}
	
	public void setInputShowOnce (boolean inputValue) {
		// commit blocks until the write finishes, so a following getInputShowOnce call sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences("report", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("inputwarningShowOnce", inputValue);
		editor.commit();
	}

	public void setInputSkipRegister (boolean inputValue) {
		SharedPreferences prefs = getSharedPreferences("report", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("inputwarningSkipRegister", inputValue);
		editor.commit();
	}

	public void setSimShowOnce (boolean simValue) {
		// Unlike the input flags, this one is not persisted, so it is false again after onCreate.
		simwarningShowOnce = simValue;
	}
	
	public boolean getInputShowOnce () {
		SharedPreferences prefs = getSharedPreferences("report", Context.MODE_PRIVATE);
		return prefs.getBoolean("inputwarningShowOnce", false);
	}
	public boolean getInputSkipRegister () {
		SharedPreferences prefs = getSharedPreferences("report", Context.MODE_PRIVATE);
		return prefs.getBoolean("inputwarningSkipRegister", false);
	}

	public boolean getSimShowOnce () {
		return simwarningShowOnce;
	}
	
    public static Context getAppContext() {
        return MyApplication.context;
    }
    
    public static GoogleAnalytics analytics() {
        return sAnalytics;
    }

    public static Tracker tracker() {
        return sTracker;
    }

    /**
     * synchronized stops two callers from both creating a tracker, and the tracker gets the same
     * settings that onCreate applies.
     */
    synchronized public Tracker getDefaultTracker() {
        if (sTracker == null) {
            if (sAnalytics == null) {
                sAnalytics = GoogleAnalytics.getInstance(this);
            }
            sTracker = sAnalytics.newTracker("UA-00000000-0");
            
            sTracker.enableExceptionReporting(true);
            sTracker.enableAdvertisingIdCollection(true);
            sTracker.enableAutoActivityTracking(true);
        }
        return sTracker;
    }
	
}
