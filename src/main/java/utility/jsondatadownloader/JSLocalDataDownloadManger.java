/*
 * Keeps local JSON copies of several remote data lists and turns them into model object arrays for
 * the app's screens. requestAllData and requestPushBrowsing fetch each URL on an AsyncTask through
 * connectJsonFile, which writes the body under Json_File_Path. The static getters read those files
 * back through getJsonFileOnBundle, which falls back to bundled assets when a file is missing or
 * does not parse. Several getters then reorder or filter the parsed objects by city, town, code or
 * position. getInstance(Resources) must run before any read for the asset fallback to be
 * available.
 */
package utility.jsondatadownloader;

import android.content.res.Resources;
import android.database.CursorJoiner;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.modules.JSLawEnforcementDataObject;
import tw.gov.prisalin.callservice.modules.JSLawEnforcementObject;
import tw.gov.prisalin.callservice.modules.JSLawEnforcementTownObject;
import tw.gov.prisalin.callservice.modules.JSPoliceStationObject;
import tw.gov.prisalin.callservice.modules.JSPushBrowsingObject;
import tw.gov.prisalin.callservice.modules.JSSpeedTestDataObject;
import tw.gov.prisalin.callservice.modules.JSSpeedTestObject;
import tw.gov.prisalin.callservice.modules.JSTaxiCityObject;
import tw.gov.prisalin.callservice.modules.JSTaxiObject;
import tw.gov.prisalin.callservice.modules.JSTowingCautionObject;
import tw.gov.prisalin.callservice.modules.JSTowingCityObject;
import tw.gov.prisalin.callservice.modules.JSTowingFieldInfoObject;
import tw.gov.prisalin.callservice.modules.JSUrlDataObject;

/**
 * Lazy singleton whose instance holds only the Resources and a Bitmap; every data method is static
 * and reaches the instance only to read those fields or store the push callback.
 */
public class JSLocalDataDownloadManger {
	/**
	 * Created on the first getInstance call and never replaced after that.
	 */
	private static JSLocalDataDownloadManger Instance = null;
	private Resources resources;
	/**
	 * Written by DownLoadImageTask both in the background and in onPostExecute, so all image tasks
	 * share this single field.
	 */
	private Bitmap bitmap;
	/**
	 * 推播延伸短址功能(推播短址相關方法)
	 **/
	private static String pushBrowsingListURL = "https://data.example/GOProxy/default.aspx?GO=GO&MethodNM=PushBrowsing";
	/**
	 * Evaluated once when the class loads, from MyApplication's context, so that context must
	 * already exist before this class is first touched; it resolves to a "jsonFile" folder beside
	 * the app's files directory.
	 */
	public static String Json_File_Path = MyApplication.getAppContext().getFilesDir().getParent() + "/jsonFile/";
	private static String kPushBrowsingPath="PushBrowsing.json"; 
    /**推播延伸短址功能結束**/
	
	/**
	 * PoliceStation(警局) json 方法
	 **/
	private static String policeStationListURL = "https://data.example/GOProxy/default.aspx?GO=GO&MethodNM=POLICEAPPURL";
	private static String kPoliceStationPath = "PoliceStation.json";
	
	/**
	 * TowingCity(拖吊車資訊查詢 可選縣市列表) json 方法
	 **/
	private static String towingCityListURL = "https://data.example/GOProxy/default.aspx?GO=GO&MethodNM=TowingCitys";
	private static String kTowingCityPath = "TowingCity.json";
	
	/**
	 * TowingFieldList(拖吊車場資訊) json 方法
	 **/
	private static String towingFieldInfoListURL = "https://data.example/GOProxy/default.aspx?GO=GO&MethodNM=TowingFieldList";
	private static String kTowingFieldPath = "TowingFieldList.json";
	
	/**
	 * TAXIS(計程車資訊) json 方法
	 **/
	private static String taxiDataURL = "https://data.example/GOProxy/default.aspx?GO=GO&MethodNM=TAXIS";
	private static String kTAXISPath = "TAXIS.json";

	/**
	 * TowingCAUTION(拖吊車資訊) json 方法
	 **/
	private static String towingCautionListURL = "https://data.example/GOProxy/default.aspx?GO=GO&MethodNM=TowingCAUTION";
	private static String kTowingCautionPath="TowingCAUTION.json";
	
	/**
	 * 測速照相(SpeedTest) json 方法
	 **/
	private static String speedTestListURL = "https://data.example/GOProxy/default.aspx?GO=GO&MethodNM=E0CityFREEWAY";
	private static String kSpeedTestPath = "SpeedTest.json";
	
	/**測速資訊json方法**/
	private static String speedTestDataURL = "https://data.example/GOProxy/default.aspx?GO=GO&MethodNM=CITYGUNS";
	private static String kCityGUNPath = "CityGUN.json";
	
	/**
	 * 違規停車舉發(LawEnforcement) json 方法
	 **/
	private static String lawEnforcementList = "https://data.example/GOProxy/default.aspx?GO=GO&MethodNM=E0Citys";
	private static String kLawEnforcementPath = "LawEnforcement.json";
	/**違規停車資料**/
	private static String lawEnforcementData = "https://data.example/GOProxy/default.aspx?GO=GO&MethodNM=POLICESTATIONS";
	private static String kPOLICESTATIONSPath = "POLICESTATIONS.json";
	/**違規停車鄉鎮**/
	private static String lawEnforcementTownList = "https://data.example/GOProxy/default.aspx?GO=GO&MethodNM=E0TOWNs";
	private static String kE0TOWNsPath = "E0TOWNs.json";
	
	/**URL資訊json方法**/
	private static String urlDataListURL = "https://data.example/GOProxy/default.aspx?GO=GO&MethodNM=APPCODE";
	private static String kUrlDataPath = "APPCODE.json";
	
