/*
 * Static helpers shared across the app: a timestamp string, appending log text to a file on
 * external storage, simple length checks for an ID and a name, field extraction from a JSON
 * push-news response, and an integer square root. uKey and phoneNumber are public mutable statics
 * that other classes set and read.
 */
package tw.gov.prisalin.callservice.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to share Settings, debug, etc. between classes
 *
 */
public class Util {
 
  private static final String TAG = "101Report_Util";
  private static final boolean D = false;
  
  public static String uKey;
  
  public static String phoneNumber;
  
  private static SimpleDateFormat formatter=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  
  public static final String NAME ="Report_Log.txt";
  
  public static final String PATH="/Android/data/tw.org.itri.android/files/";    
  
  public static String getNowDateTime(){
	  String mTime = "";
	  if(formatter!=null){
		  mTime = formatter.format(new Date());
	  }
	  return mTime;
  }
  
  public static void logToFile(StringBuffer msg){
	  // The timestamp and CRLF are appended to the caller's own StringBuffer, so the caller sees
	  // them added after the call.
	  msg.append(Util.getNowDateTime());
	  msg.append("\r\n");
	  try {
		  if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			  FileOutputStream out = null;  
			  String SDdir = Environment.getExternalStorageDirectory().getAbsolutePath();
			  // The file is placed at the root of external storage, and PATH is not used here.
			  File file = new File(SDdir + File.separator +NAME);
			  if (!file.exists()) {
				  file.createNewFile();
			  }
			  // Append mode, so each call adds one timestamped entry to the end of the file.
			  out = new FileOutputStream(file,true);
			  try {
				  out.write(msg.toString().getBytes());
			  } catch (Exception e) {
				  
				} finally {
					out.close();
				}
			  out=null;
		  }
		} catch (Exception e) {
		}
  }
    
  /**
   * Only the trimmed length is checked: " A123456789 " passes because it trims to 10 characters,
   * whatever the characters are.
   */
  public static boolean checkIdno(String _idno){
		if(_idno==null)
			return false;
		else 
			if(_idno.trim().length()!=10)
				return false;
		return true;
  }
  
  /**
   * Any non-null string whose trimmed length is at least 2 passes, so "Li" passes and " L " fails.
   */
  public static boolean checkIsName(String _isName){
		if(_isName==null)
			return false;
		else if(_isName.trim().length()<2)
			return false;
		return true;
 }
  
  public static List<String> getNewsListfromJSON( String resultUrl )throws JSONException {
	  List<String> returnNews = new ArrayList<String>();	  
	  try {			
		  JSONObject jsonObject = new JSONObject(resultUrl);
		  JSONArray entries = jsonObject.getJSONArray("jsonDataResult");		
		  int catlWs = entries.length();
		  for(int j=0; j<catlWs; j++){
			  JSONObject newsJSONObject = entries.getJSONObject(j);
			  // Each entry becomes title;URL;date;ID. Semicolons are removed only from the title
			  // and the ID, so splitting on ";" gives four fields only if the URL and date contain
			  // none.
			  String tmpstr = newsJSONObject.optString("pushTitle").replaceAll(";", "")
			  		+ ";" + newsJSONObject.optString("pushURL") 
			  		+ ";" + newsJSONObject.optString("pushDate") 
			  		+ ";" + newsJSONObject.optString("pushID").replaceAll(";", "");
			  returnNews.add(tmpstr);			  
		  }			
      } catch (Exception e) {
    	  // A parse error or a missing jsonDataResult is caught here, and the entries gathered so
    	  // far are returned (possibly none).
    	  e.printStackTrace();
      }	  
	  return returnNews;
  }
  
  public static List<String> getNewsImgUrlfromJSON( String resultUrl )throws JSONException {
	  List<String> imgUrl = new ArrayList<String>();	  
	  try {			
		  JSONObject jsonObject = new JSONObject(resultUrl);
		  JSONArray entries = jsonObject.getJSONArray("jsonDataResult");		
		  int catlWs = entries.length();
		  for(int j=0; j<catlWs; j++){
			  JSONObject newsJSONObject = entries.getJSONObject(j);
			  // Collects only each entry's pushID with semicolons removed, in the same order as
			  // getNewsListfromJSON for the same input.
			  String tmpstr = newsJSONObject.optString("pushID").replaceAll(";", "");

			  imgUrl.add(tmpstr);			  
		  }			
      } catch (Exception e) {
    	  e.printStackTrace();
      }	  
	  return imgUrl;
  }
  
  /**
   * 取得平方根(求開根號,根號)
   * @param x       根號內的整數
   */
  public static int isqrt(int x) {
  		int root = 0;
  		// Bit-by-bit square root: i walks the even bit positions from 2^30 down, and a root bit is
  		// kept when the remainder allows it. For x = 10: at i=4, x becomes 6 and root 4; at i=1,
  		// root shifts to 2, x becomes 1 and root 3, which is floor(sqrt 10). A negative x returns
  		// 0.
  		for (int i = 1 << 30; i != 0; i >>= 2) {
	  		int trial = root | i;
	  		root >>= 1;
	  		if (x >= trial) {
	  			x -= trial;
	  			root |= i;
	  		}
  		}
  	return root;
  }
  
}
