/*
 * Static helpers for an Android client. They check connectivity, call an HTTPS web service under
 * urlGetDataPath with Basic authentication, download and scale images, read code tables from the
 * local SQLite store, convert between Gregorian and Minguo (ROC) dates, and validate form fields.
 * Every network call builds its client from the single shared params object returned by setParams,
 * so the timeouts set there apply to all of them. getHttpsData also leaves its last response
 * length in the static contentLength. The validators return an empty string when input is valid
 * and a ready-to-show message otherwise, and checkDateInterval builds on isCDate and
 * get6MonthCDate.
 */
package com.rendanix.pbs;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.gov.prisalin.callservice.R;

public class PBS_UtilityLib {
	
	/**
	 * Returns true only when the active network is Wi-Fi or mobile data; a null manager, no active
	 * network, or any other network type gives false.
	 */
	public static boolean checkConnection(ConnectivityManager cm) {
    	if(cm != null){
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if(netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI)
            	return true;
        	else if(netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
        		return true;
        	else
            	return false;
    	} else 
    		return false;
    }
	
	/**
	 * Opens an authenticated GET and hands back the raw response stream, which the caller must
	 * read and close; null means a non-200 status or a malformed URL, while other I/O errors
	 * propagate.
	 */
	public static InputStream getHttpsData(String getAddr) throws IOException {
		InputStream iSReturn = null;
		try {
			// Reset first so a failed request never leaves the length of an earlier response in
			// the shared field.
			contentLength = 0;
			URL url = new URL(getAddr);
			HttpsURLConnection httpURLConnection = (HttpsURLConnection) url.openConnection();
			// NO_WRAP keeps Base64 from appending a line break, which would corrupt the header
			// value.
			httpURLConnection.setRequestProperty(
					"Authorization", 
					"Basic " + Base64.encodeToString(
							(kuser+":"+kpass).getBytes(), 
							Base64.NO_WRAP));
			httpURLConnection.setRequestProperty("Content-Type", "text/plain;charset=utf-8");  
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setConnectTimeout(timeoutConnection);  
			httpURLConnection.setReadTimeout(timeoutConnection);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setDoInput(true);
			httpURLConnection.connect();
			// contentLength is set only here, after a 200; it may be -1 when the server sends no
			// length.
			if(httpURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK){
				iSReturn = httpURLConnection.getInputStream();
				contentLength=httpURLConnection.getContentLength();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}	  
		return iSReturn;
	} 
	
	/**
	 * Posts the payload as form field "data" and encodes the outcome as a string: "disConnected"
	 * without a network, "fail" when the body mentions failure, "200:<body>" on success, "<code>:"
	 * for other statuses, or the exception text when the request throws.
	 */
	public static String sendPostDataToInternet(String outputStream,String itemPath,
			ConnectivityManager cm) {
		String result = null;
		String strReturn = null;

		if (checkConnection(cm)) {
			// For itemPath "news" the target is urlGetDataPath + "news/upload".
			String InternetURL = urlGetDataPath + itemPath +"/" + "upload";
			Log.d("cch", "cch url"+InternetURL);
			HttpPost httpPost = new HttpPost(InternetURL);
			String strBase64 = "APP_USER:APP_PASSWORD";
			// The same fixed credential pair is encoded into the Basic header by every
			// HttpClient-based method in this class.
			String encoding = Base64.encodeToString(strBase64.getBytes(),
					Base64.NO_WRAP);  
			httpPost.addHeader("Authorization", "Basic " + encoding);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(
		    	new BasicNameValuePair(
		    		"data", 
		    		outputStream));
		    try {
		    	// UrlEncodedFormEntity percent-encodes the payload as UTF-8, so it may contain any
		    	// characters.
		    	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));  
				   HttpClient httpClient  = new DefaultHttpClient(setParams());
				   HttpResponse httpResponse = httpClient.execute(httpPost);

				if (httpResponse != null) {
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					if ( statusCode == HttpStatus.SC_OK) {
					  HttpEntity httpEntity = httpResponse.getEntity();
					  strReturn = EntityUtils.toString(httpEntity);
					  // Case-insensitive match, so "FAIL" or "failed" anywhere in the body also
					  // yields "fail" and drops the body.
					  if(strReturn.toLowerCase().contains("fail"))
						  result = "fail";  
					  else
						  result = String.valueOf(statusCode) +  ":" + strReturn;  
					} else 
						result =  String.valueOf(statusCode) + ":";  
				}
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				return e.toString();
			}
		} else
			return   "disConnected";
		return result;
	}	
	
