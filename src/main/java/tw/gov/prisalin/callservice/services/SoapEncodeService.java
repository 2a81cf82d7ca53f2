package tw.gov.prisalin.callservice.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.modules.SoapPart;
import tw.gov.prisalin.callservice.services.entities.SoapEncodeReq;
import tw.gov.prisalin.callservice.services.entities.SoapEncodeResp;

/**
 * Sends MSG_SOAPEN with the outcome in arg1: only MSG_SOAPEN_GOT, MSG_SOAPEN_ERROR or
 * MSG_SOAPEN_DESTROY are used here. START and END are not sent by this class.
 */
public class SoapEncodeService extends Service  {
	private static final String TAG = "SoapEncodeService";
	private static final boolean D = false;
	
	/** 
	 * MESSAGE
	 * 主程式訊息代碼：SOAP 解碼
	 */
	public final static int MSG_SOAPEN = 21200;
	public final static int MSG_SOAPEN_START = MSG_SOAPEN + 1;
	public final static int MSG_SOAPEN_GOT = MSG_SOAPEN + 2;
	public final static int MSG_SOAPEN_END = MSG_SOAPEN + 3;
	public final static int MSG_SOAPEN_DESTROY = MSG_SOAPEN + 4;
	public final static int MSG_SOAPEN_ERROR = MSG_SOAPEN + 5;
	
	private SoapEncodeReq req = null;
	
	/**
	 * Static, so every service instance shares one SoapPart. getSoapPart creates it lazily again
	 * after releaseSoapPart.
	 */
	private static SoapPart soappart; //確定只有一個實體
	private SoapPart getSoapPart() {
		if (soappart == null) { 
			soappart = new SoapPart();
		}
		return soappart;
	}
	
	private void releaseSoapPart() {
		if (soappart != null) soappart = null;
	}
	
	public SoapEncodeService() {
		super();
	}
	
	private void sendMessgae(Handler handler, int status, SoapEncodeResp obj) {
		if (handler == null) return;
    	
		//Change Message
		Message msg = Message.obtain();
        msg.what = MSG_SOAPEN;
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
		
		req = intent.getParcelableExtra(EventHandler.soapEncodeService);
		
		if (req != null) {
			SoapEncodeResp resp = new SoapEncodeResp();
			
			Handler handler = EventHandler.getHandler(req.getToHandler());
			resp.setFromHandler(handler);
   			
   			// Every field is overwritten on each start, so nothing from an earlier request carries
   			// into decode().
   			getSoapPart().setNamespaceUri(req.getNamespaceUri());
   			getSoapPart().setQualifiedName(req.getQualifiedName());
   			getSoapPart().setSoapHeader(req.getSoapHeader());
   			getSoapPart().setSoapBody(req.getSoapBody());
   			getSoapPart().setNameSpaces(req.getNameSpaces());
   			getSoapPart().setMethod(req.getMethod());
   			getSoapPart().setMethodNamespace(req.getMethodNamespace());
   			getSoapPart().setParams(req.getParams());
			
			try {
	    		//Soap 結果
	    		String soap =  getSoapPart().decode();
	    		resp.setSoap(soap);
	    		
	    		sendMessgae(handler, MSG_SOAPEN_GOT, resp);
	    		
			} catch (Exception e) {
				resp.setSoap(null);
				sendMessgae(handler, MSG_SOAPEN_ERROR, resp);
			}
		}
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		releaseSoapPart();
		
		// DESTROY goes only to the handler of the last request, with obj null. Nothing is sent if
		// no request ever arrived.
		if (req != null) {
			Handler handler = EventHandler.getHandler(req.getToHandler());
			
	    	sendMessgae(handler, MSG_SOAPEN_DESTROY, null);
		}
		
		req = null;
	}

}
