/*
 * Turns a location into a postal address by calling Android's Geocoder on a background thread, one
 * request at a time. Each start intent carries a parcelable request under
 * EventHandler.asynGoogleAddressService. It is started at once or, while a lookup runs, added to a
 * static queue. The worker checks the location and the network, geocodes, and posts a status plus
 * response to m_handler. m_handler relays it to the requester's handler and then starts the next
 * queued request or stops. The queue, state and thread fields are static and shared by every
 * instance.
 */
package tw.gov.prisalin.callservice.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.services.entities.AsynGoogleAddressReq;
import tw.gov.prisalin.callservice.services.entities.AsynGoogleAddressResp;

/**
 * get google service address by LocationData 
 *
 */
public class AsynGoogleAddressService extends Service {
	private static final boolean D = false;
	private static final String TAG = MyApplication.appTag + " : " + AsynGoogleAddressService.class.getSimpleName();
	
	public static final int MSG_GADDR = 12000;
	public static final int MSG_GADDR_START = MSG_GADDR + 1;
	public static final int MSG_GADDR_POST = MSG_GADDR + 2;
	public static final int MSG_GADDR_POSTED = MSG_GADDR + 3;
	public static final int MSG_GADDR_END = MSG_GADDR + 4;
	public static final int MSG_GADDR_DESTROY = MSG_GADDR + 5;
	public static final int MSG_GADDR_INVALIDDATA = MSG_GADDR + 6;
	public static final int MSG_GADDR_NETWORKINVALID = MSG_GADDR + 7;
	
	private static final int STATE_INIT = 0x00;
	private static final int STATE_RUNNING = 0x01;
	private static final int STATE_STOPRUNNING = 0x02;
	private static final int STATE_CREATED = 0x03;
	private static final int STATE_DESTROYED = 0x00;
	private static final int STATE_START = 0x03;
	 
	/**
	 * Pending requests in arrival order; m_handler takes one after each finished lookup.
	 */
	private static Queue<AsynGoogleAddressReq> m_queue = new LinkedList<AsynGoogleAddressReq>();
	private static int vState = STATE_INIT;
	private static Thread m_Thread = null;
	private static int threadNum = 0;
	private AsynGoogleAddressReq req = null;
	