	/**
	 * GETs urlGetDataPath + itemPath + "/?" + condition and turns the "result" JSON array into
	 * list rows. It returns null for a non-200 status or any exception, and a list, possibly
	 * empty, on a 200.
	 */
	public static ArrayList<HashMap<String, Object>> getDataFromInternet(String DataURLaddCondition,String itemPath) { 
		String urlAddress = urlGetDataPath + itemPath +"/?"+ DataURLaddCondition;
		
		ArrayList<HashMap<String, Object>> mylist = null;
		HttpGet httpGet = null;

		try {
			httpGet = new HttpGet(urlAddress);				
			String strBase64 = "APP_USER:APP_PASSWORD";
			String encoding = Base64.encodeToString(strBase64.getBytes(),
					Base64.NO_WRAP);  
			httpGet.addHeader("Authorization", "Basic " + encoding);  
			HttpClient httpClient = new DefaultHttpClient(setParams());
			HttpResponse httpResponse = httpClient.execute(httpGet);
 
			if (httpResponse != null) {
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if ( statusCode == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					
					// Created only on a 200, which is what separates an empty result from a failed
					// call for the caller.
					mylist= new ArrayList<HashMap<String, Object>>();
					
					//開始解析 Json
					String json = EntityUtils.toString(httpEntity, "UTF-8");
					JSONObject jsonRoot = new JSONObject(json);
					JSONArray jsonArray =  jsonRoot.getJSONArray("result");
					
					// Only itemPath "articlefound" produces rows; for any other path the loop runs
					// but the list stays empty.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						
						//將日期解析後帶回去
						HashMap<String, Object> item = new HashMap<String, Object>();
						
						//最新消息
						if (itemPath.equals("articlefound")) {
							String trdate = jsonObject.getString("date");
							int trdateLen = trdate.length();
							// Rows with an empty date are skipped entirely rather than added with
							// a blank date.
							if (trdateLen!=0) {
								// Splits from the end so the year can have any length: "1130405"
								// becomes "113年04月05日". A non-empty date shorter than four
								// characters throws, and the catch below then discards the whole
								// list.
								trdate = trdate.substring(0, trdateLen-4)+"年"+trdate.substring(trdateLen-4, trdateLen-2)+"月" + trdate.substring(trdateLen-2)+"日";
								
								item.put("ItemInfo", jsonObject.getString("des"));  
								item.put("ItemNo", jsonObject.getString("no"));
								item.put("ItemDate", trdate);
								item.put("ItemId", jsonObject.getString("no"));
								item.put("ItemImage", jsonObject.getString("hasPic"));
								// Stores a drawable resource id (an Integer), not a string, which
								// is why the map values are typed Object.
								item.put("ItemButton", R.drawable.pbs_play_w); //按鈕圖案
								mylist.add(item);
							}
						}
					}
				}
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) { 
			// Any parse or network failure discards rows already collected, so callers see null,
			// never a partial list.
			mylist = null;
		}
		
		return mylist;  
	}
	
