/*
 * Starts and stops the location service and the reverse-geocoding service for a caller. Each start
 * packs a request object into the intent under an EventHandler key and starts the service; the
 * request carries the reply handler's event ID plus a timeout or a location. Replies go to the
 * handler that EventHandler resolves from that ID, not to this object.
 */
package tw.gov.prisalin.callservice.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.services.entities.AsynGoogleAddressReq;
import tw.gov.prisalin.callservice.services.entities.LocateReq;

/**
 * 裝置位置資訊管理物件
 */
public class GoogleLocateServicesManager {
	private final static String TAG = MyApplication.appTag + " : GoogleLocateServicesManager";
	private final static boolean D = false;
	/**
	 * 180 * 1000 ms is 3 minutes; this default applies only when the two-argument constructor is
	 * used.
	 */
	int mTimeout = 180*1000;
	/**
	 * An EventHandler handler ID, not a Handler; the services look up the actual Handler from it.
	 */
	int mHandler;
	Context mContext;

	/**
	 * 裝置位置資訊管理物件
	 * @param context Context
	 * @param timeout 使用timeout 毫秒拿最近的位置資訊
	 * @param handlerEventId 從EventHandler取得回應訊息handler的ID
	 */
	public GoogleLocateServicesManager(Context context,  int timeout, int handlerEventId) {
		mContext = context;
		mTimeout = timeout;
		mHandler = handlerEventId;
	}
	/**
	 * 裝置位置資訊管理物件，以方便取得最近位置或取得即時位置
	 * @param context Context
	 * @param handlerEventId 從EventHandler取得回應訊息handler的ID
	 */
	public GoogleLocateServicesManager(Context context,  int handlerEventId) {
		mContext = context;
		mHandler = handlerEventId;
	}
	
	/**
	 * 開啟GPS與Network訊號搜尋服務，若啟動前搜尋到位置資訊有設定timeout則不會立即回應。
	 */
	public void startLocateService(){
		Intent it = new Intent(mContext, LocateService.class);
		// A fresh request is built on every call, so a service that is already running receives a
		// new onStart with the current timeout and handler ID.
		LocateReq thread = new LocateReq();
		thread.setTimeout(mTimeout);
		thread.setToHandler(mHandler);
		
		it.putExtra(tw.gov.prisalin.callservice.EventHandler.locateService, thread);
		
		mContext.startService(it);
	}
	
	/**
	 * 結束GPS與Network訊號搜尋服務
	 */
	public void stopLocateService(){
		Intent it = new Intent(mContext, LocateService.class);
		// Stopping LocateService makes it unregister its listener and, if it had a request, send
		// MSG_LOC_DESTROY to that request's handler.
		mContext.stopService(it);
	}
	
	/**
	 * 開啟Google Apps經緯度反查地址服務。
	 */
	public void startAsynGoogleAddressService(Location location){
		// With a null location nothing is started and no reply is sent to the handler.
		if (location == null)
			return;
		
		Intent it = new Intent(mContext, AsynGoogleAddressService.class);
		AsynGoogleAddressReq req = new AsynGoogleAddressReq();
		req.setToHandler(mHandler);
		req.setLocation(location);
		
		it.putExtra(tw.gov.prisalin.callservice.EventHandler.asynGoogleAddressService, req);
		
		mContext.startService(it);
	}
	
	/**
	 * 結束Google Apps經緯度反查地址服務。
	 */
	public void stopAsynGoogleAddressService(){
		Intent it = new Intent(mContext, AsynGoogleAddressService.class);
		mContext.stopService(it);
	}
}
