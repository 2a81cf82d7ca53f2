/*
 * Sends SOAP web service requests over HTTP on a background thread and delivers each response to
 * the handler named in the request. Start intents carry a parcelable request under
 * EventHandler.asynSOAPWSService. That request starts a worker at once or, while one is running,
 * waits in a static queue. The worker checks connectivity, posts through a shared lazily created
 * HttpClient, and sends a status plus response to m_handler. m_handler relays it outward and then
 * starts the next queued request or stops. The queue, state, thread and HttpClient are static and
 * shared by all instances.
 */
package tw.gov.prisalin.callservice.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.modules.HttpClient;
import tw.gov.prisalin.callservice.modules.entities.HttpResp;
import tw.gov.prisalin.callservice.services.entities.SoapAsynWSReq;
import tw.gov.prisalin.callservice.services.entities.SoapAsynWSResp;

public class AsynSoapWSService extends Service {
	private static final boolean D = false;
	private static final String TAG = MyApplication.appTag + " : "+AsynSoapWSService.class.getSimpleName();
	
	public static final int MSG_ASYSOAP = 50000; 
	public static final int MSG_ASYSOAP_START = MSG_ASYSOAP + 1; 
	public static final int MSG_ASYSOAP_POST = MSG_ASYSOAP + 2; 
	public static final int MSG_ASYSOAP_POSTED = MSG_ASYSOAP + 3; 
	public static final int MSG_ASYSOAP_END = MSG_ASYSOAP + 4; 
	public static final int MSG_ASYSOAP_DESTROY = MSG_ASYSOAP + 5;
	public static final int MSG_ASYSOAP_INVALIDDATA = MSG_ASYSOAP + 6;
	public static final int MSG_ASYSOAP_NETWORKINVALID = MSG_ASYSOAP + 7; 
	
	private static final int STATE_INIT = 0x00;
	private static final int STATE_RUNNING = 0x01;
	private static final int STATE_STOPRUNNING = 0x02;
	private static final int STATE_CREATED = 0x03;
	private static final int STATE_DESTROYED = 0x00;
	private static final int STATE_START = 0x03;
	 
	
	/**
	 * Shared across requests and service instances; created on first use by a worker and released
	 * in onDestroy.
	 */
	private static HttpClient hclient = null;
	private static Queue<SoapAsynWSReq> m_queue = new LinkedList<SoapAsynWSReq>();
	private static int vState = STATE_INIT;
	private static Thread m_Thread = null;
	private static int threadNum = 0;
	private SoapAsynWSReq req = null;
	
	/**
	 * Lazily creates the client on first call and returns the same one afterwards.
	 */
	private HttpClient getHttpClient() {
		if (hclient == null) {
			hclient = new HttpClient();
		} 
		return hclient;
	}
	
	/**
	 * Only drops the static reference; the next getHttpClient call creates a new client.
	 */
	private void releaseHttpClient() {
		if (hclient != null) {
			hclient = null;
		}
	}

	private class SoapAsynWSCall implements Runnable {
		private SoapAsynWSReq wsreq;
		public SoapAsynWSCall(SoapAsynWSReq req) {
			wsreq = req;
		}
		public void run() {
			SoapAsynWSResp resp = new SoapAsynWSResp();
			if (wsreq == null) {
				resp.setFromHandler(EventHandler.getHandler(wsreq.getToHandler()));
				sendMessgae(MSG_ASYSOAP_INVALIDDATA, resp);
				return;
			}	 
			// Without a network the request is not sent; the requester gets NETWORKINVALID
			// (50007).
			if (!_checkNetwork()) {
				resp.setFromHandler(EventHandler.getHandler(wsreq.getToHandler()));
				sendMessgae(MSG_ASYSOAP_NETWORKINVALID, resp);
				return;
			}
			// doPost runs on the worker thread, so a slow network does not block the service's
			// handler thread.
			HttpResp obj = getHttpClient().doPost(wsreq.getReq());
			resp.setFromHandler(EventHandler.getHandler(wsreq.getToHandler()));
			resp.setResp(obj);
			sendMessgae(MSG_ASYSOAP_POSTED, resp);
		}
		
		private void sendMessgae(int msg, SoapAsynWSResp obj) {
			Message msgObj = Message.obtain();
			msgObj.what = msg; 
			msgObj.obj = obj;
			if (m_handler != null) {
				m_handler.sendMessage(msgObj);
			} 
		}
	}
	
	/**
	 * Runs on the looper of the thread that created the service; each result is relayed before the
	 * queue advances.
	 */
	private final Handler m_handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch ( msg.what) {
			case MSG_ASYSOAP_POSTED:
			case MSG_ASYSOAP_INVALIDDATA:
			case MSG_ASYSOAP_NETWORKINVALID: {
					SoapAsynWSResp obj = (SoapAsynWSResp)msg.obj;
					if (obj != null && obj.getFromHandler() != null) { // send to outside
						sendMessgae(obj.getFromHandler(), msg.what, obj);
					}
					// Taking the next request only after a result keeps one HTTP post in flight at
					// a time.
					SoapAsynWSReq nReq = pollElement();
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
	
	private SoapAsynWSReq pollElement() {
		return m_queue.poll();
	}
	
	private void offerElement(SoapAsynWSReq req) {
		if (req == null) { return; }
		m_queue.offer(req);
	}
	
	private void startThread(SoapAsynWSReq wsreq) {
		vState = STATE_RUNNING;
		// If a thread reference is still held, it returns without starting another; vState is
		// already RUNNING.
		if (m_Thread != null) {  
			return; 
		} 
		m_Thread = new Thread(new SoapAsynWSCall(wsreq));
		try {
			m_Thread.start();
			threadNum++;
		} catch (Throwable t) {
			vState = STATE_STOPRUNNING;
			Log.e(TAG, "startThread:" + t.getMessage());
			Log.e(TAG, Log.getStackTraceString(t));
		}
	}
	
	private void restartThread(SoapAsynWSReq wsreq) {	
		if (m_Thread != null) {
			try {
				// The earlier worker has posted its result; clearing the reference lets
				// startThread create the next thread.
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
	
	private void sendMessgae(Handler target, int msg, SoapAsynWSResp obj) {
		Message msgObj = Message.obtain();
		// Outside handlers see what MSG_ASYSOAP (50000) with the status in arg1, e.g. a completed
		// post arrives as 50000 / 50003.
		msgObj.what = MSG_ASYSOAP;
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
	public void onCreate() {}
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			// Requests without the parcelable extra are ignored.
			req = (SoapAsynWSReq)intent.getParcelableExtra(EventHandler.asynSOAPWSService);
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
		// The thread is stopped before the client is released, and the latest requester is then
		// told with MSG_ASYSOAP_DESTROY.
		stopThread();
		releaseHttpClient();
		if (req != null) {
			sendMessgae(EventHandler.getHandler(req.getToHandler()), MSG_ASYSOAP_DESTROY, null);
		}
		req = null;
	}

	/**
	 * True only when an active network exists and reports both connected and available.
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
