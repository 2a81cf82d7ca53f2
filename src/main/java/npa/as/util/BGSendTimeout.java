/*
 * Runs a watchdog thread for one command, named by an action key: run() wakes each second and,
 * once more than BGService.SEND_TIMEOUT seconds have passed, calls Timeout() to report the
 * failure. SetStop() with the same key cancels it, and since both are synchronized only the first
 * to run acts.
 */
package npa.as.util;

import android.os.Handler;
import android.os.Message;

import java.util.Calendar;

import npa.as.util.activity.BGAbility;
import npa.as.util.progressdialog.BGShowProgress;

/*
 * @ClassName: BGSendTimeout.java  
 * @Description:Send command timeout.
*/

public class BGSendTimeout extends Thread {
	String strActkey = "";
	/**
	 * volatile so this thread's loop sees a stop set from another thread, ending within one sleep.
	 */
	volatile boolean blnRunning = false;
	public BGSendTimeout(String actkey){
		strActkey = actkey.trim();
		blnRunning = true;
	}
	
	public synchronized boolean SetStop(String actkey){
		if (blnRunning){
			// Keys are compared trimmed, as the constructor stores them; any other key leaves the
			// watchdog running and returns false.
			boolean blnflag = actkey.trim().equals(strActkey);
			if (blnflag)
				blnRunning = false;
			return blnflag;
		}
		else
			return false;
	}
	
	public boolean getStatus(){
		return  blnRunning;
	}
	
	public String getAct(){
		return strActkey;
	}
	
	public synchronized void Timeout(){
		if (blnRunning){
			if (strActkey.equals("ReportLocation")){	//Send 'ReportLocation' notify
				if (BGAbility.handler != null){
					Message msg = new Message();
		            msg.what = 9;
		            msg.obj = "失敗";
		            BGAbility.handler.sendMessage(msg);
				};
				if (BGService.handler != null){
					BGService.handler.sendEmptyMessage(2);
				};
			}
			else{
				if (BGShowProgress.gprogressdialog != null){
					Message msg = new Message();
						msg.what = 1;
						msg.arg1 = 1;
						msg.obj = strActkey;
					Handler gprogresshandler = BGShowProgress.gprogressdialog.getHandler();
					if (gprogresshandler != null)
						gprogresshandler.sendMessage(msg);
				}
			}
			BGService.LogE("SendTimeout Event",strActkey);
		}
		// Cleared on every path, so a later SetStop() returns false and the loop in run() exits.
		blnRunning = false;
	}
	
	@Override
	public void run() {
		Calendar t1 = Calendar.getInstance();
		
		while (blnRunning) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			};
			
			Calendar t2 = Calendar.getInstance();
			// With SEND_TIMEOUT of 30, this fires at the first wake after 30000 ms, about the
			// 31st.
			double spend = Math.abs(t2.getTimeInMillis() - t1.getTimeInMillis());
			
			if (spend > BGService.SEND_TIMEOUT * 1000){
				Timeout();
				break;
			};
		}
		
		BGService.LogE("SendTimeout","Done");
	}
	
}