	/**
	 * Downloads image_Path/pic/photoName twice, first to read its size and then to decode it, and
	 * returns it scaled through a matrix; null on any failure.
	 */
	public static Bitmap getResizedBitmap(String photoName,String image_Path,int wanted_width, int wanted_height){
		Bitmap bm = null;
		String urlAddress = urlGetDataPath + image_Path +"/pic/"+photoName; 			
		HttpGet httpGet = new HttpGet(urlAddress);
		try {
			String strBase64 = "APP_USER:APP_PASSWORD";
			String encoding = Base64.encodeToString(strBase64.getBytes(),
					Base64.NO_WRAP);  
			httpGet.addHeader("Authorization", "Basic " + encoding);
			HttpClient httpClient  = new DefaultHttpClient(setParams());
			HttpResponse httpResponse = httpClient.execute(httpGet);
			
			InputStream is =httpResponse.getEntity().getContent();
			
		    try {
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    try {
				// inNativeAlloc is set by reflection because it is not a public field on every
				// platform level; when it is absent the exception is printed and decoding
				// continues without it.
				options.getClass().getField("inNativeAlloc").setBoolean(options, true);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		    options.inPurgeable = true;
		    // A bounds-only decode fills outWidth and outHeight without allocating pixels, but it
		    // consumes the stream, hence the second request below.
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeStream(is, null, options);
		    int width = options.outWidth;
		    int height = options.outHeight;
		    float scaleWidth = ((float) wanted_width) / width;
		    // This reduces to wanted_width / width, so both axes get the same factor and the
		    // aspect ratio is kept. Example: 1200x800 with wanted_width 600 gives 0.5 for both,
		    // producing 600x400.
		    float scaleHeight = (((float) wanted_width) / (width / (float) height)) / height;
		    Matrix m = new Matrix();
		    // Wider images are shrunk to wanted_width, narrower ones are doubled in both
		    // directions, and an exact match keeps the identity matrix.
		    if (width > wanted_width) {
				m.postScale(scaleWidth, scaleHeight);
			} else if (width < wanted_width) {
				m.postScale(2, 2);
			}
		    options.inPurgeable = true;
		    options.inJustDecodeBounds = false;
		    // 這邊的 scale 是先讓原始圖片透過  zoom  成理想長寬
		    is.close(); // frees the client's single connection for the second request
		    is = httpClient.execute(httpGet).getEntity().getContent();
		    Bitmap mm = BitmapFactory.decodeStream(is, null, options);
		    is.close();
		    // The original width and height are scaled by the matrix here. The intermediate bitmap
		    // is recycled on the next line unless it was returned as bm, so only bm may be used afterwards.
		    bm = Bitmap.createBitmap(mm, 0, 0, width, height, m, false);
		    if (bm != mm) mm.recycle();
		    System.gc();
		    } finally {
		    	httpClient.getConnectionManager().shutdown();
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}
	
	/**
	 * Expects "date time" (one space), fetches classcode for that moment and hands the body to
	 * PBS_SQLite.synDataBase. It returns that method's result, "faile" on a malformed argument,
	 * empty body or general error, the status code on non-200, or a timeout or offline message.
	 */
	public static String getFileStream(String syncTable,ConnectivityManager cm) {

		String strReturn;
		String[] syncParam = syncTable.split(" ");
		
		if (checkConnection(cm)) {
			strReturn = "faile";
			// Any input that does not split into exactly two parts, such as an extra space, leaves
			// the "faile" result without a request.
			if (syncParam.length == 2) {
				String InternetURL = urlGetDataPath + "classcode/?date="+syncParam[0]+"&time="+syncParam[1];
				HttpGet httpGet = new HttpGet(InternetURL);
					try {
						String strBase64 = "APP_USER:APP_PASSWORD";
						String encoding = Base64.encodeToString(strBase64.getBytes(),
								Base64.NO_WRAP);  
						httpGet.addHeader("Authorization", "Basic " + encoding);
						
					    HttpResponse httpResponse = new DefaultHttpClient(setParams()).execute(httpGet);
			 
					   if (httpResponse != null) {
						   int statusCode = httpResponse.getStatusLine()
									.getStatusCode();
					    if ( statusCode == HttpStatus.SC_OK) {
					    	HttpEntity httpEntity = httpResponse.getEntity();
					    	long l = httpEntity.getContentLength();
					    	// A length of -1 (unknown size) or 0 also falls through with "faile",
					    	// so the server must send a positive Content-Length.
					    	if(l > 0) {
					    		InputStream mInputStream=httpEntity.getContent();
					    		if(mInputStream != null && !mInputStream.equals(""))
					    			strReturn = PBS_SQLite.synDataBase(PBS_SQLite.PBS_DB_NAME, "npaprj", mInputStream,PBS_SQLite.DB_PATH);
					    	}
					       } else 
					    	   strReturn = String.valueOf(statusCode);   
					   }
					} catch (Exception e) {
						// Only exceptions whose text contains "Timeout" get the retry message;
						// every other failure keeps "faile".
						if(e.toString().contains("Timeout"))
							strReturn = "連線逾時，請稍後重新連線!!";   
						e.printStackTrace();
					}  
			}
		} else
			strReturn = "網路狀況不佳，無法更新新檔案";
		return strReturn;
	}
	
	/**
	 * Fetches the image twice like getResizedBitmap but lets the decoder subsample instead of
	 * scaling with a matrix; null on failure.
	 */
	public static Bitmap getBitmapStream(String photoName,String image_Path) {
		Bitmap result = null;
		String urlAddress = urlGetDataPath + image_Path +"/pic/"+photoName; 			
		HttpGet httpGet = new HttpGet(urlAddress);
		try {
			String strBase64 = "APP_USER:APP_PASSWORD";
			String encoding = Base64.encodeToString(strBase64.getBytes(),
					Base64.NO_WRAP);  
			httpGet.addHeader("Authorization", "Basic " + encoding);
			HttpClient httpClient  = new DefaultHttpClient(setParams());
			HttpResponse httpResponse = httpClient.execute(httpGet);
			
			InputStream is =httpResponse.getEntity().getContent();
			    try {
			    BitmapFactory.Options o = new BitmapFactory.Options();
			    o.inJustDecodeBounds = true;
			    BitmapFactory.decodeStream(is, null, o);
			    final int REQUIRED_SIZE = 600; //設定要產生縮圖的大小,值越大圖越大
			    int width_tmp = o.outWidth;
			    // Integer division: a width of 1900 gives 3 and is subsampled, while anything
			    // under 1200 gives 0 or 1 and is decoded at full size.
			    int scale = width_tmp / REQUIRED_SIZE;
			    if (scale > 1) {
			        o.inSampleSize = scale; // 依比例將圖檔縮小
			    }
			    o.inJustDecodeBounds = false; 
			    is.close();
			    is = httpClient.execute(httpGet).getEntity().getContent();
			    result = BitmapFactory.decodeStream(is, null, o);
			    is.close();
			    } finally {
			    	httpClient.getConnectionManager().shutdown();
			    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Decodes a bundled raw resource in RGB_565, two bytes per pixel instead of four, and closes
	 * the stream even when decoding throws.
	 */
	public static Bitmap readBitMap(Context context, int resId) {   
        BitmapFactory.Options opt = new BitmapFactory.Options();   
        opt.inPreferredConfig = Bitmap.Config.RGB_565;   
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(resId);   
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Returns "CD.CD_NM" strings for a code type, preceded by a blank entry, ready for a picker.
	 * The array is null when the cursor is null or empty or on any error, and the cursor is always
	 * closed.
	 */
	public static String[] loadCdData(String cd_type,String addCondition){
		
		String[] data=null;
		Cursor c=null;
		try{			
			String sql="";
			if(cd_type.equals("cityList")){
				sql="select CD,CD_NM from stationMap where DEL_FLAG='0' ";
			} else {
				// cd_type is quoted with sqlEscapeString, so it is compared as a string literal.
				sql="select CD,CD_NM from cdData where DEL_FLAG='0' AND CD_TYPE = "+DatabaseUtils.sqlEscapeString(cd_type)+" ";
			}			
			
			// addCondition is appended verbatim after a trailing space, so it must be a complete
			// SQL continuation such as "AND ..." or "ORDER BY ..." (or empty).
			sql+=addCondition;
				
			c=PBS_SQLite.getData(sql);
			
			if(c!=null){
				if(c.getCount()>0){
					// One extra slot for the placeholder, so n rows give an array of length n + 1.
					data=new String[(c.getCount()+1)];
					int iCount=0;					  
					// A full-width space, which checkLength, checkInteger and checkCombo treat as
					// "nothing chosen" when the field is required.
					data[iCount]="　";
					iCount++;
					if  (c.moveToFirst()) {			            
			           do {
			        	   String item = c.getString(c.getColumnIndex("CD"))+"."+c.getString(c.getColumnIndex("CD_NM"));
			           	// For the "sex" type, code "?" shows a fixed label instead of its stored
			           	// name.
			           	if(cd_type.equals("sex") && c.getString(c.getColumnIndex("CD")).equals("?")){
			           	  Log.d("cch","cch CD_NM = " + c.getString(c.getColumnIndex("CD_NM")));
			           	  item = c.getString(c.getColumnIndex("CD"))+"."+
			           			           "待查證";        
			           	}
			           	data[iCount]=item;
			           	iCount++;
			        }while(c.moveToNext());
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(c!=null) c.close();
		}
		return data;
	}
	
/**
 * 文檔用日期
 * @param normalCDate
 * @return
 */
	public static String getYearC2E(String normalCDate){
		String tmp;
		if(normalCDate==null){
			return "";
		}
		normalCDate = normalCDate.trim();
		if(Pattern.compile("^[0-9]{1,3}$").matcher(normalCDate).find()){
			// Minguo year to Gregorian: "113" gives 2024, and "0" gives 1911, which fails the
			// check and returns an empty string; input that is not 1 to 3 digits also gives an
			// empty string.
			int tempDate = (Integer.valueOf(normalCDate))+1911;
			if(tempDate<1912)	{
				return "";
			}else{
				tmp = String.format("%1$04d", tempDate);
			}
		}else{
			tmp = "";
		}
		return tmp;
	}
	
	/**
	 *
	 * 只出來年
	 */
	public static String getYearE2C(String normalEDate){
		String tmp;
		if(normalEDate==null){
			return "";
		}
		normalEDate = normalEDate.trim();
		if(Pattern.compile("^[0-9]{4}$").matcher(normalEDate).find()){
			// "2024" gives "113", "1950" gives "039" through the 3-digit format, and 1911 or
			// earlier gives an empty string.
			int tempDate = (Integer.valueOf(normalEDate))-1911;
			if(tempDate<1)	{
				return "";
			}else{
				tmp = String.format("%1$03d", tempDate);
			}
		}else{
			tmp = "";
		}
		return tmp;
	}
	
	/**
	 * get Normal AD_Year from String Normal CDate
	 * @param normalCDate
	 * @return
	 */
	public static String getDateC2E(String normalCDate){
		String tmp="";
		if(!(normalCDate==null||normalCDate.equals(""))){
			normalCDate = normalCDate.trim();
			int len=normalCDate.length();
			// The last four characters are kept as MMDD and the rest is read as the Minguo year:
			// "1130405" becomes "20240405", "10101" becomes "19120101". Other lengths give an
			// empty string, and a non-numeric year throws.
			if (len == 5)
				tmp =  String.valueOf(Integer.parseInt(normalCDate.substring(0, 1))+1911)+normalCDate.substring(1);
			else if (len == 6)
				tmp = String.valueOf(Integer.parseInt(normalCDate.substring(0, 2))+1911)+normalCDate.substring(2);
			else if (len == 7)
				tmp = String.valueOf(Integer.parseInt(normalCDate.substring(0, 3))+1911)+normalCDate.substring(3);
		}
		return tmp;
	}
	
	/**
	 * get Normal CDate from String Normal AD Year
	 * @param normalAdDate
	 * @return 
	 */
	public static String getDateE2C(String normalAdDate){
		String tmp="";
		if(!(normalAdDate==null||normalAdDate.equals(""))){
			normalAdDate = normalAdDate.trim();
			// Only an 8-character yyyyMMdd is converted: "20240405" becomes "1130405"; any other
			// length yields an empty string.
			if (normalAdDate.length() == 8){
			//正規化民國yyy 補0
			tmp =  paddingLeft(String.valueOf(Integer.parseInt(normalAdDate.substring(0, 4))-1911),3,"0")+normalAdDate.substring(4);	
			}
		}
		return tmp;
	}
	
	/**
	 * Uses the device's default time zone, as do getCurrTime and the Calendar-based methods below.
	 */
	public static String getCurrEDate(){ // YYYYmmdd
		Date currDate=new Date();		
		SimpleDateFormat dateformat1=new SimpleDateFormat("yyyyMMdd");
		return String.valueOf(dateformat1.format(currDate));
	}
	
	public static String getCurrTime(){ // HHmm
		Date currDate=new Date();		
		SimpleDateFormat dateformat1=new SimpleDateFormat("HHmm");
		return String.valueOf(dateformat1.format(currDate));
	}
	
	public static String getCurrCDate(){
		Calendar calendar = Calendar.getInstance();
		String tmp="";
		// Year padded to three digits and Calendar's zero-based month shifted by one, giving a
		// 7-digit yyyMMdd such as "1130405".
		tmp=paddingLeft(Integer.toString(calendar.get(Calendar.YEAR)-1911),3,"0");
		tmp+=paddingLeft(Integer.toString(calendar.get(Calendar.MONTH)+1),2,"0");
		tmp+=paddingLeft(Integer.toString(calendar.get(Calendar.DATE)),2,"0");		
		return tmp;
	}
	
	public static String get6MonthCDate(){
		Calendar calendar = Calendar.getInstance();
		// Calendar.add clamps the day to the target month's length, so six months before August 31
		// is the last day of February.
		calendar.add(Calendar.MONTH, -6);
		String tmp="";
		tmp=paddingLeft(Integer.toString(calendar.get(Calendar.YEAR)-1911),3,"0");
		tmp+=paddingLeft(Integer.toString(calendar.get(Calendar.MONTH)+1),2,"0");
		tmp+=paddingLeft(Integer.toString(calendar.get(Calendar.DATE)),2,"0");
		return tmp;
	}
	
	/**
	 * paddingLeft
	 * @param tmp
	 * @param length
	 * @param padChar
	 * @return
	 */
	public static String paddingLeft(String tmp, int length ,String padChar){
		// An empty input returns an empty string even when a length is requested, and an input
		// already at or beyond the length is returned untruncated.
		if(tmp.length()==0) return "";
		if (padChar.equals(""))	padChar = " ";
		StringBuffer sb = new StringBuffer();
		if (tmp.length() < length)
		{
			// padChar is repeated once per missing character, so "5" with length 3 and "0" gives
			// "005"; a multi-character padChar makes the result longer than length.
			for (int index = 0; index < length - tmp.length(); index++)
			{
				sb.append(padChar);
			}
			return (sb.toString() + tmp);
		}
		return tmp;
	}
	
	/**
	 * 
	 * @param inputStr
	 * @param notNull
	 * @param fieldName
	 * @param maxLength
	 * @return
	 */
	public static String checkLength(String inputStr, boolean notNull, String fieldName, int maxLength){
		// A null input throws here; callers must pass at least an empty string.
		inputStr = inputStr.trim();
		
		if(notNull){
			// String.trim does not strip the full-width space, so it is checked explicitly as an
			// empty selection.
			if(inputStr.equals("")||inputStr.equals("　")){
				return "欄位 [ "+fieldName+" ]：必須輸入  ！";
			}
		}
		
		if(inputStr.length()>maxLength){
			return "欄位 [ "+fieldName+" ]：欄位長度超過 "+maxLength+" ！";
		}
		return "";
	}
	
	/**
	 * 
	 * @param inputStr
	 * @param notNull
	 * @param fieldName
	 * @param maxLength
	 * @param formatType 格式方式，1=無格式，2=P開頭格式，3=時間格式，4=至少五碼
	 * @return
	 */
	public static String checkInteger(String inputStr, boolean notNull, String fieldName, int maxLength,int formatType){
		// Checks length and the formatType rules only. A leading dot is always rejected, and
		// formatType 1 or any unknown value applies nothing beyond that.
		inputStr = inputStr.trim().toUpperCase();
		
		if(notNull){
			if(inputStr.equals("")||inputStr.equals("　")){
				return "欄位 [ "+fieldName+" ]：必須輸入  ！";
			}
		}
		
		if(inputStr.length()>maxLength){
			return "欄位 [ "+fieldName+" ]：欄位長度超過 "+maxLength+" ！";
		}
		
		if(inputStr.length()>0){
			if(inputStr.startsWith(".")){
				return "欄位 [ "+fieldName+" ]：格式有誤 ！";
			} else if(formatType == 4){					
				if(inputStr.length()<5){
					return "欄位 [ "+fieldName+" ]：欄位長度不足！";
				}
			} else if(formatType == 3){		
				// 24-hour HHmm: "0000" through "2359" pass, "2400" or "1260" fail.
				Pattern p = Pattern.compile("^(([0-1][0-9])|(2[0-3]))(([0-5][0-9]))$");
				Matcher m;
				m = p.matcher(inputStr);
				if(!m.find()){
					return "欄位 [ "+fieldName+" ]：格式有誤 ！";
				}
			} else if(formatType == 2){		
				// Requires a leading "P" (after upper-casing, so "p" also works) and a length
				// exactly equal to maxLength.
				if(!((inputStr.startsWith("P"))&&(inputStr.length()==maxLength))){
					return "欄位 [ "+fieldName+" ]：格式有誤 ！";
				}
			} 
		}
		return "";
	}
	
	
	/**
	 * 日期檢查
	 * @param inputStr
	 * @param notNull
	 * @param fieldName
	 * @param inputYear
	 * @return
	 */
	public static String isCDate(String inputStr, boolean notNull, String fieldName, int inputYear){
		// inputYear is 3 for a year-only field or 7 for yyyMMdd; the input is not trimmed, so
		// surrounding spaces make the format check fail.
		if(notNull){
			if(inputStr.equals("")||inputStr.equals("　")){
				return "欄位 [ "+fieldName+" ]：必須輸入  ！";
			}
		}
		
		if(inputStr.length()>0){
			if (inputStr.length() < inputYear) {
				// Left-padding, plus the appended "0101" for year-only input, guarantees at least
				// seven characters, so the fixed substrings below stay in range.
				inputStr = paddingLeft(inputStr, inputYear, "0");
			}
			if(inputYear == 3){
				inputStr += "0101";
			}
			Pattern p = Pattern.compile("^[0-9]{1,3}((0?[1-9])|(1[0-2]))(([0]?[1-9])|([1-2]?[0-9])|(3[0-1]))$");
			Matcher m;
			m = p.matcher(inputStr);
			if(m.find()){
				// Positions are fixed: three-digit Minguo year, two-digit month, two-digit day.
				int year = Integer.parseInt(inputStr.substring(0, 3))+1911;
				int month = Integer.parseInt(inputStr.substring(3, 5));
				int day = Integer.parseInt(inputStr.substring(5, 7));
				// The deprecated Date constructor rolls invalid days forward, so comparing the
				// fields back detects them: "1130230" becomes 2 March, the month differs, and the
				// date is rejected.
				Date d = new Date(year, month-1, day);  
				if(!(year			==	d.getYear() &&
				   month		==	d.getMonth()+1 &&
				   day			==	d.getDate())){
					return "欄位 [ "+fieldName+" ]：非合法日期格式 ！";
				}
			} else {
				if(inputYear == 3)
					return "欄位 [ "+fieldName+" ]：格式有誤 ，請輸入YYY民國年格式！";	
				else
					return "欄位 [ "+fieldName+" ]：格式有誤 ，請輸入YYYMMDD民國年月日格式！";						
			}
		}
		return "";
	}
	
	/**
	 * 西元年檢查
	 * @param inputStr
	 * @param notNull
	 * @param fieldName
	 * @param inputYear
	 * @return
	 */
	public static String isEDate(String inputStr, boolean notNull, String fieldName,int inputYear){
		if(notNull){
			if(inputStr.equals("")||inputStr.equals("　")){
				return "欄位 [ "+fieldName+" ]：必須輸入  ！";
			}
		}
		
		if(inputStr.length()>0){
			// Input must be exactly 4 characters for a year field or 8 for yyyyMMdd; a year-only
			// value is completed to 1 January before validation.
			if(inputStr.length() == inputYear){
				if(inputYear == 4){
					inputStr += "0101";
				}

				Pattern p = Pattern.compile("^(19|20)?[0-9]{2}((0?[1-9])|(1[0-2]))(([0]?[1-9])|([1-2]?[0-9])|(3[0-1]))$");
				Matcher m;
				m = p.matcher(inputStr);
				if(m.find()){
					int year = Integer.parseInt(inputStr.substring(0, 4));
					int month = Integer.parseInt(inputStr.substring(4, 6));
					int day = Integer.parseInt(inputStr.substring(6, 8));
					// Same rollover round-trip as isCDate: "20240230" is rejected because the day
					// moves into March.
					Date d = new Date(year, month-1, day);  
					if(!(year			==	d.getYear() &&
					   month		==	d.getMonth()+1 &&
					   day			==	d.getDate())){
						return "欄位 [ "+fieldName+" ]：非合法日期格式 ！";
					}
				} else {
					return "欄位 [ "+fieldName+" ]：格式有誤 ！";	
				}
			} else {
				if(inputYear == 4){
					return "欄位 [ "+fieldName+" ]：格式有誤，請輸入YYYY西元年格式 ！";	
				}else
					return "欄位 [ "+fieldName+" ]：格式有誤，請輸入YYYYMMDD西元年月日格式 ！";	
			}
		}
		return "";
	}
	
	
	/**
	 * 
	 * @param inputStr
	 * @param notNull
	 * @param fieldName
	 * @return
	 */
	public static String checkCombo(String inputStr, boolean notNull, String fieldName){
		// Only the required check applies; any non-blank value passes.
		inputStr = inputStr.trim();
		if(notNull){
			if(inputStr.equals("")||inputStr.equals("　")){
				return "欄位 [ "+fieldName+" ]：必須輸入  ！";
			}
		}
		return "";
	}
	
	/**
	 * 
	 * @param startDate
	 * @param endDate
	 * @param fieldName
	 * @return
	 */
	public static String checkDateInterval(String startDate, String endDate, String fieldName){
		String messages="";
		
		if(startDate==null||endDate==null){
			return "";
		}
		
		
		// The literal hint "YYYMMDD" left in an input box counts as no entry.
		startDate = "YYYMMDD".equals(startDate.trim()) ? "" : startDate;
		endDate = "YYYMMDD".equals(endDate.trim()) ? "" : endDate;
		
		String startDate1 = startDate.trim();
		String endDate1 = endDate.trim();

		
		// Both empty means no filter and is valid; exactly one empty is reported as incomplete.
		if(startDate1.length()==0&&endDate1.length()==0){
			return "";
		}else if((startDate1.length()==0&&endDate1.length()!=0)|| (startDate1.length()!=0&&endDate1.length()==0)){
			return "欄位 [ "+fieldName+" ]：資料不完整!";
		}
		
		if(startDate1.length()!=0){
			String messages2=isCDate(startDate1, false, fieldName+"_起始日期",7);
			if(!messages2.equals("")){
				messages+=messages2+"\n";	
			}
		}
		if(endDate1.length()!=0){
			String messages2=isCDate(endDate1, false, fieldName+"_結束日期", 7);
			if(!messages2.equals("")){
				messages+="、"+messages2+"\n";	
			}
		}
		
		// When only the end date failed, the message starts with the joining mark; replace then
		// removes every occurrence of it, not just the first.
		if(messages.startsWith("、")){
			messages = messages.replace("、", "");
		}
		if(messages.trim().length()==0){
			String currCDate = get6MonthCDate();
			if(startDate1.length()!=0&&currCDate.length()!=0){
				// Both values are zero-padded 7-digit Minguo dates, so integer order equals date
				// order: start 1130101 against a limit of 1130405 is rejected as older than six
				// months.
				if(Integer.parseInt(startDate1,10)<Integer.parseInt(currCDate,10)){
					return "欄位 [ "+fieldName+" ]：僅供查詢六個月內的公告資料(起始日期不得小於"+currCDate+")！";
				}		
			} 
			if(startDate1.length()!=0&&endDate1.length()!=0){
				if(Integer.parseInt(startDate1,10)>Integer.parseInt(endDate1,10)){
					return "欄位 [ "+fieldName+" ]：起始日期必須小於或等於結束日期！";
				}		
			}
			
			messages="";
		} else {
			// Validation messages from isCDate already carry their own field prefix, so this adds
			// an outer one around them.
			messages="欄位 [ "+fieldName+" ]："+messages;
		}
		
		return messages;
	}
	
	/**
	 * Sends a GET to WSserverURL + "type/function/description" without authentication and returns
	 * the body with encoded CR/LF entities removed, or the status code text on non-200. I/O errors
	 * propagate to the caller.
	 */
	public static String invokeAppverWS(String appType,String functionId, String functionDesc) throws Exception {
		
		StringBuffer responseBuffer = new StringBuffer();
		
		String requestHtml=WSserverURL+appType+"/"+functionId+"/"+functionDesc;
		HttpsURLConnection urlCon = (HttpsURLConnection) new URL(requestHtml).openConnection();
		urlCon.setInstanceFollowRedirects(true);
		urlCon.setConnectTimeout(timeoutConnection);
		urlCon.setReadTimeout(timeoutConnection);
		// 當HttpURLConnection成功incoke時 ，取得其內容
		int responseCode= urlCon.getResponseCode();
		if (responseCode == HttpsURLConnection.HTTP_OK){ 					
			// 取得回應結果
			InputStreamReader urlStreamReader = new InputStreamReader(urlCon.getInputStream());
			
			BufferedReader dis = new BufferedReader(urlStreamReader);
			try {
			String str = "";
			while (true) {
				str = dis.readLine();
				// Reading stops at end of stream or at a line that is exactly "null", and the text
				// gathered so far is returned; the finally block then closes the reader and
				// disconnects.
				if (str != null && "null".equals(str) == false) {
					String result = str.replaceAll("&#xD;|&#xA;", "");
					responseBuffer.append(result+"\n"); 
				} else
					return responseBuffer.toString();
			}
			} finally {
				dis.close();
				urlCon.disconnect();
			}
		}else{
			return String.valueOf(responseCode);
		} 					
	}
	
	
	// jboss
	static final String kuser = "APP_USER"; 
	/**
	 * These credentials are used by getHttpsData and MyAuthenticator; the HttpClient methods
	 * encode their own identical string.
	 */
	static final String kpass = "APP_PASSWORD";
	static final String serverIP = "ws.example:443"; 
	static final String serverPath = "/NMP103_PbsWS/resources/";
    /**
     * Both values are milliseconds: timeoutConnection limits connecting (and reading, for the
     * URLConnection calls), timeoutSocket limits waiting for data on HttpClient sockets.
     */
    static int timeoutConnection = 1000; // online 1秒
    static int timeoutSocket = 1000;  // online 1秒
	/**
	 * One instance is shared by every DefaultHttpClient built here, so changing it affects all
	 * later requests.
	 */
	static HttpParams params = new BasicHttpParams();
	
	/**
	 * Writes the current timeout fields into the shared params each time, so new timeout values
	 * take effect at the next request.
	 */
	public static HttpParams setParams(){   	        
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);	        
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		return params;
	} 
	
	// JBoss WS網址
	public static String urlGetDataPath = "https://"+ serverIP + serverPath;
	/**
	 * When registered with Authenticator.setDefault, it answers every authentication challenge
	 * with the fixed credentials above.
	 */
	static class MyAuthenticator extends Authenticator {
		  public PasswordAuthentication getPasswordAuthentication() {
		   return new PasswordAuthentication(
		     kuser, kpass.toCharArray());
		  }
	 }  
	
	//	WS統計網址
	public static String WSserverURL = "https://usage.example/TowingService/psAppUsage.svc/json/PBS/";
	protected static final int REFRESH_DATA = 0x00000001;
	/**
	 * Written by getHttpsData; its value is meaningful only right after a successful call and is
	 * shared across threads without synchronization.
	 */
	public static int contentLength = 0;
	
	/**
	 * Public zero-initialized fields; they hold values only after other code assigns them.
	 */
	public static int screenHigh = 0;
	public static int screenWidth = 0;
	public static int screenText = 0;
	
	/**
	 * Fire-and-forget usage report: invokeAppverWS runs on a background thread and every failure
	 * is swallowed, so callers get no result. AsyncTask requires execute to be called on the main
	 * thread.
	 */
	public static void countUse(final String appType,final String functionId, final String functionDesc) {
		new AsyncTask<Void, Void, Void>() {

			@Override 
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// appType and functionDesc are form-encoded (spaces become "+") before being
					// joined into the path, while functionId is inserted unchanged.
					invokeAppverWS(URLEncoder.encode(appType, "UTF-8"),functionId, URLEncoder.encode(functionDesc, "UTF-8"));
				} catch (Exception e) { 
				} 
				return null;
			} 

			@Override
			protected void onPostExecute(Void result) {  
			}

		}.execute();

	}
}
