/*
 * Looks up the last outgoing call record in a background thread for each start request and reports
 * it to the requester's handler. onStart either starts a worker thread or, while one is running,
 * adds the request's extras Bundle to a static queue. The worker posts its result to m_handler,
 * which forwards it to the handler found under the request's "toHandler" id. It then starts the
 * next queued request or stops. The queue, state and thread reference are static, so all instances
 * of this service share them.
 */
package tw.gov.prisalin.callservice.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.modules.OutGoingRecord;
import tw.gov.prisalin.callservice.services.entities.AsynGetPhoneCallInfoResp;

/**
 * getPhoneCallInfo service 
 *
 */
public class AsynGetPhoneCallInfoService extends Service {
	@SuppressWarnings("unused")
	private static final boolean D = false;
	private static final String TAG = "AsynGetPhoneCallInfoService";
	
	public static final int MSG_GPHINFO = 12100;
	public static final int MSG_GPHINFO_START = MSG_GPHINFO + 1;
	public static final int MSG_GPHINFO_POST = MSG_GPHINFO + 2;
	public static final int MSG_GPHINFO_POSTED = MSG_GPHINFO + 3;
	public static final int MSG_GPHINFO_END = MSG_GPHINFO + 4; 
	public static final int MSG_GPHINFO_DESTROY = MSG_GPHINFO + 5;
	public static final int MSG_GPHINFO_INVALIDDATA = MSG_GPHINFO + 6;
	
	private static final int STATE_INIT = 0x00;
	private static final int STATE_RUNNING = 0x01;
	private static final int STATE_STOPRUNNING = 0x02;
	private static final int STATE_CREATED = 0x03;
	private static final int STATE_DESTROYED = 0x00;
	private static final int STATE_START = 0x03;
	
	/**
	 * Requests that arrived while a lookup was running, taken one at a time in arrival order by
	 * m_handler after each result.
	 */
	private static Queue<Bundle> m_queue = new LinkedList<Bundle>();
	/**
	 * Only STATE_RUNNING is ever tested: onStart queues while it holds and starts a thread
	 * otherwise.
	 */
	private static int vState = STATE_INIT;
	private static Thread m_Thread = null;
	private static int threadNum = 0;
	/**
	 * Latest request seen by this instance, kept so onDestroy can tell that requester the service
	 * is going away.
	 */
	private Bundle req = null;
	private OutGoingRecord oRecord = null;
	
	/**
	 * Worker body: builds a response addressed to the handler registered under the request's
	 * "toHandler" int and posts it back to m_handler.
	 */
	private class AsynGetCallLogsLastOutGoingCall implements Runnable {
		private Bundle wsreq;
		public AsynGetCallLogsLastOutGoingCall(Bundle req) {
			wsreq = req;
		}
		public void run() {
			if (wsreq == null) {
				sendMessgae(MSG_GPHINFO_INVALIDDATA, null);
				return;
			}
			AsynGetPhoneCallInfoResp resp = new AsynGetPhoneCallInfoResp();
			resp.setFromHandler(EventHandler.getHandler(wsreq.getInt("toHandler")));
			// oRecord is set in onCreate and cleared in onDestroy; when it is null the response is
			// still posted, just without a call record.
			if (oRecord != null) {
				resp.setCallRecord(oRecord.outgoingRecord());
			}
			sendMessgae(MSG_GPHINFO_POSTED, resp);
		}
		
		private void sendMessgae(int msg, AsynGetPhoneCallInfoResp obj) {
			Message msgObj = Message.obtain();
			msgObj.what = msg;
			msgObj.obj = obj;
			if (m_handler != null) {
				m_handler.sendMessage(msgObj);
			} 
		}
	}
	
	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that creates the
	 * service, and handleMessage runs there rather than on the worker.
	 */
	private final Handler m_handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch ( msg.what) {
				case MSG_GPHINFO_POSTED:
				case MSG_GPHINFO_INVALIDDATA: {
					AsynGetPhoneCallInfoResp obj = (AsynGetPhoneCallInfoResp)msg.obj;
					if (obj != null && obj.getFromHandler() != null) { // send to outside
						sendMessgae(obj.getFromHandler(), msg.what, obj);
					}	
					// Each finished result pulls the next queued request, so requests run strictly
					// one after another.
					Bundle nReq = pollElement();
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
	
	private Bundle pollElement() { 
		return m_queue.poll(); 
	}
	
	private void offerElement(Bundle req) {
		if (req == null) { return; }
		m_queue.offer(req);
	}
	
	private void startThread(Bundle wsreq) {
		vState = STATE_RUNNING;
		// When a thread reference is still held, no new thread starts for this request; vState has
		// already been set to RUNNING.
		if (m_Thread != null) { 
			return; 
		} 
		m_Thread = new Thread(new AsynGetCallLogsLastOutGoingCall(wsreq));
		try {
			m_Thread.start();
			threadNum++;
		} catch (Throwable t) {
			vState = STATE_STOPRUNNING;
			Log.e(TAG, "startThread:" + t.getMessage());
			Log.e(TAG, Log.getStackTraceString(t));
		}
	}
	
	private void restartThread(Bundle wsreq) {	
		if (m_Thread != null) {
			try {
				// Dropping the finished worker's reference lets startThread below create a new
				// thread instead of returning early.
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
	
	/**
	 * Outside handlers receive what set to MSG_GPHINFO and the status in arg1, e.g. a posted
	 * result arrives as what 12100, arg1 12103.
	 */
	private void sendMessgae(Handler target, int msg, AsynGetPhoneCallInfoResp obj) {
		Message msgObj = Message.obtain();
		msgObj.what = MSG_GPHINFO;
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
	
	@Override
	public void onCreate() {
		if (oRecord == null) {
			oRecord = new OutGoingRecord();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			req = intent.getExtras();
			if (req != null) {
				// A Bundle with no extras is ignored; otherwise it is queued behind the running
				// lookup or started at once.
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
			// Only the latest requester is notified, with MSG_GPHINFO_DESTROY (12105) in arg1 and
			// no response object.
			sendMessgae(EventHandler.getHandler(req.getInt("toHandler")), MSG_GPHINFO_DESTROY, null);
		}
		req = null;
		oRecord = null;
	}

}
