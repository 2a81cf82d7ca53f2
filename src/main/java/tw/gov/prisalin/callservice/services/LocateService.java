/*
 * Keeps one location listener on the GPS and network providers and answers each start request with
 * the listener's latest fix. onCreate obtains the LocationManager and registers the listener; each
 * onStart reads a LocateReq from the intent, looks up the reply Handler by its ID and sends one
 * MSG_LOC message whose arg1 gives the outcome. The outcomes are: providers off, no fix yet, fix
 * older than the timeout, or fix delivered. onDestroy unregisters the listener and, if a request
 * arrived, tells that request's handler the service is gone. The manager and listener are static,
 * so they outlive a single service instance until onDestroy clears them.
 */
package tw.gov.prisalin.callservice.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.modules.LocateListener;
import tw.gov.prisalin.callservice.services.entities.LocateReq;
import tw.gov.prisalin.callservice.services.entities.LocateResp;

/**
 * 裝置位置資訊取得服務，使用GoogleLocateServicesManager物件進行管理。
 *啟動服務時依設定的參數進行動作，底下說明動作與timeout的影響
 *timeout == 0=不需要等待，有資料馬上回報，無資料回傳錯誤。
 *timeout > 0 = 最近的資料如果少於timeout，有資料傳回否則回傳逾時訊息。
 */
public class LocateService extends Service{
	private final static String TAG = MyApplication.appTag + " : LocateService";
	
	private final static boolean D = false;
	//位置定位回應訊息
	public final static int MSG_LOC = 21000;
	public final static int MSG_LOC_START = 21001;
	public final static int MSG_LOC_GOT = 21002;
	public final static int MSG_LOC_END = 21003;
	public final static int MSG_LOC_DESTROY = 21004;
	public final static int MSG_LOC_INVALID = 21005;//timeout == 0
	public final static int MSG_LOC_EXPIRED = 21006;//timeout > 0
	public final static int MSG_LOC_INVALIDREQ = 21007;
	public final static int MSG_LOC_PROVIDERINVALID = 21008;
	
	//服務狀態
	private final static int STATE_INIT = 0;
	private final static int STATE_RUNNING = 1;
	private final static int STATE_STOPRUNNING = 2;
	private final static int STATE_CREATED = 3;
	private final static int STATE_START = 3;
	private final static int STATE_DESTROYED = 0;
	private static int vState = STATE_INIT;
	
	/**
	 * Static, so they are shared by every instance of the service and cleared only in
	 * releaseLocateListener.
	 */
	private static LocationManager lms 				= null;
	private static LocateListener loclistener		= null;

	private LocateReq req = null;
	/** 取得Location Manager物件 */
	private void _getLocationManager(){
		// Uses the application context, so the manager is not tied to this service instance.
		if (lms == null)
			lms = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * 檢查GPS 與 Network 是否啟動
	 * @return boolean
	 */
	private boolean _checkLocationProvider(){
		//GPS or Wireless 訊號搜尋開啟成功才回應
		if (!lms.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
			!lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				return false;
		// False only when GPS and network location are both disabled; either provider alone is
		// enough.
		return true;
	}
	
	/**
	 * Registers for network (where the device has it) and GPS updates at most every 1000 ms, with
	 * a 0 m minimum distance. The null check keeps it from registering twice.
	 */
	private void getLocateListener(){
		if (loclistener == null) {
			loclistener = new LocateListener();
			// The network provider may be absent on some devices, so it is registered only when
			// present, while GPS is registered unconditionally.
			if (lms.getProvider(LocationManager.NETWORK_PROVIDER) != null)
				lms.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, loclistener);
			lms.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, loclistener);
		}
	}
	
	private void releaseLocateListener(){
        if (loclistener != null) {
            lms.removeUpdates(loclistener);
            loclistener = null;
			// lms is cleared as well, so the next onCreate fetches the manager again; nothing is
			// cleared when no listener was registered.
			lms = null;
		}
	}
	
