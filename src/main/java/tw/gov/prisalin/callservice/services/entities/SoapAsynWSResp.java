/*
 * Holds the reply of an asynchronous web service call: the Handler that produced it and the
 * HttpResp received, each null until set.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.os.Handler;

import java.io.Serializable;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.modules.entities.HttpResp;

/**
 * 非同步呼叫WS服務，回應資料的單一實體類別
 */
public class SoapAsynWSResp implements Serializable {

	/**
	 * Java serialization checks this value on read; altering it stops instances serialized before
	 * the change from being read back.
	 */
	private static final long serialVersionUID = -7060210544600464482L;
	private Handler fromHandler;
	private HttpResp resp;
	private static final boolean D = false;
	private static final String TAG = MyApplication.appTag + " : SoapAsynWSResp";

	public Handler getFromHandler() {
		return fromHandler;
	}
	
	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}

	public HttpResp getResp() {
		return resp;
	}

	public void setResp(HttpResp resp) {
		this.resp = resp;
	}
	
}
