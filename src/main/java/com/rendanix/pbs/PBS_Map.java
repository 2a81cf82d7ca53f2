/*
 * Shows a map page from the app's assets in a WebView, marks the device's position on it and
 * overlays road points fetched from a web service. onCreate sets up the title bar, starts location
 * updates through getLocation and loads the page. When the page finishes loading, onPageFinished
 * draws the position marker and starts getMarkerData. That task parses the JSON result on a worker
 * thread and posts each point to mHandler, which calls the page's JavaScript on the main thread.
 * The route button opens a dialog whose address is passed to the page's calcRouteByAddr, and a
 * shared progress dialog covers each round of network work.
 */
package com.rendanix.pbs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;

/**
 * Implements LocationListener so it can be passed to requestLocationUpdates, but its callbacks are
 * empty, so mostRecentLocation changes only through the getLastKnownLocation calls in getLocation
 * and getNewLocation.
 */
public class PBS_Map extends BaseActivity implements LocationListener {
	
	String LatText,LogText;
	/**
	 * Last known fix, or null when no provider had one; onPageFinished then falls back to fixed
	 * coordinates, and the route dialog skips routing.
	 */
	private Location mostRecentLocation = null;
	/**
	 * Set true only in onPageFinished; until then the route dialog's confirm button does nothing.
	 */
	private boolean webviewReady = false;
	
	/**
	 * Reloaded whenever the page tries to navigate or a load fails, so the WebView only ever shows
	 * this page.
	 */
	private static final String MAP_URL= "file:///android_asset/googleMap.html";
	RelativeLayout RelativeLayout1;
	ProgressDialog proDialog;
	EditText editText1;
	private WebView webView;
	boolean isEnabled = false;
	/**
	 * True from onCreate until the first onPageFinished, so the position marker is drawn on the
	 * first page load only and not on later reloads of MAP_URL.
	 */
	boolean isInit = false;
	/**
	 * Never changed in the shown code, so the route dialog always lets setMarkerA draw the
	 * position.
	 */
	boolean isFirst = true, markA = true;
	
	/**
	 * sPath is the substring that shouldInterceptRequest matches to decide which requests to fetch
	 * itself; sUser and sPassword build the Basic authorization header and answer HTTP auth
	 * challenges; onDestroy sets all of them to null.
	 */
	String sPath = "/NMP103_PbsWS/resources/",
		sIP = "rtr.example:443",
		sUser = "YOUR_API_USER",
		sPassword = "YOUR_API_PASSWORD";
		
	/**
	 * Assigned in getLocation; getNewLocation reads it and must therefore run after getLocation
	 * has set it.
	 */
	LocationManager locationManager = null;
	/**
	 * getLocation and getNewLocation declare local variables with this name, so they never set
	 * this field; onDestroy only clears it.
	 */
	String provider = null;
	
	  /**
	   * 訊息代碼, MSG_SUCCESS成功
	   */
		private static final int MSG_SUCCESS = 0; 
		
		/**
	  * 訊息代碼，MSG_FAILURE失敗
	  */
		private static final int MSG_FAILURE = 1;
		
	  /**
	   * 訊息代碼，MSG_CLOSE點選網址
	   */
		private static final int MSG_CLOSE = 2;
		
	  /**
	   * 訊息代碼，MSG_OPENDIG開啟路徑規劃
	   */
		private static final int MSG_OPENDIG = 3;
		
	  /**
	   * 訊息代碼，MSG_ALLMAKERS標記所有座標
	   */
		private static final int MSG_ALLMAKERS = 4;
		
	  /**
	   * 訊息代碼，MSG_FIRSTURL第一次apiUrl
	   */
		private static final int MSG_FIRSTURL = 5;
	
