package tw.gov.prisalin.callservice.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.services.entities.XmlParseReq;
import tw.gov.prisalin.callservice.services.entities.XmlParseResp;

/**
 * Sends MSG_XMLP with the outcome in arg1: MSG_XMLP_GOT with the found values, or MSG_XMLP_ERROR
 * with null values when tags are null or empty, xml is null, or no tag was found.
 */
public class XmlParseService extends Service {
	private static final String TAG = "XmlParseService";
	private static final boolean D = false;
	
	/** 
	 * MESSAGE
	 * 主程式訊息代碼：XML 解碼
	 */
	public final static int MSG_XMLP = 21100;
	public final static int MSG_XMLP_START = MSG_XMLP + 1;
	public final static int MSG_XMLP_GOT = MSG_XMLP + 2;
	public final static int MSG_XMLP_END = MSG_XMLP + 3;
	public final static int MSG_XMLP_DESTROY = MSG_XMLP + 4;
	public final static int MSG_XMLP_ERROR = MSG_XMLP + 5;
	
	private XmlParseReq req = null;
	
	public XmlParseService() {
		super();
	}
	
	private void sendMessgae(Handler handler, int status, XmlParseResp obj) {
		//Change Message
		Message msg = Message.obtain();
        msg.what = MSG_XMLP;
        msg.arg1 = status;
        msg.obj = obj;
        
        //Send MessageService
        if (handler != null) {
        	handler.sendMessage(msg);
        }
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) return;
		
		req = intent.getParcelableExtra(EventHandler.xmlParseService);
		
		if (req != null) {
			XmlParseResp resp = new XmlParseResp();
			Handler handler = EventHandler.getHandler(req.getToHandler());
			resp.setFromHandler(handler);
   			
			ArrayList<String> tags = req.getTags();
   			String xml = req.getXml();
   			
   			if (tags != null && tags.size() > 0) {
   				if (xml == null) {
   					resp.setValues(null);
   					sendMessgae(handler, MSG_XMLP_ERROR, resp);
   				} else {
   					//還原跳脫的角括號
   					xml = xml.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
   					HashMap<String, String> values = new HashMap<String, String>();
   					
   					Object[] keys = tags.toArray();
   					
   					int t;
   					String key;
   					int s;
   					int e;
   				
   					for (int i = 0; i < keys.length; i++) {
   						t = i;
   						key = (String)keys[t];
   						// Only the first opening and first closing tag are used. The content
   						// between them is kept raw, including any inner markup. Tags not found are
   						// absent from the map.
   						s = xml.indexOf("<" + key + ">");
   						e = xml.indexOf("</" + key + ">");

   						if (s >= 0 && e >= 0 && e > s) {
   							// Skips "<" + key + ">" (key length plus 2). Example: key "a" in
   							// "<a>x</a>": s = 0 becomes 2, start 3, e = 4, value "x".
   							s = s + 2;
   							values.put(key, xml.substring(s + key.length(), e));
   	   					}
   					}

   				if (values.size() > 0) {
   					resp.setValues(values);
   					sendMessgae(handler, MSG_XMLP_GOT, resp);
   				} else {
   					resp.setValues(null);
   					sendMessgae(handler, MSG_XMLP_ERROR, resp);
   				}
				
   				}
   			} else {
   				resp.setValues(null);
   				sendMessgae(handler, MSG_XMLP_ERROR, resp);
   			}
		}
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// DESTROY goes only to the handler of the last request, with obj null.
		if (req != null) {
			Handler handler = EventHandler.getHandler(req.getToHandler());
			
	    	sendMessgae(handler, MSG_XMLP_DESTROY, null);
		}
		
		req = null;
	}

}