	/**
	 * Relay 定位回應訊息
	 * @param handler handler
	 * @param respCode respCode
	 * @param locateResp locateResp
	 */
	private void sendMessgae(Handler handler, int respCode, LocateResp locateResp){
		// obj is null for MSG_LOC_DESTROY and for every failure code, so receivers must check arg1
		// before using the location.
		Message msg = Message.obtain();
		msg.what = MSG_LOC;
		msg.arg1 = respCode;
		msg.obj = locateResp;
		
		// If EventHandler has no handler for the ID, the reply is dropped without notice.
		if (handler != null){
			if (D) Log.e(TAG, "Send Handler msg, respCode = " + respCode);
			handler.sendMessage(msg);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; clients cannot bind to it.
		return null;
	}
	@Override
	public void onCreate() {
		//Start Location Manager
		_getLocationManager();
		//Start Location Listener
		getLocateListener();

		if (D) Log.e(TAG, "LocateService onCreate(), vState = " + vState);
	}

	/**
	 * 依請求回報目前的經緯度。<p>
	 * timeout == 0=不需要等待，有資料馬上回報，無資料回傳錯誤。<br>
	 * timeout > 0 = 最近的資料如果少於timeout，有資料傳回否則回傳逾時訊息。
	 * 
	 * @param intent 帶有LocateReq的Intent
	 * @param startId startId
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (D) Log.e("LocateService", "LocateService onStart()");

		// A start without an intent, such as a system restart, sends no reply because there is no
		// handler ID to answer.
		if (intent == null){
			return;
		}
		
		// Each request replaces the field, so only the latest request's handler gets
		// MSG_LOC_DESTROY on destroy.
		if ((req = (LocateReq)intent.getParcelableExtra(EventHandler.locateService)) == null){
			return;
		}
		
		if (D)Log.e("LocateService", "location timeout = " + req.getTimeout());
		if (D)Log.e("LocateService", "location toHandler = " + req.getToHandler());
		
		//取出要回傳訊息的Handler
		LocateResp locateResp = new LocateResp();
		Handler fromHandler = EventHandler.getHandler(req.getToHandler());
		locateResp.setFromHandler(fromHandler);
		
		if (_checkLocationProvider() == false){
			if (D)Log.e("LocateService", "location check = NOT Available");
			locateResp.setLocation(null);
			sendMessgae(fromHandler, MSG_LOC_PROVIDERINVALID, locateResp);
			return;
		}
		
		if (D)Log.e("LocateService", "location check = Available");
		
		// Until the listener's first fix arrives, every request gets MSG_LOC_INVALID, whatever its
		// timeout.
		if (loclistener == null || loclistener.getLocation() == null){
			if (D)Log.e("LocateService", "location not ready");
			
			locateResp.setLocation(null);
			sendMessgae(fromHandler, MSG_LOC_INVALID, locateResp);
			return;
		}
		
		if (req.getTimeout() > 0){
			// The fix time and the current time are both wall-clock milliseconds. With a timeout
			// of 180000, a fix taken 200000 ms ago gives MSG_LOC_EXPIRED and one taken 60000 ms
			// ago is delivered. A timeout of 0 skips this check, so any fix is sent.
			if (System.currentTimeMillis() - loclistener.getLocation().getTime() > req.getTimeout()){
				if (D)Log.e("LocateService", "location Timeout");
				locateResp.setLocation(null);
				sendMessgae(fromHandler, MSG_LOC_EXPIRED, locateResp);
				return;
			}
		}
		
		//傳遞Location
		if (D)Log.e("LocateService", "location OK");
		// The listener's current Location is passed on as is, so the receiver gets the same object
		// the listener holds.
		locateResp.setLocation(loclistener.getLocation());
		sendMessgae(fromHandler, MSG_LOC_GOT, locateResp);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (D)Log.d("LocateService", "locateService onDestroy");
		
		if (D)Log.e("LocateService", "vState = " + vState);
		
		//Release Location Listener
		releaseLocateListener();
				
		// Only a service that handled at least one valid request announces its destruction; the
		// handler ID comes from the last request.
		if (req != null)
			sendMessgae(EventHandler.getHandler(req.getToHandler()), MSG_LOC_DESTROY, null);
		req = null;
	}

}
