package utility.dataprocess;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import tw.gov.prisalin.callservice.services.NpaLocateService;

/**
 * 送出 GPS 資訊: the emergency location report sent just before 110 is dialled.
 *
 * The work is done by the existing services: this thread starts NpaLocateService, which checks the
 * phone number and the fix and reports MSG_LOC (with the strPhone_No / strApp_Lat / strApp_Lon /
 * strRadius / uKey bundle) to EventHandler.mainActivityHandler; the handler then hands that bundle
 * to LocationService, which uploads it (InsertGPSDataIntoDB).
 *
 * When the home screen holds a fix younger than 180 s (NpaCallActivity.locationB), that fix is
 * passed to the service as {time, longitude, latitude, accuracy}; otherwise the service uses the
 * last known location itself.
 */
public class SendGPSDataWS extends Thread {
	private static final String TAG = "SendGPSDataWS";

	// 定位資料有效時間 (與 NpaLocateService 相同)
	private static final long MAX_FIX_AGE = 180 * 1000;

	private Context context;

	public SendGPSDataWS(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		if (context == null) return;

		try {
			Intent intent = new Intent(context, NpaLocateService.class);

			// 使用主畫面已取得的定位資料
			Location loc = NpaCallActivity.locationB;
			if (loc != null && (System.currentTimeMillis() - loc.getTime()) < MAX_FIX_AGE) {
				Bundle bl = new Bundle();
				bl.putLong("time", loc.getTime());
				bl.putDouble("longitude", loc.getLongitude());
				bl.putDouble("latitude", loc.getLatitude());
				bl.putInt("accuracy", (int) loc.getAccuracy());
				intent.putExtras(bl);
			}

			context.startService(intent);
		} catch (Exception e) {
			// e.g. IllegalStateException when the app may not start services in the background
			Log.e(TAG, "send GPS data failed", e);
		}
	}
}
