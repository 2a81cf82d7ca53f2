/*
 * Forwards each outgoing-call broadcast's dialed number to a Handler as a MSG_OUTGOINGCALL
 * message. Broadcasts are dropped until setToHandler supplies a handler.
 */
package tw.gov.prisalin.callservice.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import tw.gov.prisalin.callservice.services.OutGoingCallReciverService;

public class OutGoingCallReceiver extends BroadcastReceiver {
	private static final String TAG = "OutGoingCallReceiverM";
	private static final boolean D = false;
	
	private Handler toHandler = null;
	
	public void setToHandler(Handler handler) {
		toHandler = handler;
	}
	
	public Handler getToHandler() {
		return toHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    	// The number is null if the intent lacks the extra, and it is forwarded as msg.obj
    	// unchanged.
    	String outgoingnumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    	
    	if (toHandler != null) {
    		// Message.obtain takes a message from the shared pool instead of allocating a new one
    		// each time.
    		Message msg = Message.obtain();
    		msg.what = OutGoingCallReciverService.MSG_OUTGOINGCALL;
    		msg.obj = outgoingnumber;
    		
    		toHandler.sendMessage(msg);
    	}
	}
}