	/**
	 * Tries three sources in turn and stops at the first one that gives a last known location: the
	 * best enabled fine-accuracy provider, a second getBestProvider query, then the network
	 * provider. Each step registers this activity for updates every 1000 ms or 1 m. It returns
	 * before registering anything if neither fine nor coarse location permission is granted.
	 */
	private void getLocation() {
	    // 初始化定位服務
	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    Criteria c = new Criteria();
	    c.setAccuracy(Criteria.ACCURACY_FINE);
	    String provider = locationManager.getBestProvider(c, true);
	    // Either permission is enough to continue; the method returns only when both are missing.
	    if ((ActivityCompat.checkSelfPermission(PBS_Map.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
        (ActivityCompat.checkSelfPermission(PBS_Map.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) return;
	    // 開始定位
	    if (provider != null) {
	        // 會在每秒或每移動一公尺時，更新定位
	        locationManager.requestLocationUpdates(provider, 1000, 1, PBS_Map.this);
	        // 判斷位置提供者是否可以使用
	        isEnabled = locationManager.isProviderEnabled(provider);
	        // 取得上次已知的位置，注意，如果不曾開啟遊戲地圖或 Google 地圖來更新位置，這會是 null
	        mostRecentLocation = locationManager.getLastKnownLocation(provider);
	        // getNewLocation repeats the lookup with a 2000 ms interval and no distance threshold,
	        // and it may fill mostRecentLocation before the fallbacks below run.
	        if (mostRecentLocation==null) getNewLocation();
	    }
	    if (mostRecentLocation == null) {
	        // 會在每秒或每移動一公尺時，更新定位
	        String networkProvider = locationManager.getBestProvider(c,true);
	        if (networkProvider!=null) {
	            locationManager.requestLocationUpdates(networkProvider, 1000, 1, PBS_Map.this);
	            // 判斷位置提供者是否可以使用
	            isEnabled = locationManager.isProviderEnabled(networkProvider);
	            // 取得上次已知的位置，注意，如果不曾開啟遊戲地圖或 Google 地圖來更新位置，這會是 null
	            mostRecentLocation = locationManager.getLastKnownLocation(networkProvider);
	        }
	    }
	    // The network provider is tried last, and only if the device has one.
	    if (mostRecentLocation == null && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
	        // 會在每秒或每移動一公尺時，更新定位
	        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, PBS_Map.this);
	        // 判斷位置提供者是否可以使用
	        isEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	        // 取得上次已知的位置，注意，如果不曾開啟遊戲地圖或 Google 地圖來更新位置，這會是 null
	        mostRecentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    }
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Android requires the custom title feature to be requested before setContentView and set
	    // only after it, so these three lines must keep this order.
	    boolean customWeb = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
      setContentView(R.layout.pbs_map_main);
      if (customWeb) getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
      this.editText1 = new EditText(this);
      RelativeLayout1 = (RelativeLayout) findViewById(R.id.RelativeLayout1);
      // The progress dialog opened here stays up until getMarkerData's onPostExecute closes it
      // after the first page load.
      openDialog();
      _initControls();
      
  		// Runs before setupWebView so that mostRecentLocation is already filled when the first
  		// onPageFinished reads it.
  		getLocation();
		isInit = true;

      setupWebView();
      
	    LocationManager myLM = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    boolean gpsEnabled = myLM.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    
	    String strGps = "";
	    // The GPS provider's enabled state and the fine-location permission are checked separately
	    // to build one toast.
	    if (!gpsEnabled) {
	    	strGps = "定位服務";
	    }
	    String strLocation = "";
	    if (ActivityCompat.checkSelfPermission(PBS_Map.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
    	  strLocation = "背景存取位置權限";
	    }
      // For example, with GPS off and the permission granted only "請開啟定位服務" is shown; when both
      // are missing the two phrases are joined with "及".
      if(strGps.length() != 0 || strLocation.length() != 0) {
      	if(strLocation.length() == 0 && strGps.length() != 0) {
          Toast.makeText(PBS_Map.this, "請開啟" + strGps, Toast.LENGTH_LONG).show();
      	}
      	else if(strLocation.length() != 0 && strGps.length() == 0) {
        	Toast.makeText(PBS_Map.this, "請開啟" + strLocation, Toast.LENGTH_LONG).show();
      	}
      	else {
        	Toast.makeText(PBS_Map.this, "請開啟" + strGps + "及" + strLocation, Toast.LENGTH_LONG).show();
      	}	
      }
	}
	
  private void _initControls() {
		this.thisActivity = this;
		this.setBarTitle(R.string.pbs_roadCheck);
		this.setLeftButton(R.string.last_page, PBS_Mainsub.class);
    // Clears editText1 before showing dialog 1. Because showDialog keeps the dialog that
    // onCreateDialog built, the same EditText is reused each time.
    this.setRightButton("路徑規劃", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        editText1.setText("");
				showDialog(1);
				return;
			}
		});
  }
	
	/**
	 * Uses the same three-step fallback as getLocation, but the first two steps request updates
	 * every 2000 ms with no distance threshold. The early return for missing permissions happens
	 * only when the first provider lookup succeeds.
	 */
	private void getNewLocation() {
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		String provider = locationManager.getBestProvider(c, true);
		if (provider!=null) {
			if ((ActivityCompat.checkSelfPermission(PBS_Map.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
          (ActivityCompat.checkSelfPermission(PBS_Map.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) return;
		    locationManager.requestLocationUpdates(provider, 2000, 0, PBS_Map.this);
		    isEnabled = locationManager.isProviderEnabled(provider);
		    mostRecentLocation = locationManager.getLastKnownLocation(provider);
		}
		if (mostRecentLocation == null) {
			String bestProvider = locationManager.getBestProvider(c,true);
			if (bestProvider!=null) {
	      locationManager.requestLocationUpdates(bestProvider, 2000, 0, PBS_Map.this);
	      isEnabled = locationManager.isProviderEnabled(bestProvider);
	      mostRecentLocation = locationManager.getLastKnownLocation(bestProvider);
			}
		}
		if (mostRecentLocation == null && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
	    // 會在每秒或每移動一公尺時，更新定位
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, PBS_Map.this);
	    // 判斷位置提供者是否可以使用
			isEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    // 取得上次已知的位置，注意，如果不曾開啟遊戲地圖或 Google 地圖來更新位置，這會是 null
			mostRecentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	  // Builds the route dialog for any id it is given. Because it is not cancelable, only the two
	  // buttons close it.
	  AlertDialog.Builder build = new AlertDialog.Builder(new ContextThemeWrapper(PBS_Map.this, android.R.style.Theme_Dialog));
    build.setTitle("路徑規劃").setMessage("請輸入目的地");
    // 将EditText组件设置到AlertDialog.Builder中
    build.setView(editText1);
    build.setCancelable(false);
    // 添加按钮，并为这个按钮设置事件监听器
    build.setPositiveButton("確定", new DialogInterface.OnClickListener() {
	    @Override
			public void onClick(DialogInterface dialog, int which) {
	    	String apiUrl = editText1.getText().toString();
	      	// A blank or whitespace-only address shows the pbs_ErrorAddr toast (code 3), and no
	      	// route is requested.
	      	if (apiUrl.trim().equals("")) {
	           promToast(3);
	           return;
	      	}
	      	if (webviewReady){
		      	openDialog();
	      		// When the device is offline, javascriptCheckConnect shows the connection toast
	      		// and closes the progress dialog just opened. When online, it re-runs getLocation
	      		// first.
	      		if (!javascriptCheckConnect()) return;
	      		if (mostRecentLocation  != null){
	        		try {
	        				webView.freeMemory();
    	            // Page functions run in this order: initialize, then setMarker and centerAt
    	            // through setMarkerA, then calcRouteByAddr.
    	            webView.loadUrl("javascript:initialize()");//1.開始使用的部分
    	           	setMarkerA(mostRecentLocation.getLatitude(), mostRecentLocation.getLongitude(), markA);//2.設置畫出現在位置部分
    	        	//無經緯度時,可以直接找到地址出來
     	           if (apiUrl!=null) webView.loadUrl("javascript:calcRouteByAddr('"+apiUrl.replace("\\", "\\\\").replace("'", "\\'")+"',true)");                // 啟動目的地路線繪製
	        		} catch (Exception e) {
	    			    	closeDialog();
	    			    	e.printStackTrace();
	        		} finally {
	    	        	// Reloads markers even if the JavaScript calls threw. Its onPostExecute
	    	        	// closes the progress dialog opened above.
	    	        	getMarkerData();
	        		}
	      		}else {
	      	    	// Without a fix, no route is drawn and only the progress dialog is closed.
	      	    	closeDialog();
	      	    }
	      	}
		}
	    });
    // 添加按钮，并为这个按钮设置事件监听器
    build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  				dialog.cancel();
  			}
    });
    AlertDialog dialog = null;
	  dialog = build.create();
	  return dialog;
	}
	
  @SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		try {
		    // The WebView is created in code to fill base_web_view_container. Any exception during
		    // setup is only printed.
		    RelativeLayout webViewLayout = (RelativeLayout) findViewById(R.id.base_web_view_container);
		    this.webView = new WebView(this);
		    RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		    this.webView.setLayoutParams(webViewParams);
		    webViewLayout.addView(this.webView);
		    // 獲取設置
		    WebSettings webViewSettings = this.webView.getSettings();
		    // Enable javascript
		    webViewSettings.setJavaScriptEnabled(true);                                           // 啟動JAVASCRIPT
		    webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);                       // 自動開拆視窗       
		    webViewSettings.setGeolocationEnabled(true);                                          // 允許GPS				         								
		    // Cached copies are used whenever they exist, even if stale, and the network is used
		    // only when nothing is cached.
		    webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		    this.webView.setWebChromeClient(new WebChromeClient() {
	        	@Override
						public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		            // Grants geolocation to every origin that asks, with retain set to false so
		            // the grant is not remembered.
		            callback.invoke(origin, true, false);																					// 允許取得地理位址
		        }
		    });
	      this.webView.setWebViewClient(new WebViewClient() {
		         @Override
					public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					    // WebView calls this method on a background thread, so the blocking HTTP
					    // fetch below can run here. Results go back to the UI through mHandler.
					    if ((sPath!=null) && (url.indexOf(sPath)!=-1)) {
  			        		if (PBS_UtilityLib.checkConnection((ConnectivityManager) PBS_Map.this.getSystemService(CONNECTIVITY_SERVICE))) {
  			        			webView.freeMemory();
	              		HttpGet httpGet = new HttpGet(url); 										
	              		String authString = sUser + ":" + sPassword;
	              		String base64EncodedCredentials = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
              			// Used as the response type when the entity has no Content-Type header.
              			String mimetype="image/jpeg";
	              		httpGet.addHeader("Authorization", "Basic " + base64EncodedCredentials); 
	              		HttpClient mHttpClient = new DefaultHttpClient();
	              		InputStream is = null;
	              		try {
					          		HttpResponse response = mHttpClient.execute(httpGet);
					          		HttpEntity entity = response.getEntity();
	              			if (entity != null) {
	              				if (entity.getContentType() != null) mimetype = entity.getContentType().getValue();
	              				is = entity.getContent();
	              			}
      						} catch (IOException e) {
      							e.printStackTrace();
	              		}
	              		// A null stream, from an IOException or a response without an entity,
	              		// posts MSG_CLOSE and lets the WebView load the URL itself. A non-200
	              		// response that has an entity is still returned as the body.
	              		if (is!=null) {
					          	return new WebResourceResponse(mimetype, null, is);
	              		} else {
                	  mHandler.obtainMessage(PBS_Map.MSG_CLOSE, "").sendToTarget();
                	  return super.shouldInterceptRequest(view, url);
	              		}
  			        		} else {
            	    mHandler.obtainMessage(PBS_Map.MSG_CLOSE, "").sendToTarget();
			            	return super.shouldInterceptRequest(view, url);
  			        		}
					    }
							return super.shouldInterceptRequest(view, url);
		        }
				
				@Override
							public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				    // Answers any HTTP auth challenge with the same credentials used for the Basic
				    // header.
				    handler.proceed(sUser, sPassword);
				    webView.freeMemory();
				}

    		@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
		           	webView.freeMemory();
			        	webView.loadUrl(MAP_URL);
				    return true;
			 	}
		
			@Override
						public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			 	     	webView.freeMemory();
				        webView.loadUrl(MAP_URL);
		       }

