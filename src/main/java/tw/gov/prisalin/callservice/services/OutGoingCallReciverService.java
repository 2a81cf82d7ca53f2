package tw.gov.prisalin.callservice.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.modules.OutGoingCallReceiver;
import tw.gov.prisalin.callservice.services.entities.OutGogingCallReceiverReq;
import tw.gov.prisalin.callservice.services.entities.OutGogingCallReceiverResp;

/**透過 OutGoingCallReceiver 監聽撥出電話(outgoing call)<br />
 * 並將撥出的號碼回傳給要求中指定的 Handler
 *
 */
public class OutGoingCallReciverService extends Service {
	private static final String TAG = "OutGoingCallReciverService";
	private static final boolean D = false;

	/**
	 * MESSAGE--------主程式訊息代碼：記錄電話號碼
	 */
	public static final int MSG_OUTGOINGCALL = 21300;
	public static final String outgoing = "android.intent.action.NEW_OUTGOING_CALL";
	
	private OutGogingCallReceiverReq req = null;
	private OutGoingCallReceiver receiver = null;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onDestroy sets receiver to null, so a recreated service builds a fresh receiver here.
		if (receiver == null)
			receiver = new OutGoingCallReceiver();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		if (intent != null) {
			req = intent.getParcelableExtra(EventHandler.outgoingCallReceiverService);
			
			if (receiver != null) {
				receiver.setToHandler(m_handler);
				
				IntentFilter filter = new IntentFilter(outgoing);
		        // Registration happens on every start that carries an intent, not once in
		        // onCreate.
		        registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
			} 
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// 取消註冊 OutGoingCallReceiver 物件
        unregisterReceiver(receiver);

        receiver = null;
	}

	//處理來自 OutGoingCallReceiver 的訊息
	@SuppressLint("HandlerLeak")
	private final Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
        	if (msg.what == MSG_OUTGOINGCALL) {
        		OutGogingCallReceiverResp resp = new OutGogingCallReceiverResp();
        		if (req != null) {
        			resp.setFromHandler(EventHandler.getHandler(req.getToHandler()));
        			resp.setOutphone((String)msg.obj);
        		}
        		
        		Message msg1 = Message.obtain();
        		msg1.what = MSG_OUTGOINGCALL;
				msg1.obj = resp;
				
				// Without a request, the number is dropped and nothing is sent.
				if (req != null) {
					Handler handler = EventHandler.getHandler(req.getToHandler());
		        	handler.sendMessage(msg1);
				}
			}
	    }
	};
	
}
