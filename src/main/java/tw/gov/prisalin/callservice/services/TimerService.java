package tw.gov.prisalin.callservice.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import tw.gov.prisalin.callservice.EventHandler;

/**
 * Each start is one tick. The tick either posts MSG_TIMER after delayedMills, default 1000 ms, or
 * sends MSG_TIMER_END once the window has passed.
 */
public class TimerService extends Service {
	private static final String TAG = "110Report: TimerService";
	private static final boolean D = false;
	
	/** 
	 * ----------MESSAGE----------
	 * 主程式訊息代碼：計時器
	 */
	public static final int MSG_TIMER = 0x2710;
	/**
	 * ----------MESSAGE----------
	 * 主程式訊息代碼：計時器時間到
	 */
	public static final int MSG_TIMER_END = 0x2711;
	/**
	 * ----------MESSAGE----------
	 * 主程式訊息代碼：計時器關閉
	 */
	public static final int MSG_TIMER_DESTROY = 0x2712;

	private long startTimeMillis = 0;
	private int timeout = 0;
	private boolean isSetTimeout = false;
	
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
		
		int delayedMills = intent.getIntExtra("delayedMills", 1000);  //延遲毫秒
		
		// Read before startTimeMillis may be set below, so the first tick's elapsed time is at
		// most 0 and never ends the timer.
		long nowTimeMillis = System.currentTimeMillis();  //取得目前毫秒時間
		
		timeout = intent.getIntExtra("timeout", 300000); //預設 5 分鐘
		// A timeout of 0 clears the window, so ticks continue with no end.
		if (timeout == 0) {
			startTimeMillis = 0;
			isSetTimeout = false;
		}   
		
		// The start time is recorded only once per window. Later starts may change timeout but not
		// the start. Example: window from T with 300000 ms ends on the first tick after T+300000.
		if (timeout > 0 && !isSetTimeout) {
			startTimeMillis = System.currentTimeMillis();
			isSetTimeout = true;
		}
	
		Message msg = Message.obtain();
	 
	    // A negative timeout ends on the next tick after a window was already started, because
	    // elapsed time of 0 or more exceeds it.
	    if (startTimeMillis > 0 && (nowTimeMillis - startTimeMillis ) > timeout) { 
	    	//timeout
            
	    	msg.what = MSG_TIMER_END;
			
	    	if (EventHandler.mainActivityHandler != null) EventHandler.mainActivityHandler.sendMessage(msg);
	    } else {
	    	//continue
	    	msg.what = MSG_TIMER;
			
	    	if (EventHandler.mainActivityHandler != null) EventHandler.mainActivityHandler.sendMessageDelayed(msg, delayedMills);//延遲 delayedMills 毫秒後再執行
	    }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		startTimeMillis = 0;
		timeout = 0;
		isSetTimeout = false;
		
		//Change Message
		Message msg = Message.obtain();
        msg.what = MSG_TIMER_DESTROY;

        //Send MessageService
        if (EventHandler.mainActivityHandler != null) EventHandler.mainActivityHandler.sendMessage(msg);
	}

}
