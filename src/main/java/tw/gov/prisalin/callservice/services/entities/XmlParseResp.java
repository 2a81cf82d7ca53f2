/*
 * Holds the reply of XML parsing: the Handler that produced it and a map of String keys to String
 * values, each null until set, with the map read through getVlues and written through setValues.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.os.Handler;

import java.io.Serializable;
import java.util.HashMap;

public class XmlParseResp implements Serializable {
	
	private static final boolean D = false;
	private static final String TAG = "XmlParseResp";
	private static final long serialVersionUID = -7060210544600464472L;
	private Handler fromHandler;
	private HashMap<String, String> values;
	
	public XmlParseResp() {
		super();
	}

	public Handler getFromHandler() {
		return fromHandler;
	}

	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}
	
	public HashMap<String, String> getVlues() {
		return values;
	}

	public void setValues(HashMap<String, String> values) {
		this.values = values;
	}

}