	/**
	 * Returns the first address Geocoder finds for the location, or null if the location is null,
	 * nothing is found, or the lookup throws.
	 */
	private Address getAddressbyGeoPoint(Context context, Location loc) {
		Address addr = null;
		if (loc != null) { 
			try {
				Locale locale = Locale.getDefault(); 
				Geocoder coder = new Geocoder(context, locale); 
				// Geocoder may block on network I/O, which is why this runs only from the worker
				// thread; maxResults 1 keeps at most one candidate.
				List<Address> addrs = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1); 
				if (addrs.size() > 0) {
					addr = addrs.get(0); 
				} 
			} catch (Exception ex) { 
					addr = null;  
			} 
		} 
		return addr; 
	}
	
	private class AsynGoogleAddressCall implements Runnable {
		private AsynGoogleAddressReq wsreq;
		public AsynGoogleAddressCall(AsynGoogleAddressReq req) {
			wsreq = req;
		}
		
		public void run() {
			// Posts nothing for a null request; onStart and the queue only hand over non-null
			// requests.
			if (wsreq == null) {  
				return; 
			} 
			AsynGoogleAddressResp resp = new AsynGoogleAddressResp();
			resp.setFromHandler(EventHandler.getHandler(wsreq.getToHandler()));
			// The checks run in a fixed order: missing location gives INVALIDDATA (12006), then no
			// network gives NETWORKINVALID (12007), and only then is Geocoder called.
			if (wsreq.getLocation() == null) {
				resp.setAddress(null);
				sendMessgae(MSG_GADDR_INVALIDDATA, resp);
				return;
			}
			if (!_checkNetwork()) {
				resp.setAddress(null); 
				sendMessgae(MSG_GADDR_NETWORKINVALID, resp);
				return;
			}
			// The application context is used instead of the service, so the lookup does not
			// depend on this instance.
			Address addr = getAddressbyGeoPoint(MyApplication.getAppContext(), wsreq.getLocation()); 
			resp.setAddress(addr);
			sendMessgae(MSG_GADDR_POSTED, resp);
		}
		
		private void sendMessgae(int msg, AsynGoogleAddressResp obj) {
			Message msgObj = Message.obtain();
			msgObj.what = msg;
			msgObj.obj = obj;
			if ((m_handler != null) ) {
				m_handler.sendMessage(msgObj);
			} 
		}
	}
	
	/**
	 * Runs on the looper of the thread that created the service; all three statuses lead to the
	 * same forward-then-advance step.
	 */
	private final Handler m_handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch ( msg.what) {
				case MSG_GADDR_POSTED:
				case MSG_GADDR_INVALIDDATA: 
				case MSG_GADDR_NETWORKINVALID: {
					AsynGoogleAddressResp obj = (AsynGoogleAddressResp)msg.obj;
					if (obj != null && obj.getFromHandler() != null) { // send to outside
						sendMessgae(obj.getFromHandler(), msg.what, obj);
					}
					// Advancing the queue here, after forwarding, keeps at most one geocoding
					// thread alive at a time.
					AsynGoogleAddressReq nReq = pollElement();
					if (nReq != null) {
						restartThread(nReq);
					} else {
						stopThread();
						vState = STATE_STOPRUNNING;
					}
				} break;
			}
		}
	};
	
	private AsynGoogleAddressReq pollElement() {
		return m_queue.poll();
	}
	
	private void offerElement(AsynGoogleAddressReq req) {
		if (req == null) { return; }
		m_queue.offer(req); 
	}
	
	private void startThread(AsynGoogleAddressReq wsreq) {
		vState = STATE_RUNNING;
		// If a thread reference is still held, it returns without starting another; vState stays
		// RUNNING.
		if (m_Thread != null) {
			return; 
		} 
		m_Thread = new Thread(new AsynGoogleAddressCall(wsreq));
		try {
			m_Thread.start();
			threadNum++; 
		} catch (Throwable t) {
			vState = STATE_STOPRUNNING;
			Log.e(TAG, "startThread:" + t.getMessage());
			Log.e(TAG, Log.getStackTraceString(t));
		} 
	}
	
	private void restartThread(AsynGoogleAddressReq wsreq) {	
		if (m_Thread != null) {
			try {
				// The earlier worker has already posted its result, so clearing its reference lets
				// startThread create a fresh thread.
				m_Thread.interrupt(); 
				threadNum--;
				m_Thread = null;
			} catch (Throwable t) { 
				vState = STATE_RUNNING;
				Log.e(TAG, "stopThread:" + t.getMessage());
				Log.e(TAG, Log.getStackTraceString(t));
			}		
		}
		startThread(wsreq);
	}
	
	private void stopThread() {
		if (m_Thread == null) { 
			vState = STATE_STOPRUNNING;
			return; 
		}
		try {
			m_Thread.interrupt(); 
			threadNum--;
			m_Thread = null;
			vState = STATE_STOPRUNNING;
		} catch (Throwable t) { 
			vState = STATE_RUNNING;
			Log.e(TAG, "stopThread:" + t.getMessage());
			Log.e(TAG, Log.getStackTraceString(t));
		} 
	}
	
	private void sendMessgae(Handler target, int msg, AsynGoogleAddressResp obj) {
		Message msgObj = Message.obtain();
		// Forwarded messages use what MSG_GADDR (12000) with the status in arg1, e.g. a geocoded
		// result arrives as 12000 / 12003.
		msgObj.what = MSG_GADDR;
		msgObj.arg1 = msg;
		msgObj.obj = obj;
		if (target != null) { 
			target.sendMessage(msgObj); 
		} 
	}
	
	@Override 
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() { 
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			// Requests without the parcelable extra are ignored.
			req = (AsynGoogleAddressReq)intent.getParcelableExtra(EventHandler.asynGoogleAddressService);
			if (req != null) {
				if (vState == STATE_RUNNING) {
					offerElement(req);
				} else {
					startThread(req);
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopThread();  
		if (req != null) {
			// Notifies the latest requester with MSG_GADDR_DESTROY in arg1 and a null response.
			sendMessgae(EventHandler.getHandler(req.getToHandler()), MSG_GADDR_DESTROY, null);
		}
		req = null;
	}
 
	/**
	 * True only when an active network exists and reports both connected and available; otherwise
	 * the worker skips geocoding.
	 */
	private boolean _checkNetwork() {
		boolean blnRet = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected() && ni.isAvailable()) {
			blnRet = true;
		} 
		return blnRet; 
	}
}
