/*
 * Holds the result of an asynchronous call-record lookup: the Handler that sent it and the
 * CallRecord found, which stays null until setCallRecord is called.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.os.Handler;

import tw.gov.prisalin.callservice.modules.entities.CallRecord;

/**
 * 非同步取得電話通聯紀錄的傳遞資料之單一實體類別
 */
public class AsynGetPhoneCallInfoResp {

	private Handler fromHandler;
	private CallRecord callRecord = null;
	
	public Handler getFromHandler() {
		return fromHandler;
	}
	
	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}

	public CallRecord getCallRecord() {
		return callRecord;
	}

	public void setCallRecord(CallRecord callRecord) {
		this.callRecord = callRecord;
	}

}
