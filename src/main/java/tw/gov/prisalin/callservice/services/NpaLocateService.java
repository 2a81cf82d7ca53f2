package tw.gov.prisalin.callservice.services;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import java.text.DecimalFormat;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.util.Util;

/**
 * Answers one location request per start by sending MSG_LOC to the main activity handler, with the
 * status code in arg1 and the current time in obj.
 */
public class NpaLocateService extends Service {
	private static final String TAG = "110Report: LocateService";
	private static final boolean D = false;
	
	/** 
	 * ----------MESSAGE----------
	 * 主程式訊息代碼：警用定位
	 */
	public static final int MSG_LOC = 0x11170;
	/**
	 * ----------MESSAGE----------
	 * 主程式訊息代碼：警用定位結束
	 */
	public static final int MSG_LOC_DESTROY = 0x11171;

	private LocationManager lms;
	private String bestProvider = LocationManager.GPS_PROVIDER;
	private Location loc;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) return;
		
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			
			//使用 native 方法定位
			locationServiceInitial();
		
			// The last known fix is accepted only if it is under 180 s old. Otherwise arg1 is 4,
			// and the phone number and area checks never run.
			if (loc != null &&
				(System.currentTimeMillis() - loc.getTime()) < 180 * 1000) {
				Bundle bl = new Bundle();
				bl.putLong("time", loc.getTime());
				bl.putDouble("longitude", loc.getLongitude());
				bl.putDouble("latitude", loc.getLatitude());
				bl.putInt("accuracy", (int)loc.getAccuracy());
				
				this.sendMessgae(this.getLocation(bl));
			} else {
				Message msg = Message.obtain();
		        msg.what = MSG_LOC;
		        msg.arg1 = 4; //定位錯誤
		        msg.obj = Util.getNowDateTime();

		        if (EventHandler.mainActivityHandler != null) { 
		        	EventHandler.mainActivityHandler.sendMessage(msg);
		        }
			}
		} else {
			//使用傳入的定位資料
			this.sendMessgae(this.getLocation(bundle));
		}
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		//Change Message
		Message msg = Message.obtain();
        msg.what = MSG_LOC_DESTROY;
        
        //Send MessageService
        if (EventHandler.mainActivityHandler != null) {
        	EventHandler.mainActivityHandler.sendMessage(msg);
        }
	}
	
	/**
	 * Returns the first box that contains the point: 1 main island, 2, 3 or 4 for the islands
	 * below, or 0 for none. Each box is centre ± half-width in degrees. Example: (121.5, 25.0)
	 * gives |0.48| <= 1.0898 and |1.40| <= 1.8017, so 1.
	 */
	private int locInTaiwanArea(double longitude, double latitude) { //判定座標是否正確
		int r = 0;
		
		//本島
		if (Math.abs(longitude - 121.017552) <= 1.089800 && Math.abs(latitude - 23.598592) <= 1.801701) r = 1;
		//金門
		if (r == 0 && 
			Math.abs(longitude - 118.344441) <= 0.153896 && 
			Math.abs(latitude - 24.458276) <= 0.092816		
			) r = 2;
		//澎湖
		if (r == 0 && 
			Math.abs(longitude - 119.519120) <= 0.305994 &&
			Math.abs(latitude - 23.492074) <= 0.405419
			) r = 3;
		//馬祖
		if (r == 0 && 
			Math.abs(longitude - 119.972306) <= 0.107164 &&
			Math.abs(latitude - 26.206765) <= 0.123928
			) r = 4;
		
		return r;
	}

	private void locationServiceInitial() {
	    lms = (LocationManager) getSystemService(LOCATION_SERVICE); //取得系統定位服務

	    Criteria criteria = new Criteria();                       //資訊提供者選取標準 
	    criteria.setAccuracy(Criteria.ACCURACY_FINE);             //設定為最大精度
	    criteria.setAltitudeRequired(false);                      //不要求海拔 
	    criteria.setBearingRequired(false);                       //不要求方位 
	    criteria.setCostAllowed(true);                            //允許有花費
	    criteria.setPowerRequirement(Criteria.POWER_LOW);         //低功耗
	    
	    // With enabledOnly true this returns null when no provider is enabled. loc then keeps the
	    // value from an earlier start unless the network fallback replaces it.
	    bestProvider = lms.getBestProvider(criteria, true); //取 criteria 較佳的資訊提供者
	    
	    if (bestProvider != null) {
	        loc = lms.getLastKnownLocation(bestProvider);       //使用 native 定位 
	    }
	        
	    if (loc == null) { //使用 network 定位
	        loc = lms.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    }
	}
	
	/**
	 * Status codes: 0 no 10-digit "09" phone number, 1 ok, 2 accuracy over 3000 m or negative, 3
	 * outside all boxes, 4 no location bundle, 5 fix older than 180 s. Checks run in this order
	 * and the first failure wins.
	 */
	private Bundle getLocation(Bundle bundle) {
		Bundle bl = new Bundle();

		if (Util.phoneNumber != null && 
			!Util.phoneNumber.equals("") &&
			Util.phoneNumber.length() == 10 && 
			Util.phoneNumber.indexOf("09") == 0 //開頭是 09
			) {
			//local 變數
			double longitude;
			double latitude;
			int accuracy;
			long time;
			String phoneNumber;
			String uKey;
			String nowTime;
			
			int status = 0; //定位狀態
			
			//回傳訊息通知
			if (bundle != null) {
				time		= bundle.getLong("time");
				nowTime		= Util.getNowDateTime();
				longitude	= bundle.getDouble("longitude");
				latitude	= bundle.getDouble("latitude");
				accuracy	= bundle.getInt("accuracy");
	
				// "##" has no grouping, so 3000 gives "3000". "#.######" keeps at most six
				// decimals and drops trailing zeros, so 121.500000 gives "121.5".
				DecimalFormat df1 = new DecimalFormat("##");
				DecimalFormat df2 = new DecimalFormat("#.######");
				String strAccuracy	= df1.format(accuracy);
				String strLongitude	= df2.format(longitude);
				String strLatitude	= df2.format(latitude);
				
				//設定變數及狀態
				//誤差值:accuracy, 誤差值的單位為公尺
				phoneNumber = Util.phoneNumber;
				uKey = this.getResources().getString(R.string.longstr2);
				// Status 1 is stored before the checks so that statuses 2, 3 and 5 still carry all
				// location fields. Only statuses 0 and 4 return a bundle holding just "status".
				status = 1;
			
				bl.putString("locTime", nowTime);
				bl.putString("strPhone_No", phoneNumber);
				bl.putString("strApp_Lat", strLatitude);
				bl.putString("strApp_Lon", strLongitude);
				bl.putString("strRadius", strAccuracy);
				bl.putString("uKey", uKey);
				bl.putInt("status", status); 
				
				if ((System.currentTimeMillis() - time) > 180* 1000) {
					status = 5; //座標接收太緩慢
					bl.putInt("status", status); 
					return bl;
				}
				
				// The accuracy was truncated to whole metres by the int cast in onStart.
				if (accuracy <= 3 * 1000 && accuracy >= 0) {
					status = 1;
				} else {
					status = 2; //定位誤差値較大
					bl.putInt("status", status); 
					return bl;
				}
	
				//過濾座標正確值
				if (locInTaiwanArea(longitude, latitude) == 0) {
					status = 3;
					bl.putInt("status", status); 
				}
			} else {
				status = 4; //定位錯誤
				bl.putInt("status", status); 
			}
		} else {
			//無手機號碼 or 格式非 09xxxxxxxx
			bl.putInt("status", 0); 
		}

		return bl;
	}
	
	private void sendMessgae(Bundle bl) {
		//Change Message
		Message msg = Message.obtain();
        msg.what = MSG_LOC;
        // The status is copied into arg1 so receivers can branch without reading the bundle.
        msg.arg1 = bl.getInt("status");
        msg.obj = Util.getNowDateTime();
        msg.setData(bl);

        //Send MessageService
        if (EventHandler.mainActivityHandler != null) {
        	EventHandler.mainActivityHandler.sendMessage(msg);
        }
	}
	
}
