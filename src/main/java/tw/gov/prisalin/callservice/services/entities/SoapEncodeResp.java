/*
 * Holds the reply of SOAP envelope building: the Handler that produced it and the resulting SOAP
 * text as a String, each null until set.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.os.Handler;

import java.io.Serializable;

/**
 * 建置XML內容傳遞資料的單一實體類別
 */
public class SoapEncodeResp implements Serializable {

	private static final boolean D = false;
	private static final String TAG = "SoapEncodeResp";
	/**
	 * Java serialization checks this value on read; changing it causes older serialized instances
	 * to be rejected.
	 */
	private static final long serialVersionUID = -7060210544600464482L;
	private Handler fromHandler;
	private String soap;

	public SoapEncodeResp() {
		super();
	}

	public Handler getFromHandler() {
		return fromHandler;
	}

	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}

	public String getSoap() {
		return soap;
	}

	public void setSoap(String soap) {
		this.soap = soap;
	}

}