	/**權重列表**/
	private static String[] compairList = new String[]{"基隆市","臺北市","新北市","桃園市","桃園縣","新竹市","新竹縣",
			"苗栗縣","臺中市","彰化縣","南投縣","雲林縣","嘉義市","嘉義縣","臺南市","高雄市","屏東縣","臺東縣",
			"花蓮縣","宜蘭縣","澎湖縣","金門縣","連江縣","國道一號","國道二號","國道三號","國道四號","國道五號",
			"國道六號","國道七號","國道八號","國道十號","國道3甲","台2已線"};
	/**權重列表結束**/

	private AsyncTask<String[], Void, CursorJoiner.Result> task;
	/**
	 * Callback for the push download; only requestPushBrowsing sets it, and a later call replaces
	 * an earlier one.
	 */
	private JsonDowndloadSingleTaskCompelted listener;
	
	/**推播短址**/
	public interface JsonDowndloadSingleTaskCompelted {
		/**
		 * Called on the UI thread by JsonDownloadSingleTask, and only when the download was
		 * written successfully.
		 */
		public void ontaskCompleted();
	}
	/**短址結束**/

	public static JSLocalDataDownloadManger getInstance() {
		// Lazy creation without locking; a second instance could only arise if two threads made
		// the first call at the same time.
		if (Instance == null) {
			Instance = new JSLocalDataDownloadManger();
		}

		return Instance;
	}

	public static JSLocalDataDownloadManger getInstance(Resources resources) {
		// Stores the Resources used by getJsonFileOnBundle's asset fallback and by the image
		// placeholder; without it, a missing download file makes the getters return empty arrays.
		JSLocalDataDownloadManger.getInstance().resources = resources;
		return JSLocalDataDownloadManger.getInstance();
	}
 
	public static void initialManger() {
		// Starts the background download of every list except the push list, and returns before
		// any file is written.
		JSLocalDataDownloadManger.requestAllData();
	}
	
	/**
	 * 推播短址功能
	 */
    public static void requestPushBrowsing(JsonDowndloadSingleTaskCompelted compelted){
       // The callback passed on the latest call is kept and fires. This field is set nowhere else.
       JSLocalDataDownloadManger.getInstance().listener = compelted;
       // A new task is built on each call, because an AsyncTask can be executed only once.
       JsonDownloadSingleTask task = new JsonDownloadSingleTask(
     		  JSLocalDataDownloadManger.getInstance().listener); 
       // Passes a single {url, file name} pair; the task reads only params[0].
       task.execute(new String[][] 
    		   { { pushBrowsingListURL, kPushBrowsingPath} });    	
    }
    /**推播短址結束**/
	
	public static void requestAllData() {
		// Each entry is a {url, file name} pair, and JsonDownloadTask downloads them one by one in
		// this order.
		ArrayList<String[]> list = new ArrayList<String[]>();
		list.add(new String[] { policeStationListURL, kPoliceStationPath });
		list.add(new String[] { towingCityListURL, kTowingCityPath });
		list.add(new String[] { towingFieldInfoListURL, kTowingFieldPath });
		list.add(new String[] { taxiDataURL, kTAXISPath });
		list.add(new String[] { towingCautionListURL, kTowingCautionPath });
		list.add(new String[] { speedTestListURL, kSpeedTestPath });
		list.add(new String[] { speedTestDataURL, kCityGUNPath });
		list.add(new String[] { lawEnforcementList, kLawEnforcementPath });
		list.add(new String[] { lawEnforcementData, kPOLICESTATIONSPath });
		list.add(new String[] { lawEnforcementTownList, kE0TOWNsPath });
		list.add(new String[] { urlDataListURL, kUrlDataPath });

		// Fire and forget: no callback reports when these eleven files finish, so readers may get
		// the older file or the bundled asset meanwhile.
		JsonDownloadTask task = new JsonDownloadTask();
		task.execute(list);
	}

	/**
	 * 推播短址
	 */
	
