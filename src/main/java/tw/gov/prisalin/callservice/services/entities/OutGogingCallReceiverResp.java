/*
 * Reply to an outgoing-call notice: the Handler that produced it and the dialled number held as a
 * String in outphone, both null until set.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.os.Handler;

import java.io.Serializable;

/**
 * 告知內部元件有撥出電話，回應資料的單一實體類別
 */
public class OutGogingCallReceiverResp implements Serializable {

	private static final long serialVersionUID = -7060210544600465484L;

	private Handler fromHandler;
	private String outphone;

	public Handler getFromHandler() {
		return fromHandler;
	}

	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}

	public String getOutphone() {
		return outphone;
	}

	public void setOutphone(String outphone) {
		this.outphone = outphone;
	}
}
