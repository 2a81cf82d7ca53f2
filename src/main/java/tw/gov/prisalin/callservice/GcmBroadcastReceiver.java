/*
 * A wakeful broadcast receiver whose onReceive only reads the incoming intent's extras.
 */
package tw.gov.prisalin.callservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	public static final int NOTIFICATION_ID = 0;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getExtras();
	}
}