	        @Override
					public void onPageFinished(WebView view, String url) {
	        	webviewReady = true;
	        	webView.freeMemory();
	        	if (mostRecentLocation  == null){
	        		// Fixed fallback coordinates are used when no fix was found.
	        		setMarkerA(23.5832, 120.5825, isInit);
	        	} else {
   	           	setMarkerA(mostRecentLocation.getLatitude(), mostRecentLocation.getLongitude(), isInit);
	        	}
    	        getMarkerData();
	        	isInit = false;
	      }
			});
			// 讀入地圖網頁
	    this.webView.loadUrl(MAP_URL);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	* 畫出現在位置部分
	*/
	private void setMarkerA(double Lat, double Lon, boolean isNotInit){
		// Does nothing if the flag is false or either coordinate is exactly 0.0. For example,
		// (25.03, 121.56, true) loads setMarker(25.03,121.56,'您的位置',false) and then
		// centerAt(25.03,121.56).
		if ((Lat!=0.0) && (Lon!=0.0) && (isNotInit)){
	  	String apiUrl = "javascript:setMarker("+ Lat+","+Lon+",'您的位置',false)";
	  	if(apiUrl!=null) webView.loadUrl(apiUrl);
	  	//設置跳到現在位置中心
	  	apiUrl = "javascript:centerAt("+ Lat+","+Lon+")"; 
	  	if(apiUrl!=null) webView.loadUrl(apiUrl);
		}
	}

  /**
   * 處理顯示標記的所有網址
   */
	public void getMarkerData() {
		try {
			// onPreExecute and onPostExecute run on the main thread and doInBackground on a
			// worker. Each call builds and starts a new task, and onPostExecute closes the
			// progress dialog whatever the outcome.
			AsyncTask<Void, Void, Void> connectTask = new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected void onPreExecute() {
			    super.onPreExecute();
    			webView.freeMemory();
          System.gc();
	    	}
	    	
				@Override
				protected Void doInBackground(Void... params) {
					String roadResults = "";
					JSONObject roadJsonObject;
					JSONObject roadJsonObject2;

					Resources res = getResources();
     			try {
     					if (PBS_UtilityLib.checkConnection((ConnectivityManager) PBS_Map.this.getSystemService(CONNECTIVITY_SERVICE))) {
				        String apiURL = PBS_UtilityLib.urlGetDataPath + "roadData/";
	      	    		String authString = sUser + ":" + sPassword;
	      	    		String base64EncodedCredentials = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
				        HttpGet httpRequest;
				        
   	    			httpRequest = new HttpGet(apiURL);
   	    			httpRequest.addHeader("Authorization", "Basic " + base64EncodedCredentials);
              HttpClient httpClient = new DefaultHttpClient(PBS_UtilityLib.setParams());
				        HttpResponse httpResponse = httpClient.execute(httpRequest);
			
				        if(httpResponse != null) {
                	// Only a 200 status is parsed; any other status posts the pbs_ErrorServer
                	// toast.
                	if (httpResponse.getStatusLine().getStatusCode() == 200 ) {
	        		        roadResults = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	        		        roadJsonObject = new JSONObject(roadResults);
                	  // Expects an object with a "result" array. A missing key throws a
                	  // JSONException, which lands in the catch below as "資料取得失敗!!".
                	  JSONArray routeArray = roadJsonObject.getJSONArray("result");
                	  int recSize = 0;
	        		      roadResults = "";	
          		    	System.gc();

                  for (int i18 = 0; i18 < routeArray.length(); i18++) {
                    roadJsonObject2 = routeArray.getJSONObject(i18);
                    // Skips a record whose x1 or y1 is blank or exactly "0.0" after trimming.
                    // Values like "0" or "0.00" are not skipped.
                    if ((roadJsonObject2.getString("x1").trim().equals("")) || (roadJsonObject2.getString("y1").trim().equals("")) ||
                    (roadJsonObject2.getString("x1").trim().equals("0.0")) || (roadJsonObject2.getString("y1").trim().equals("0.0"))){
                    } else {
                      // The first usable record also sends MSG_FIRSTURL, ahead of its own
                      // MSG_ALLMAKERS; both go to the same handler in posting order. Each value is
                      // JSONObject.quote'd into a JavaScript string literal, with y1 before x1.
                      // For example, y1 25.0 and x1 121.5 start the list as "25.0","121.5".
                      if (recSize==0) mHandler.obtainMessage(PBS_Map.MSG_FIRSTURL, JSONObject.quote(roadJsonObject2.getString("y1")) +","+ JSONObject.quote(roadJsonObject2.getString("x1"))+","+ JSONObject.quote(PBS_UtilityLib.urlGetDataPath)).sendToTarget();
                      mHandler.obtainMessage(PBS_Map.MSG_ALLMAKERS, JSONObject.quote(roadJsonObject2.getString("y1")) +","+ JSONObject.quote(roadJsonObject2.getString("x1"))
	        			        		+","+ JSONObject.quote(roadJsonObject2.getString("roadtype"))
	        			        		+","+ JSONObject.quote(roadJsonObject2.getString("id"))
	        			        		+","+ JSONObject.quote(roadJsonObject2.getString("areaNm"))
	        			        		+","+ JSONObject.quote(roadJsonObject2.getString("comment"))
	        			        		+","+ JSONObject.quote(roadJsonObject2.getString("hasPic"))
	        			        		+","+ JSONObject.quote(roadJsonObject2.getString("station_sn"))
	        				            ).sendToTarget();
	        				            recSize ++;
                    }
                  }
    	            // If every record was skipped or the array is empty, the user gets
    	            // pbs_ErrorNoRoadData.
    	            if (recSize==0) {
    	              mHandler.obtainMessage(PBS_Map.MSG_FAILURE, res.getString(R.string.pbs_ErrorNoRoadData)).sendToTarget();
    	            }
                } else {
	        		      // 回應失敗
   	          		mHandler.obtainMessage(PBS_Map.MSG_FAILURE, res.getString(R.string.pbs_ErrorServer)).sendToTarget();
                }
              } else {
	        	    // 連線失敗
      	        mHandler.obtainMessage(PBS_Map.MSG_FAILURE, res.getString(R.string.pbs_ErrorServer)).sendToTarget();
              }
			      } else {
				  	  // promToast posts its toast through runOnUiThread, so it can be called from
				  	  // this worker thread.
				  	  promToast(2);
	        	}
     			} catch (Exception e) {
	        		// A timeout is recognised only by the text "Timeout" in the exception's
	        		// toString. Any other exception gives the generic message.
	        		if (e.toString().indexOf("Timeout") != -1){ // 連線逾時
      	          mHandler.obtainMessage(PBS_Map.MSG_FAILURE, res.getString(R.string.pbs_ErrorOverTime)).sendToTarget();
	        		} else {
                mHandler.obtainMessage(PBS_Map.MSG_FAILURE, "資料取得失敗!!").sendToTarget();
	        		}
	        		e.printStackTrace();
     			}
				  return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
							closeDialog();
			    }
			};
      connectTask.execute();
    		
		} catch (Exception e) {
       e.printStackTrace();
		}
	}

  /**
   * Handler 物件，用來處理 Thread 傳遞進來的 Message 訊息
   */
	
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			try {
				switch(msg.what) {
					case MSG_SUCCESS:
						// Closes the database through PBS_SQLite.
						PBS_SQLite.closeDB();
						break;
					case MSG_FAILURE:
					    // handleMessage already runs on the main thread, so runOnUiThread runs the
					    // toast at once.
					    runOnUiThread(new Runnable() {
					        @Override
					        public void run() {
            		  Toast.makeText(PBS_Map.this, (String)msg.obj, Toast.LENGTH_LONG).show();
					        }
					    });
						break;
					case MSG_CLOSE:
						// Closes the page's info window and shows the connection-error toast after
						// an intercepted fetch fails.
						webView.loadUrl("javascript:closeInfoWindow()");
						promToast(2);
					  break;
					case MSG_OPENDIG:
						openDialog();
					  break;
					case MSG_ALLMAKERS:	
						if ((msg!=null) && (msg.obj!=null)) {
							String apiUrl = (String)msg.obj;
	    					// obj is the comma-separated list of quoted arguments built in
	    					// getMarkerData; an empty string is ignored.
	    					if (apiUrl.length()>0) webView.loadUrl("javascript:setAllMarkers("+ apiUrl +")");
						}
					  break;
					case MSG_FIRSTURL:	
						if ((msg!=null) && (msg.obj!=null)) {
							String apiUrl = (String)msg.obj;
	    					if (apiUrl.length()>0) {
	    						try {
	    							// The NullPointerException catch covers a call that arrives
	    							// after onDestroy has set webView to null.
	    							webView.loadUrl("javascript:setFirstLatLon("+ apiUrl +")");
	              } catch(NullPointerException e){
	                e.printStackTrace();
	    						}
	    					}
						}
					  break;
					 }
			  } catch (Exception ex) {
			       ex.printStackTrace();
			  }

			}
		 
	  };
	  
	  public void openDialog() {  // 開啟對話窗
	    // Each call creates a new non-cancelable, indeterminate dialog and stores it in proDialog.
	    // closeDialog only dismisses the one stored most recently.
	    proDialog = ProgressDialog.show(PBS_Map.this, "請稍候", "資料處理中...", true, false);
	  }

	  public void closeDialog(){ // 關閉對話窗
	  	try {
	  		// Exceptions here, for example proDialog still being null, are only printed.
	  		if (proDialog.isShowing()) proDialog.dismiss();
	  	} catch (Exception e) {
	  		e.printStackTrace();
	  	
	  	}
	  }
	  
	  public void promToast(int intMsg) { // 顯示小吐司
			// Codes 0 to 3 are mapped to error string resources; any other value is used directly
			// as a resource ID. For example, promToast(2) shows pbs_ErrorConnect.
			if (intMsg==0) intMsg = R.string.pbs_ErrorNotFound;
			if (intMsg==1) intMsg = R.string.pbs_ErrorLocation;
			if (intMsg==2) intMsg = R.string.pbs_ErrorConnect;
			if (intMsg==3) intMsg = R.string.pbs_ErrorAddr;
			final int finalIntMsg = intMsg;
    	runOnUiThread(new Runnable() {
        @Override
        public void run() {
            Toast.makeText(PBS_Map.this, finalIntMsg, Toast.LENGTH_LONG).show();
        }
    	});

		}
  
	  protected void onResume() {
	   super.onResume();
	}

	
	protected void onPause() {
	   super.onPause();
	   try {
	   	// Stops location updates. onResume does not restore them; they start again only when
	   	// getLocation runs, in onCreate or javascriptCheckConnect.
	   	if (locationManager != null) locationManager.removeUpdates(PBS_Map.this);
	   	webView.freeMemory();
	    System.gc();
	 } catch(Exception e){
	    e.printStackTrace();
	 }
	}

	protected void onDestroy() {
	   super.onDestroy();
	   mostRecentLocation = null;
	   locationManager = null;
	   provider = null;
	   sPassword = null;
	   sUser = null;
	   sIP = null;
	   sPath = null;
	   // JavaScript, popups and geolocation are turned off, the page is blanked and the clients
	   // are detached before destroy. After this, webView is null for any handler message still
	   // queued.
	   webView.getSettings().setJavaScriptEnabled(false);
	   webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
	   webView.getSettings().setGeolocationEnabled(false);
	   webView.loadUrl("about:blank");
	   webView.stopLoading();
	   webView.setWebChromeClient(null);
	   webView.setWebViewClient(null);
	   RelativeLayout1.removeAllViews();
	   webView.destroy();
	   webView = null;
	   System.gc();
	   finish();
	}

	/**
	 * Returns the connectivity state. When offline it also shows the connection toast and closes
	 * the progress dialog; when online it refreshes the fix through getLocation. An exception
	 * returns false and closes the dialog.
	 */
	public boolean javascriptCheckConnect() {
		boolean val = false;
		try {
			val = PBS_UtilityLib.checkConnection((ConnectivityManager) PBS_Map.this.getSystemService(CONNECTIVITY_SERVICE));
			if (!val) {
				promToast(2);
				closeDialog();
			} else {
			    getLocation();
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeDialog();
		}
		return val; 
	}
	
	/**
	 * Empty, so position updates from the registered providers are not stored.
	 */
	public void onLocationChanged(Location argLocation) {}

	public void onStatusChanged(String provider, int status, Bundle extras) {}

	public void onProviderEnabled(String provider) {}

  public void onProviderDisabled(String provider) {}
  
	protected void onStart() {
		super.onStart();
	}
}