	public static JSPushBrowsingObject[] getFilePushBrowsingList(){
    	// Every list getter follows this pattern: read the file, size the array to the JSON
    	// length, and build one object per element. An element whose constructor throws
    	// JSONException stays null in the array, so callers must skip null slots.
    	JSONArray jsonFile = getJsonFileOnBundle(kPushBrowsingPath);
    	
    	JSPushBrowsingObject[] jSPushBrowsingObjects = null;
    	
    	if (jsonFile != null) {
    		jSPushBrowsingObjects = new JSPushBrowsingObject[jsonFile.length()];
    		for (int indexOfString = 0; indexOfString < jsonFile.length(); indexOfString++) {
                try {
                	JSONObject jsonData = (JSONObject) jsonFile.get(indexOfString);
                	jSPushBrowsingObjects[indexOfString] = new JSPushBrowsingObject(jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
    	} else {
    		// A null array means both the downloaded file and the asset failed; callers get an
    		// empty array rather than null.
    		jSPushBrowsingObjects = new JSPushBrowsingObject[0];
    	}
    	
    	return jSPushBrowsingObjects;
    }
	/**推播短址結束**/

	public static JSPoliceStationObject[] getPoliceStationList() {
		JSONArray jsonFile = getJsonFileOnBundle(kPoliceStationPath);

		JSPoliceStationObject[] policeStationObjects = null;

		if (jsonFile != null) {
			policeStationObjects = new JSPoliceStationObject[jsonFile.length()];
			for (int indexOfString = 0; indexOfString < jsonFile.length(); indexOfString++) {
				try {
					JSONObject jsonData = (JSONObject) jsonFile
							.get(indexOfString);
					policeStationObjects[indexOfString] = new JSPoliceStationObject(
							jsonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			policeStationObjects = new JSPoliceStationObject[0];
		}

		return policeStationObjects;
	}

	
	/**
	 * 拖吊車功能
	 */
	public static JSTowingCityObject[] getTowingCityList() {
		// Same read pattern as the other getters, but the result is then reordered to follow
		// compairList.
		JSONArray jsonFile = getJsonFileOnBundle(kTowingCityPath);
		
		if (jsonFile != null) {
			JSTowingCityObject[] towingCityObjects = new JSTowingCityObject[jsonFile.length()];
			for (int indexOfString = 0; indexOfString < jsonFile.length(); indexOfString++) {
                try {
	                JSONObject jSonData = (JSONObject) jsonFile.get(indexOfString);
	                towingCityObjects[indexOfString] = new JSTowingCityObject(jSonData);
                } catch (JSONException e) {
	                e.printStackTrace();
                }
            }
			
			/**權重列表**/
			ArrayList<JSTowingCityObject> list = new ArrayList<JSTowingCityObject>();
			// The outer loop walks compairList, so the output order comes from that list rather
			// than from the file. Example: parsed [臺中市, 基隆市] becomes [基隆市, 臺中市]. Objects whose
			// cityname is absent from compairList are dropped, and duplicates of a listed name all
			// stay in file order.
			for (int i=0;i<compairList.length;i++){
				String compair = compairList[i];
				for (int j=0;j<towingCityObjects.length;j++){
					JSTowingCityObject obj = towingCityObjects[j];
					if (obj != null && obj.cityname.equals(compair)){
						list.add(obj);
					}
				}
			}
			// Allocating the exact size lets toArray fill and return this same array.
			towingCityObjects = new JSTowingCityObject[list.size()];
			return list.toArray(towingCityObjects);
			/**權重列表結束**/
		} else {
			return new JSTowingCityObject[0];
		}
	}

	public static JSTowingFieldInfoObject[] getTowingFieldInfoList() {
		JSONArray jsonFile = getJsonFileOnBundle(kTowingFieldPath);

		JSTowingFieldInfoObject[] jSTowingFieldInfoObjects = null;

		if (jsonFile != null) {
			jSTowingFieldInfoObjects = new JSTowingFieldInfoObject[jsonFile.length()];
			for (int indexOfString = 0; indexOfString < jsonFile.length(); indexOfString++) {
				try {
					JSONObject jSonData = (JSONObject) jsonFile
							.get(indexOfString);
					jSTowingFieldInfoObjects[indexOfString] = new JSTowingFieldInfoObject(
							jSonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			jSTowingFieldInfoObjects = new JSTowingFieldInfoObject[0];
		}

		return jSTowingFieldInfoObjects;
	}
	
	/**
	 * Filters the full towing field list to one city, defaulting to "63000" when city is null.
	 */
	public static JSTowingFieldInfoObject[] getTowingFieldInfoList(String city) {
		JSLocalDataDownloadManger.getInstance();
		JSTowingFieldInfoObject[] ofList = JSLocalDataDownloadManger
				.getTowingFieldInfoList();

		JSTowingFieldInfoObject[] jSTowingFieldInfoObjects = null;

		if (ofList != null) {
			ArrayList<JSTowingFieldInfoObject> infoObjects = new ArrayList<JSTowingFieldInfoObject>();

			if (city == null) {
				city = "63000";
			}
			for (int indexOfString = 0; indexOfString < ofList.length; indexOfString++) {
				JSTowingFieldInfoObject ofObject = ofList[indexOfString];
				// Containment runs from the argument toward the object: the caller's city string
				// must contain the object's citycode. Example: city "63000,65000" keeps objects
				// with citycode "63000" or "65000". An object with an empty citycode matches every
				// city.
				if (ofObject != null && city.toLowerCase().contains(
						ofObject.citycode.toLowerCase())) {
					infoObjects.add(ofObject);
				}
			}

			jSTowingFieldInfoObjects = new JSTowingFieldInfoObject[infoObjects
					.size()];

			return infoObjects.toArray(jSTowingFieldInfoObjects);
		} else {
			jSTowingFieldInfoObjects = new JSTowingFieldInfoObject[0];
		}

		return jSTowingFieldInfoObjects;
	}
	/**拖吊車功能結束**/
	
	/**
	 * 計程車功能
	 */
	public static JSTaxiCityObject[] getTaxiCityList() {
		// citycode and cityarray are parallel arrays of 22 entries that are paired by index, and
		// the result array is sized 22 to match; editing one array means editing the other and the
		// size.
		String[] citycode = new String[] { "63000", "65000", "66000", "67000",
				"64000", "68000", "10017", "10018", "10020", "10004", "10005",
				"10008", "10007", "10009", "10010", "10013", "10002", "10015",
				"10014", "10016", "09020", "09007" };
		String[] cityarray = new String[] { "臺北市", "新北市", "臺中市", "臺南市",
				"高雄市", "桃園市", "基隆市", "新竹市", "嘉義市", "新竹縣", "苗栗縣",
				"南投縣", "彰化縣", "雲林縣", "嘉義縣", "屏東縣", "宜蘭縣", "花蓮縣",
				"臺東縣", "澎湖縣", "金門縣", "連江縣" };
		
		JSTaxiCityObject[] taxiCityObjects = new JSTaxiCityObject[22];
		for (int i = 0; i < citycode.length; i++) {
			try {
				taxiCityObjects[i] = new JSTaxiCityObject(citycode[i],
						cityarray[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**權重列表**/
		ArrayList<JSTaxiCityObject> list = new ArrayList<JSTaxiCityObject>();
		// Reorders the fixed list by compairList just as getTowingCityList does; these 22 names
		// all appear in compairList, so nothing is dropped.
		for (int i=0;i<compairList.length;i++){
			String compair = compairList[i];
			for (int j=0;j<taxiCityObjects.length;j++){
				JSTaxiCityObject obj = taxiCityObjects[j];
				if (obj.cityname.equals(compair)){
					list.add(obj);
				}
			}
		}
		taxiCityObjects = new JSTaxiCityObject[list.size()];
		return list.toArray(taxiCityObjects);
		/**權重列表結束**/
	}


	public static JSTaxiObject[] getTaxiData() {
		JSONArray jsonFile = getJsonFileOnBundle(kTAXISPath);

		JSTaxiObject[] jSTaxiObjects = null;

		if (jsonFile != null) {
			jSTaxiObjects = new JSTaxiObject[jsonFile.length()];
			for (int indexOfString = 0; indexOfString < jsonFile.length(); indexOfString++) {
				try {
					JSONObject jSonData = (JSONObject) jsonFile
							.get(indexOfString);
					jSTaxiObjects[indexOfString] = new JSTaxiObject(jSonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			jSTaxiObjects = new JSTaxiObject[0];
		}

		return jSTaxiObjects;
	}
	
	/**
	 * Filters taxi entries by city code, with "63000" as the default when code is null.
	 */
	public static JSTaxiObject[] getTaxiData(String code) {
		JSLocalDataDownloadManger.getInstance();
		JSTaxiObject[] taxiList = JSLocalDataDownloadManger.getTaxiData();

		JSTaxiObject[] infoObjectsObjects = null;

		if (code == null) {
			code = "63000";
		}
		
		if (taxiList != null) {
			ArrayList<JSTaxiObject> infoObjects = new ArrayList<JSTaxiObject>();
			for (int indexOfString = 0; indexOfString < taxiList.length; indexOfString++) {
				JSTaxiObject infoObject = taxiList[indexOfString];
				if (infoObject != null) {
					// The direction here is the reverse of the towing filters: the object's
					// citycode must contain the argument. An empty code therefore keeps every
					// entry.
					if (infoObject.citycode.toLowerCase().contains(
							code.toLowerCase())) {
						// Entries whose companyname is exactly "TEST" are left out of the result.
						if (!infoObject.companyname.equals("TEST")) {
							infoObjects.add(infoObject);
						}
					}
				}
			}

			infoObjectsObjects = new JSTaxiObject[infoObjects.size()];

			return infoObjects.toArray(infoObjectsObjects);
		}

		return infoObjectsObjects;
	}
	/**計程車功能結束**/
	
	/**
	 * 拖吊車FAQ
	 */

    public static JSTowingCautionObject[] getTowingCautionList() {
    	JSONArray jsonFile = getJsonFileOnBundle(kTowingCautionPath);
    	
    	JSTowingCautionObject[] jSTowingCautionObjects = null;
    	
    	if (jsonFile != null) {
    		jSTowingCautionObjects = new JSTowingCautionObject[jsonFile.length()];
    		for (int indexOfString = 0; indexOfString < jsonFile.length(); indexOfString++) {
                try {
                	JSONObject jSonData = (JSONObject) jsonFile.get(indexOfString);
                	jSTowingCautionObjects[indexOfString] = new JSTowingCautionObject(jSonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
    	} else {
    		jSTowingCautionObjects = new JSTowingCautionObject[0];
    	}
    	
    	return jSTowingCautionObjects;
    }
    
    /**
     * Returns a single caution object, not an array, and null when nothing matches.
     */
    public static JSTowingCautionObject getTowingCautionList(String city) {
		JSLocalDataDownloadManger.getInstance();
		JSTowingCautionObject[] ofList = JSLocalDataDownloadManger
				.getTowingCautionList();

		JSTowingCautionObject jSTowingCautionObjects = null;

		if (ofList != null) {
			if (city == null) {
				city = "63000";
			}
			for (int indexOfString = 0; indexOfString < ofList.length; indexOfString++) {
				JSTowingCautionObject ofObject = ofList[indexOfString];
				// The loop does not stop at a match, so when several objects match, the last one
				// in file order is returned.
				if (ofObject != null && city.toLowerCase().contains(
						ofObject.citycode.toLowerCase())) {
					jSTowingCautionObjects = ofObject;
				}
			}
		}

		return jSTowingCautionObjects;
	}
    
    /**
     * 測速照相功能
     */
	public static JSSpeedTestObject[] getSpeedTestList() {
		JSONArray jsonFile = getJsonFileOnBundle(kSpeedTestPath);

		JSSpeedTestObject[] jSSpeedTestObjects = null;

		if (jsonFile != null) {
			jSSpeedTestObjects = new JSSpeedTestObject[jsonFile.length()];
			for (int indexOfString = 0; indexOfString < jsonFile.length(); indexOfString++) {
				try {
					JSONObject jSonData = (JSONObject) jsonFile
							.get(indexOfString);
					// The reordering below drops null slots, so elements that failed to parse do
					// not reach the result.
					if (jSonData != null) {
						jSSpeedTestObjects[indexOfString] = new JSSpeedTestObject(
								jSonData);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			/**權重列表**/
			ArrayList<JSSpeedTestObject> list = new ArrayList<JSSpeedTestObject>();
			for (int i=0;i<compairList.length;i++){
				String compair = compairList[i];
				for (int j=0;j<jSSpeedTestObjects.length;j++){
					JSSpeedTestObject obj = jSSpeedTestObjects[j];
					if (obj != null && obj.cityname.equals(compair)){
						list.add(obj);
					}
				}
			}
			jSSpeedTestObjects = new JSSpeedTestObject[list.size()];
			return list.toArray(jSSpeedTestObjects);
			/**權重列表結束**/
			
		} else {
			jSSpeedTestObjects = new JSSpeedTestObject[0];
		}

		return jSSpeedTestObjects;
	}

	public static JSSpeedTestDataObject[] getSpeedTestData() {
		JSONArray jsonFile = getJsonFileOnBundle(kCityGUNPath);

		JSSpeedTestDataObject[] jSSpeedTestDataObjects = null;

		if (jsonFile != null) {
			jSSpeedTestDataObjects = new JSSpeedTestDataObject[jsonFile.length()];
			for (int indexOfString = 0; indexOfString < jsonFile.length(); indexOfString++) {
				try {
					JSONObject jSonData = (JSONObject) jsonFile
							.get(indexOfString);
					jSSpeedTestDataObjects[indexOfString] = new JSSpeedTestDataObject(
							jSonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			jSSpeedTestDataObjects = new JSSpeedTestDataObject[0];
		}

		return jSSpeedTestDataObjects;
	}
	
	/**
	 * Keeps speed-test points within 0.1 degree of the given position on both axes, using strict
	 * bounds.
	 */
	public static JSSpeedTestDataObject[] getSpeedTestData(double lat, double lon) {
		JSLocalDataDownloadManger.getInstance();
		JSSpeedTestDataObject[] ofList = JSLocalDataDownloadManger.getSpeedTestData();
		JSSpeedTestDataObject[] jSSpeedTestDataObjects = null;
		
		if (ofList != null) {
			ArrayList<JSSpeedTestDataObject> infoObjects = new ArrayList<JSSpeedTestDataObject>();

			for (int indexOfString = 0; indexOfString < ofList.length; indexOfString++) {
				JSSpeedTestDataObject ofObject = ofList[indexOfString];
				try {
					// Example: lat 25.05 against a stored latitude "25.0" passes, since 24.9 <
					// 25.05 < 25.1, while lat 25.1 fails on the strict upper bound. A non-numeric
					// coordinate skips that entry through NumberFormatException, and a null slot
					// is skipped by the general catch.
					if (Double.parseDouble(ofObject.latitude)-0.1<lat&&lat<Double.parseDouble(ofObject.latitude)+0.1&&
							Double.parseDouble(ofObject.longitude)-0.1<lon&&lon<Double.parseDouble(ofObject.longitude)+0.1){
						infoObjects.add(ofObject);
						
					}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}

			jSSpeedTestDataObjects = new JSSpeedTestDataObject[infoObjects.size()];

			return infoObjects.toArray(jSSpeedTestDataObjects);
		} else {
			jSSpeedTestDataObjects = new JSSpeedTestDataObject[0];
		}

		return jSSpeedTestDataObjects;
	}
	
	/**
	 * Filters speed-test points by city and optionally by town; city defaults to "63000".
	 */
	public static JSSpeedTestDataObject[] getSpeedTestData(String city, String town) {
		JSLocalDataDownloadManger.getInstance();
		JSSpeedTestDataObject[] ofList = JSLocalDataDownloadManger
				.getSpeedTestData();

		JSSpeedTestDataObject[] jSSpeedTestDataObjects = null;

		if (ofList != null) {
			ArrayList<JSSpeedTestDataObject> infoObjects = new ArrayList<JSSpeedTestDataObject>();

			if (city == null) {
				city = "63000";
			}

			if (city != null && town != null) {
				// A town containing "FREEWAY", "全部" or "all" selects every point in the city, so
				// the synthetic "all" entry from getLawEnforcementTownList lands in this branch.
				if (town.contains("FREEWAY") || town.contains("全部")
						|| town.contains("all")) {
					for (int indexOfString = 0; indexOfString < ofList.length; indexOfString++) {
						JSSpeedTestDataObject ofObject = ofList[indexOfString];
						if (ofObject != null && city.toLowerCase().contains(
								ofObject.citycode.toLowerCase())) {
							// In that all-towns branch, points whose citycode is exactly
							// "FREEWAY0" are left out.
							if (!ofObject.citycode.equals("FREEWAY0")) {
								infoObjects.add(ofObject);
							}
						}
					}
				} else {
					for (int indexOfString = 0; indexOfString < ofList.length; indexOfString++) {
						JSSpeedTestDataObject ofObject = ofList[indexOfString];
						if (ofObject != null && city.toLowerCase().contains(
								ofObject.citycode.toLowerCase())) {
							// As with city, the town argument must contain the object's towncode,
							// so one town string can list several codes.
							if (town.toLowerCase().contains(
									ofObject.towncode.toLowerCase())) {
								infoObjects.add(ofObject);
							}
						}
					}
				}
			} else if (city != null && town == null) {
				for (int indexOfString = 0; indexOfString < ofList.length; indexOfString++) {
					JSSpeedTestDataObject ofObject = ofList[indexOfString];
					if (ofObject != null && city.toLowerCase().contains(
							ofObject.citycode.toLowerCase())) {
						infoObjects.add(ofObject);
					}
				}
			}
			jSSpeedTestDataObjects = new JSSpeedTestDataObject[infoObjects
					.size()];

			return infoObjects.toArray(jSSpeedTestDataObjects);
		} else {
			jSSpeedTestDataObjects = new JSSpeedTestDataObject[0];
		}

		return jSSpeedTestDataObjects;
	}
	/**測速照相功能結束**/
	
	/**
	 * 違規停車舉發功能
	 */
	public static JSLawEnforcementObject[] getLawEnforcementList() {
		JSONArray jsonFile = getJsonFileOnBundle(kLawEnforcementPath);

		JSLawEnforcementObject[] jSLawEnforcementObjects = null;

		if (jsonFile != null) {
			jSLawEnforcementObjects = new JSLawEnforcementObject[jsonFile.length()];
			for (int indexOfString = 0; indexOfString < jsonFile.length(); indexOfString++) {
				try {
					JSONObject jSonData = (JSONObject) jsonFile
							.get(indexOfString);
					jSLawEnforcementObjects[indexOfString] = new JSLawEnforcementObject(
							jSonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			/**權重列表**/
			ArrayList<JSLawEnforcementObject> list = new ArrayList<JSLawEnforcementObject>();
			for (int i=0;i<compairList.length;i++){
				String compair = compairList[i];
				for (int j=0;j<jSLawEnforcementObjects.length;j++){
					JSLawEnforcementObject obj = jSLawEnforcementObjects[j];
					if (obj != null && obj.cityname.equals(compair)){
						list.add(obj);
					}
				}
			}
			jSLawEnforcementObjects = new JSLawEnforcementObject[list.size()];
			return list.toArray(jSLawEnforcementObjects);
			/**權重列表結束**/
			
		} else {
			jSLawEnforcementObjects = new JSLawEnforcementObject[0];
		}

		return jSLawEnforcementObjects;
	}

	public static JSLawEnforcementDataObject[] getLawEnforcementData() {
		JSONArray jsonFile = getJsonFileOnBundle(kPOLICESTATIONSPath);
		JSLawEnforcementDataObject[] jSLawEnforcementDataObjects = null;

		if (jsonFile != null) {
			jSLawEnforcementDataObjects = new JSLawEnforcementDataObject[jsonFile
					.length()];
			for (int indexOfString = 0; indexOfString < jsonFile.length(); indexOfString++) {
				try {
					JSONObject jSonData = (JSONObject) jsonFile
							.get(indexOfString);
					jSLawEnforcementDataObjects[indexOfString] = new JSLawEnforcementDataObject(
							jSonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			jSLawEnforcementDataObjects = new JSLawEnforcementDataObject[0];
		}

		return jSLawEnforcementDataObjects;
	}
	
	/**
	 * Matches by text inside each entry's address instead of by code; null city and town become
	 * empty strings first.
	 */
	public static JSLawEnforcementDataObject[] getLawEnforcementData(
			String city, String town) {
		JSLocalDataDownloadManger.getInstance();
		JSLawEnforcementDataObject[] ofList = JSLocalDataDownloadManger
				.getLawEnforcementData();

		JSLawEnforcementDataObject[] jSLawEnforcementDataObject = null;

		if (ofList != null) {
			ArrayList<JSLawEnforcementDataObject> enforcementDataObjects = new ArrayList<JSLawEnforcementDataObject>();

			if (city == null) {
				city = "";
			}

			if (town == null) {
				town = "";
			}
			
			// A town containing "全部" returns every entry whose address contains the city text.
			// With an empty city, contains("") is true for every address, so all entries are
			// returned.
			if (town.toLowerCase().contains("全部")) {
				for (int indexOfString = 0; indexOfString < ofList.length; indexOfString++) {
					JSLawEnforcementDataObject ofObject = ofList[indexOfString];
					if (ofObject != null && ofObject.address.toLowerCase().contains(city.toLowerCase())) {
						enforcementDataObjects.add(ofObject);
					}
				}
			} else if (city != null && city != "" && town == "") {
				for (int indexOfString = 0; indexOfString < ofList.length; indexOfString++) {
					JSLawEnforcementDataObject ofObject = ofList[indexOfString];
					if (ofObject != null && ofObject.address.toLowerCase().contains(city.toLowerCase())) {
						enforcementDataObjects.add(ofObject);
					}
				}
			} else if (city != null && town != null) {
				for (int indexOfString = 0; indexOfString < ofList.length; indexOfString++) {
					JSLawEnforcementDataObject ofObject = ofList[indexOfString];
					// Otherwise city and town are concatenated and must appear together in the
					// address. Example: city "X市" and town "Y區" match only addresses containing
					// "X市Y區".
					if (ofObject != null && ofObject.address.toLowerCase().contains(
							city.toLowerCase() + town.toLowerCase())) {
						enforcementDataObjects.add(ofObject);
					}
				}
			}

			jSLawEnforcementDataObject = new JSLawEnforcementDataObject[enforcementDataObjects
					.size()];

			return enforcementDataObjects.toArray(jSLawEnforcementDataObject);
		} else {
			jSLawEnforcementDataObject = new JSLawEnforcementDataObject[0];
		}

		return jSLawEnforcementDataObject;
	}

	public static JSLawEnforcementTownObject[] getLawEnforcementTownList() {
		JSONArray jsonFile = getJsonFileOnBundle(kE0TOWNsPath);

		JSLawEnforcementTownObject[] jSLawEnforcementTownObjects = null;

		if (jsonFile != null) {
			jSLawEnforcementTownObjects = new JSLawEnforcementTownObject[jsonFile
					.length()];
			for (int indexOfString = 0; indexOfString < jsonFile.length(); indexOfString++) {
				try {
					JSONObject jSonData = (JSONObject) jsonFile
							.get(indexOfString);
					jSLawEnforcementTownObjects[indexOfString] = new JSLawEnforcementTownObject(
							jSonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			jSLawEnforcementTownObjects = new JSLawEnforcementTownObject[0];
		}

		return jSLawEnforcementTownObjects;
	}
	
	/**
	 * Lists towns whose citycode contains code; a null code becomes "" and so matches every town.
	 */
	public static JSLawEnforcementTownObject[] getLawEnforcementTownList(String code) {
		JSLocalDataDownloadManger.getInstance();
		JSLawEnforcementTownObject[] ofList = JSLocalDataDownloadManger
				.getLawEnforcementTownList();
		JSLawEnforcementTownObject[] jsObjects = null;

		if (ofList != null) {
			ArrayList<JSLawEnforcementTownObject> newList = new ArrayList<JSLawEnforcementTownObject>();
			if (code == null) {
				code = "";
			}
				for (int indexOfString = 0; indexOfString < ofList.length; indexOfString++) {
					JSLawEnforcementTownObject object = ofList[indexOfString];
					if (object != null && object.citycode.toLowerCase().contains(
							code.toLowerCase())) {
						newList.add(object);
					}
				}
				// Inserts a synthetic entry with name "全部" and code "all" at index 0 after
				// filtering, so even an empty match has one item. getSpeedTestData and
				// getLawEnforcementData both treat that value as every town.
				newList.add(0, new JSLawEnforcementTownObject("", "all", "全部"));
				jsObjects = new JSLawEnforcementTownObject[newList.size()];

				return newList.toArray(jsObjects);
			} else {
				jsObjects = new JSLawEnforcementTownObject[0];
			}

			return jsObjects;
		}

		/**
		 * URL功能
		 */
		public static JSUrlDataObject[] getUrlDataList() {
			JSONArray jsonFile = getJsonFileOnBundle(kUrlDataPath);

			JSUrlDataObject[] jsUrlDataObjects = null;

			if (jsonFile != null) {
				jsUrlDataObjects = new JSUrlDataObject[jsonFile.length()];
				for (int indexOfString = 0; indexOfString < jsonFile.length(); indexOfString++) {
					try {
						JSONObject jsonData = (JSONObject) jsonFile
								.get(indexOfString);
						jsUrlDataObjects[indexOfString] = new JSUrlDataObject(jsonData);
						Log.d("DEVTEST", "URL: " + jsonData.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				jsUrlDataObjects = new JSUrlDataObject[0];
			}

			return jsUrlDataObjects;
		}
		
		/**
		 * Returns the entries whose id contains the given text; a null id becomes "" and returns
		 * every entry.
		 */
		public static JSUrlDataObject[] getUrlData(String id) {
			JSLocalDataDownloadManger.getInstance();
			JSUrlDataObject[] ofList = JSLocalDataDownloadManger.getUrlDataList();
			JSUrlDataObject[] jsObjects = null;

			if (ofList != null) {
				ArrayList<JSUrlDataObject> newList = new ArrayList<JSUrlDataObject>();
				if (id == null) {
					id = "";
				}
					for (int i=0; i<ofList.length; i++) {
						JSUrlDataObject object = ofList[i];
						// This is substring matching, so "1" also matches ids such as "10" or
						// "21".
						if (object != null && object.id.contains(id)) {
							newList.add(object);
						}
					}
					
					jsObjects = new JSUrlDataObject[newList.size()];

					return newList.toArray(jsObjects);
				} else {
					jsObjects = new JSUrlDataObject[0];
				}

				return jsObjects;
			}
		
		
		/**取得本地端壓縮檔案夾內Json資料**/
		private static JSONArray getJsonFileOnBundle(String fileName) {
			// Returns null only when both the downloaded file and the asset copy fail to read or
			// parse; otherwise it returns the parsed array.
			JSONArray jSonStudents = null;
			String jSonString = "";
			InputStream in = null;
			InputStreamReader inputreader = null;
			String path = Json_File_Path;

			try {
				// The downloaded copy is tried first, so a successful download takes precedence
				// over the bundled asset of the same name.
				File folder = new File(path + fileName);
				FileInputStream fIn = new FileInputStream(folder);
				inputreader = new InputStreamReader(fIn);
				BufferedReader buffreader = new BufferedReader(inputreader);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = buffreader.readLine()) != null) {
					// The line separator is re-added only to keep the text whole; JSONArray
					// ignores it.
					sb.append(line + System.getProperty("line.separator"));
				}
				fIn.close();

				jSonString = sb.toString();
				buffreader.close();
				jSonStudents = new JSONArray(jSonString);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Reached on a missing file, a read error, or text that does not parse as an array. An
			// empty file written by a failed download parses as nothing and also lands here.
			if (jSonStudents == null) {
				if (JSLocalDataDownloadManger.getInstance().resources != null) {
					try {
						in = JSLocalDataDownloadManger.getInstance().resources
								.getAssets().open("localJsonFile/" + fileName);
						inputreader = new InputStreamReader(in);
						BufferedReader buffreader = new BufferedReader(
								inputreader);
						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = buffreader.readLine()) != null) {
							sb.append(line + System.getProperty("line.separator"));
						}
						in.close();

						jSonString = sb.toString();
						buffreader.close();
						jSonStudents = new JSONArray(jSonString);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						if (inputreader != null) {
							try {
								inputreader.close();
							} catch (IOException e) {

							}
						}

					}
				}

			}
			// A null result makes every getter return an empty array.
			return jSonStudents;
		}
	
	/**取得遠端資料後更新本地暫存檔案資料**/
	public static boolean connectJsonFile(String uri, String fileName, boolean OverWrite) throws IOException {
		HttpGet httpRequest=new HttpGet(uri);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = null;
		HttpEntity entity = null;	
		InputStream in = null;
		FileOutputStream out = null;
		byte[] file = null;
		try {
			httpResponse = httpClient.execute(httpRequest);
		    entity = httpResponse.getEntity();	
		    
			if(entity != null){
				String path = Json_File_Path;
				// mkdir creates only the last folder, which is enough here because the app's data
				// directory already exists.
				File destDir = new File(path);
				File destFile = new File(path + fileName);
				
				if(!destDir.exists()){
					destDir.mkdir();
				}
				
				// The file is created before the body is checked, so a request rejected below can
				// still leave an empty file, which getJsonFileOnBundle then treats as unreadable
				// and replaces with the asset.
				if(!destFile.exists()){	
					destFile.createNewFile();
				}
								
				in = entity.getContent();

				file = readBytes(in);
				// The whole body is buffered in memory and decoded as UTF-8 just for the check;
				// the stored file keeps the original bytes.
				String webDataString = new String(file, "UTF-8");
				String targetString = "404 page not found".toLowerCase();
									
				// A body containing "404 page not found" in any letter case counts as failure and
				// leaves the previous file contents untouched.
				if (webDataString.toLowerCase().contains(targetString)) {
					return false;
				}else {
					// Both branches open a new FileOutputStream without append, so the bytes
					// replace the previous contents whatever OverWrite is.
					if(OverWrite){
						out = new FileOutputStream(path+fileName);
						out.write(file);
					}else {
						out = new FileOutputStream(path+fileName);
						out.write(file);
					}						
				}
			}else{
				return false;
			}
		} catch (Exception e) {
	        e.printStackTrace();
	        return false;
		}finally {
			// Runs on every path, including the early returns above; closing the streams and
			// shutting down the client frees the connection.
			if (in != null) {
				in.close();
			}
			if(out != null){
			  	out.close();
			}
			httpClient.getConnectionManager().shutdown();
		}
		return true;	
	}
		
	/**
	 * Copies the stream into memory in 1024-byte chunks until read returns -1, without closing the
	 * stream; the caller closes it.
	 */
	private static byte[] readBytes(InputStream inputStream) throws IOException {  
	   ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();  
	   int bufferSize = 1024;  
	   byte[] buffer = new byte[bufferSize];  
	   
	   int len = 0;  
	   while ((len = inputStream.read(buffer)) != -1) {  
	      byteBuffer.write(buffer, 0, len);  
	   }  

	   return byteBuffer.toByteArray();  
	}
		
	/**
	 * Reads the stream line by line with "\n" endings and always closes it; a read error returns
	 * the text gathered so far.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**取得遠端圖片**/
    private class DownLoadImageTask extends AsyncTask<String,Void,Bitmap>{
        /**
         * Never read.
         */
        int photoNum = 0;
        ImageView imageView;
           
        public DownLoadImageTask (ImageView imageView){
            this.imageView=imageView;
        }
           
           
        /*
         * doInBackground(Params... params) Override this method to perform a computation on a background thread.
         */
        protected Bitmap doInBackground(String...urls){
             // Only the first URL passed to execute is used.
             String urldisplay = urls[0];
             try {
               URL url = new URL(urldisplay);
               HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
               urlc.connect();
       
               InputStream in = urlc.getInputStream();
               BufferedInputStream input = new BufferedInputStream(in);                         
               // Writes the shared outer bitmap; when decoding fails, the value returned is
               // whatever that field held before.
               bitmap = BitmapFactory.decodeStream(input);
               
             } catch (Exception e) {
               e.printStackTrace();
             }
             return bitmap;
        }
        /*
        * onPostExecute(Result result) Runs on the UI thread after doInBackground(Params...).
        */
        protected void onPostExecute(Bitmap result) {
            // A null result shows the "nodata" drawable instead, but only when Resources were
            // supplied through getInstance(Resources).
            if (result == null) {
           	 if (JSLocalDataDownloadManger.getInstance().resources != null) {
           		 Drawable drawable = JSLocalDataDownloadManger.getInstance().
           				 resources.getDrawable(R.drawable.nodata);
           		 bitmap = ((BitmapDrawable) drawable).getBitmap();
           		 // Both the placeholder and the downloaded image go through the same scaling
           		 // before being shown.
           		 bitmap = getScaledImage(bitmap, 80);
           		 imageView.setImageBitmap(bitmap);
           	}
            }else {
           	 result = getScaledImage(result, 80);
           	 bitmap = result;
           	 if (bitmap != null) {
           		 imageView.setImageBitmap(bitmap);
           	}
            }
        }
           
        private Bitmap getScaledImage(Bitmap bitmap , int transLength){
  			int originalW = bitmap.getWidth();
  			int originalH = bitmap.getHeight();
  			
  			Matrix m = new Matrix();
  			// Scales each axis on its own to a 107 by 80 pixel output, without keeping the aspect
  			// ratio. Example: a 214 by 160 source gets factors 0.5 and 0.5, and a 107 by 40 source
  			// gets 1.0 and 2.0.
  			m.postScale(107/(float)originalW, 80/(float)originalH);

  			return Bitmap.createBitmap(bitmap, 0, 0, originalW, originalH, m, true); 
  			
  		}  
    }
    
   /**遠端讀取資料執行緒**/
   private static class JsonDownloadTask extends
 			AsyncTask<ArrayList<String[]>, Void, CursorJoiner.Result> {

		@Override
		protected void onPostExecute(CursorJoiner.Result result) {
			super.onPostExecute(result);
		}

		@Override
		protected CursorJoiner.Result doInBackground(ArrayList<String[]>... params) {
			// The try wraps the whole loop, so an IOException, which connectJsonFile throws only
			// while closing streams, stops the downloads that remain.
			try {
				ArrayList<String[]> dataList = params[0];
				for (int i = 0; i < dataList.size(); i++) {
					String[] data = dataList.get(i);
					String uri = data[0];
					String filename = data[1];
					JSLocalDataDownloadManger.getInstance();
					// The returned flag is ignored: a failed entry leaves its old file or asset in
					// use, and the loop goes on.
					JSLocalDataDownloadManger.connectJsonFile(uri, filename, false);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The Result type carries no data; null is always returned, and nothing reads it.
			return null;
		}
	}
	   
	/**推播短址資料下載任務執行緒**/
    private static class JsonDownloadSingleTask extends AsyncTask<String[], Void, CursorJoiner.Result>{
    	/**
    	 * Set on the background thread and read in onPostExecute; AsyncTask makes the write
    	 * visible to the UI thread.
    	 */
    	private boolean isSuccess;
        private JsonDowndloadSingleTaskCompelted listener;
        
        public JsonDownloadSingleTask(JsonDowndloadSingleTaskCompelted listener){
        	this.listener = listener;
        }
        
        @Override
        protected void onPostExecute(CursorJoiner.Result result) {
            super.onPostExecute(result);
            // A failed or rejected download calls nothing, so the caller only hears about success.
            if(isSuccess){
            	listener.ontaskCompleted();
            }
            // Clears the reference after one use, so the finished task no longer holds the
            // callback.
            listener=null;
        }
        
        @Override
        protected CursorJoiner.Result doInBackground(String[]... params) {
            try {
                    String[] data = params[0];
                    String uri = data[0];
                    String filename = data[1];
                    JSLocalDataDownloadManger.getInstance();
                    // Passing true still replaces the file the same way that requestAllData's
                    // false does.
                    isSuccess = JSLocalDataDownloadManger.connectJsonFile(uri, filename, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
