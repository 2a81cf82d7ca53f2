/*
 * Sends one position report per start request to a SOAP endpoint and reports the result to the
 * main activity's handler. onStart checks five string extras, queues them, and starts a new thread
 * running callWS. That thread takes one queued entry, checks connectivity, posts an
 * InsertGPSDataIntoDB SOAP 1.2 envelope and reads the reply. Results arrive as MSG_WS with arg1
 * set to 1 when the reply contains the response element, 0 for any other reply, a non-200 status
 * or most exceptions, 2 when there is no network, and 3 for missing input. obj holds the time the
 * message was built. A failure while reading a 200 reply sends nothing.
 */
package tw.gov.prisalin.callservice.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HttpsURLConnection;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.util.Util;

/**
 * 
 * 上傳經緯度給後端進行追蹤服務。
 */
public class LocationService extends Service{
	public final static int MSG_WS = 90000;
	public final static int MSG_WS_DESTROY = 90001;


	private static final boolean D = false; 

	private static final String TAG = "110Report: UploadLocationService";

	/**
	 * These fields hold only the latest start's values; the worker reads its own copy from the
	 * queue, so overlapping starts do not overwrite each other's data.
	 */
	private String strPhone_No;
	private String strApp_Lat;
	private String strApp_Lon;
	private String strRadius;
	private String uKey;
	/**
	 * One entry is added per accepted start and one is polled per worker thread, so each entry is
	 * uploaded once, though threads may take entries in a different order than they were added.
	 */
	private final ConcurrentLinkedQueue<String[]> requests = new ConcurrentLinkedQueue<String[]>();
	
	
	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}
	
	@Override
	public void onCreate() {


	}
	private Runnable callWS = new Runnable() {

		@Override
		public void run() {
			// 取出本次啟動時保存的上傳資料
			String[] req = requests.poll();
			// The indices follow the array order built in onStart: phone, latitude, longitude,
			// radius, key.
			String strPhone_No = req[0], strApp_Lat = req[1], strApp_Lon = req[2], strRadius = req[3], uKey = req[4];
			//建立上傳資料內容
			String locData = "phone= "+strPhone_No +" || Lat= " + strApp_Lat + " || Lon= " + strApp_Lon + 
					" || radius= " + strRadius + " || time=";

			try {
				// Without an active connected network, code 2 is sent and no connection is
				// attempted.
				if (!_checkNetwork()){
					sendMessgae(2);
					return;
				}
				URL url = new URL(getResources().getString(R.string.longstr1));
				StringBuffer strInputXMLBuffer = new StringBuffer();
				strInputXMLBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><InsertGPSDataIntoDB xmlns=\"http://tempuri.org/\"><strPhone_No>");
				// Each value is escaped so markup characters cannot break the envelope; for
				// example "a&b" is sent as "a&amp;b".
				strInputXMLBuffer.append(escapeXml(strPhone_No));
				strInputXMLBuffer.append("</strPhone_No><strApp_Lat>");
				strInputXMLBuffer.append(escapeXml(strApp_Lat));
				strInputXMLBuffer.append("</strApp_Lat><strApp_Lon>");
				strInputXMLBuffer.append(escapeXml(strApp_Lon));
				strInputXMLBuffer.append("</strApp_Lon><strRadius>");
				strInputXMLBuffer.append(escapeXml(strRadius));
				strInputXMLBuffer.append("</strRadius><uKey>");
				strInputXMLBuffer.append(escapeXml(uKey));
				strInputXMLBuffer.append("</uKey></InsertGPSDataIntoDB></soap12:Body></soap12:Envelope>");

				// getBytes() uses the platform default charset, which on Android is UTF-8,
				// matching the charset in the Content-Type header.
				byte[] requestBodyBytes = strInputXMLBuffer.toString().getBytes();
				
				if (D)Log.e(TAG,"WS URL = " +url.toString());
				HttpURLConnection urlConnection = null;
				//Request Content-Type must be application/soap+xml; charset=utf-8
				if(url.getProtocol().toLowerCase().equals("https")){
				 	urlConnection = (HttpsURLConnection) url.openConnection();  
				}else{
				 	urlConnection = (HttpURLConnection) url.openConnection();  
				} 

				//upload data
				urlConnection.addRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");  
				// The length is taken from the encoded bytes, not from the string length, because
				// non-ASCII characters take more than one byte.
				urlConnection.addRequestProperty("Content-Length",String.valueOf(requestBodyBytes.length));  
				((HttpsURLConnection) urlConnection).setRequestMethod("POST");
				((HttpsURLConnection) urlConnection).setAllowUserInteraction(true);
				//設定timeout
				((HttpsURLConnection) urlConnection).setConnectTimeout(10000);	//10 sec
				((HttpsURLConnection) urlConnection).setReadTimeout(10000);

				((HttpsURLConnection) urlConnection).setDoInput(true);  
				((HttpsURLConnection) urlConnection).setDoOutput(true);  

				//Send Request
				OutputStream outputStream = ((HttpsURLConnection) urlConnection).getOutputStream();
				try{						
					// A failed write is ignored here; the stream is still closed and the response
					// is read anyway, so the status or an exception decides the reported code.
					outputStream.write(requestBodyBytes);
					outputStream.flush();
				}catch(Exception e){
				}finally{
					if(outputStream !=null){
						outputStream.close();
					}
				}
				try{
				//讀取Response資訊
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = urlConnection.getInputStream();
					try{
						BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));   
						String inputLine = "";
						String read;  

						while ((read=in.readLine()) != null) {   
							// Lines are joined without separators, which is enough for the
							// substring test below.
							inputLine += read;  
						}  
						if(D)Log.e(TAG,"WS Resp2 = " + inputLine);
						in.close();  
						inputStream.close();	  

						// Success is judged only by whether the response element's name appears in
						// the body; the body is not parsed.
						if(inputLine.indexOf("InsertGPSDataIntoDBResponse") >= 0){
							sendMessgae(1);
						}else{
							sendMessgae(0);
						}
					}catch(Exception e){
						//讀取失敗時不回報結果
					}finally{
						if(inputStream !=null){
							inputStream.close();
						}
					}

				}else{
					if (D)Log.e(TAG,"WS Resp = " + urlConnection.getResponseMessage());

					sendMessgae(0);
				}
				}finally{
					// Disconnects whether or not the response was read successfully.
					urlConnection.disconnect();
				}
				urlConnection = null;

			} 
			catch (Exception e) {
				if (D) e.printStackTrace();

				// Any exception from building the URL through reading the status, including
				// timeouts, reports 0.
				sendMessgae(0);
			}
		}
	};

	/**
	 * 將字串中的XML特殊字元轉義
	 * @param value 原始字串
	 * @return 轉義後字串，null時回傳null
	 */
	private static String escapeXml(String value){
		// Null passes through unchanged; onStart already rejects null values, so the worker never
		// passes one here.
		if (value == null)
			return null;
		// TextUtils.htmlEncode escapes <, >, &, ' and ", which covers the characters that matter
		// inside element text.
		return TextUtils.htmlEncode(value);
	}
		
	@Override
	public void onStart(Intent intent, int startId) {
		if (D) Log.e(TAG,"onStart");

		if (intent == null){
			if (D) Log.e(TAG,"intent == null");
			// Code 3 means the request was rejected for missing input; no upload is attempted.
			sendMessgae(3);
			return;
		}
		Bundle data = intent.getExtras();

		if (data == null){
			if (D) Log.e(TAG,"data == null");
			sendMessgae(3);
			return;
		}
		
		strPhone_No = data.getString("strPhone_No");
		strApp_Lat = data.getString("strApp_Lat");
		strApp_Lon = data.getString("strApp_Lon");
		strRadius = data.getString("strRadius");
		uKey = data.getString("uKey");
		// All five extras are required; one missing key rejects the whole request with code 3.
		if (strPhone_No==null||strApp_Lat==null||strApp_Lon==null||strRadius==null||uKey==null){
			if (D) Log.e(TAG,"phone==null||strApp_Lat==null||strApp_Lon==null || strRadius == null");
			sendMessgae(3);
			return;
		}
		//check network
		requests.add(new String[]{strPhone_No, strApp_Lat, strApp_Lon, strRadius, uKey});
		// Each accepted start gets its own thread, so several uploads can run at once; the service
		// does not stop itself afterwards.
		new Thread(callWS).start();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (D)Log.d(TAG, "uploadLocService onDestroy");

		// Sent with no arg1 or obj; the receiver only learns that the service ended.
		Message msg = Message.obtain();
		msg.what = MSG_WS_DESTROY;
		if (EventHandler.mainActivityHandler != null)
			EventHandler.mainActivityHandler.sendMessage(msg);
	}
	
	private void sendMessgae(int uploadRespInt){
		Message msg = Message.obtain();
		msg.what = MSG_WS;
		msg.arg1 = uploadRespInt;

		// The timestamp is taken when the result is sent, not when the upload started.
		String str = Util.getNowDateTime();
		msg.obj = str;
		// With no main activity handler registered, the result is dropped.
		if (EventHandler.mainActivityHandler != null)
			EventHandler.mainActivityHandler.sendMessage(msg);
	}
	
	    /**
		 * 檢查網路是否可用
		 * @return boolean
		 */
		private boolean _checkNetwork(){
			boolean result = false;

			ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when there is no default network; the result is
			// true only when that network is both connected and available.
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				if (ni.isConnected()) {
					if (ni.isAvailable()) {
						result = true;
					}
				}
			}
			
			return result;
		}
}
