/*
 * Shows a choice of road-safety web services in one WebView, with a second, touch-blocked WebView
 * on top that plays a fixed banner page, and localizes the taxi-calling page to the user's city. A
 * wheel picker in the title bar chooses the service and its URL, and every page load goes through
 * a network check that shows a dialog when offline. Location arrives through a message handler
 * that services post to; a location fix is turned into an address, and its administrative area
 * decides whether the taxi page is reloaded. Separately, when the taxi page finishes loading,
 * network-provider location updates are geocoded and the first city found is pushed into the page
 * with JavaScript. onPause stops both lookup services and onDestroy tears down both WebViews, the
 * location listener and the shared handler reference.
 */
package tw.gov.prisalin.callservice.activities;

import utility.dataprocess.AddressLookup;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.google.android.youtube.player.YouTubeIntents;
import com.landaNix.picker.OneItemPicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.services.AsynGoogleAddressService;
import tw.gov.prisalin.callservice.services.GoogleLocateServicesManager;
import tw.gov.prisalin.callservice.services.LocateService;
import tw.gov.prisalin.callservice.services.entities.AsynGoogleAddressResp;
import tw.gov.prisalin.callservice.services.entities.LocateResp;

public class TaxiSearchActivity extends BaseActivity
{
    private static final String TAG = "TaxiSearchActivity";
    private static final boolean D = true;
    private static final String host = "http://media.example/Web03Service/car/";
    private static final String host2 = "https://portal.example/drink/";
    /**
     * Picker labels; the position in this array is the value kept in itemSelected and the index
     * into queryServiceUrls, so the two arrays must stay in step.
     */
    private static final String[] queryServices={"呼叫計程車","事故統計","酒駕法令","防制宣導"};
    /**
     * Entry 2 is a relative page name that the picker prefixes with host2; the other entries are
     * used as they are.
     */
    private static final String[] queryServiceUrls={"file:///android_asset/callTaxi.html",
        "https://www.agency.example/Gip/wSite/lp?ctNode=12744&CtUnit=2543&BaseDSD=7&mp=1",
        "app_drinklaw.html",
        "https://portal.example/drink/poster/Poster.html"};
    
    /**
     * Banner page for m_wv_run; if it fails to load, the WebView falls back to the bundled
     * DRINKADV_default asset.
     */
    private static final  String DRINKADV_url="https://portal.example/drink/drinkadv.html";
    private static final  String DRINKADV_default="file:///android_asset/DRINKADV.html";
    
    private AlertDialog dialog;
    private AlertDialog dialogNetwork;
    private WebView m_wv;
    private WebView m_wv_run;

    private Geocoder taxigeocoder;
    /**
     * Names an address's administrative area may have; paired by index with mappingPages in
     * _initLocality, so both arrays need the same length (27 each here).
     */
    private String[] localities = { "臺北市","新北市","基隆市","宜蘭縣","桃園縣","新竹市",
        "新竹縣","苗栗縣","臺中市","彰化縣","嘉義市","臺南市","高雄市","屏東縣","南投縣",
        "雲林縣","花蓮縣","臺東縣","金門縣","澎湖縣","連江縣","嘉義縣","台北市","台中市",
        "台南市","台東縣","桃園市"};
    /**
     * Static, so it is shared by every instance of the activity and filled again on each onCreate;
     * the handler only uses it to test whether an administrative area is a known locality.
     */
    private static HashMap<String,String> localityPages = null;
    /**
     * Alternate spellings at the end reuse the page of their counterpart, for example the second
     * spelling of the capital maps to app_car01.html just like the first.
     */
    private String[] mappingPages = {"app_car01.html", "app_car02.html", "app_car03.html",
        "app_car04.html", "app_car05.html", "app_car06.html", "app_car07.html", "app_car08.html",
        "app_car09.html", "app_car10.html", "app_car11.html", "app_car12.html", "app_car13.html",
        "app_car14.html", "app_car15.html", "app_car16.html", "app_car17.html", "app_car18.html",
        "app_car19.html", "app_car20.html", "app_car21.html", "app_car22.html", "app_car01.html",
        "app_car09.html", "app_car12.html", "app_car18.html", "app_car05.html"
    };

    /**
     * Base time for the 30000 ms retry window in the handler: a location failure restarts the
     * locate service only while less than 30 s have passed since this value.
     */
    private long lastTime = 0;
    /**
     * Static, so the pause state is shared across instances; set in onPause and cleared in
     * onResume, it stops retries, page reloads and dialogs while the activity is in the
     * background.
     */
    private static boolean isPausing = false;
    private String locality = "臺北市";  //default value
    private boolean isLocated = false;
    
    /**
     * Index of the service chosen in the picker; 0 (taxi) gates the location-driven reloads and 3
     * turns on video and rtsp handling in the WebView client.
     */
    private int itemSelected=0;
    private String url = queryServiceUrls[0];
    private GoogleLocateServicesManager locateManager = null;
    
    LocationManager locationManager;
    LocationListener locationListener;
    
    /**
     * Puts localities[i] to mappingPages[i] for each index, so a later duplicate key would
     * overwrite an earlier one; the map is created only once per process.
     */
    private void _initLocality()
    {
        if (localityPages == null) {
            localityPages = new HashMap<String, String>();
        }
        for (int i=0;i<localities.length;i++) {
            localityPages.put(localities[i], mappingPages[i]);
        }
    }
    
    /**
     * Must run after setContentView, since both WebViews are created in code and added to
     * containers found in that layout.
     */
    private void _initControls()
    {
        thisActivity = this;
        // 建立WebView.
        RelativeLayout webViewContaner2 = (RelativeLayout) findViewById(R.id.base_web_view_container2);
        m_wv = new WebView(this);
        m_wv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        webViewContaner2.addView(m_wv);
        
        RelativeLayout webViewContaner3 = (RelativeLayout) findViewById(R.id.base_web_view_container);
        // 建立WebView.
        m_wv_run = new WebView(this);
        m_wv_run.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        webViewContaner3.addView(m_wv_run);
        // Returning true consumes every touch, so the banner WebView cannot be scrolled or
        // clicked.
        m_wv_run.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        setBarTitle(R.string.drawPolicy_Title);
        setLeftButton(R.string.last_page, NpaCallActivity.class);
        setRightButton (R.string.title_footprint_service , _OnBtnRightClick);
        setRightButtonText(queryServices[itemSelected]);
    }
   
    private void _initListeners()
    {
    }
    
    private View.OnClickListener _OnBtnRightClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "_OnBtnRightClick");
            showServicesWithWheel(v);
        }
    };
    
    /**
     * Opens the picker preset to the current service; on confirm it stores the new index, rebuilds
     * url, relabels the right button and loads the page, while cancel leaves everything unchanged.
     */
    private void showServicesWithWheel(View v)
    {
        final OneItemPicker picker = new OneItemPicker(this, queryServices);
        picker.setItem(itemSelected);

        //Show the view in the dialogue
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("選擇查詢服務");
        alert.setView(picker);

        alert.setPositiveButton("完成", new DialogInterface.OnClickListener()   //Set the positive button
        {  
            public void onClick(DialogInterface dialog, int whichButton)  
            {  
                final int classIdx = picker.getClassIdx();
                itemSelected = classIdx;
                switch (classIdx) {
                    case 0:
                    case 1:
                    case 4:
                        url = queryServiceUrls[classIdx];
                        break;
                    case 2:
                        // Relative page: for example index 2 yields host2 followed by
                        // app_drinklaw.html.
                        url = host2+queryServiceUrls[classIdx];
                        break;
                    case 3:
                        url = queryServiceUrls[classIdx];
                        break;
                }
                setRightButtonText(queryServices[classIdx]);
                Log.d(TAG, "showServicesWithWheel : url="+url);
                _loadUrl(url);
            }  
        });  

        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() //Set the negative button
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        alert.show();
    }
    
    /**
     * Blocking HTTP GET that joins the response lines with no separators between them; on a
     * protocol or I/O error it logs the trace and returns the empty string, so it must not run on
     * the main thread.
     */
    private String parseHtml(String url){
           String html = "";
                try{
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(url);
                    HttpResponse response = httpClient.execute(httpget);
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line = null;
                    StringBuilder sb = new StringBuilder();
                    while((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    is.close();
                    html = sb.toString();
                    Log.i(TAG, html);
            }catch(ClientProtocolException e1){
                    e1.printStackTrace();
            }catch(IOException e2){
                    e2.printStackTrace();
            }
            return html;
    }
    
    
    /**
     * Also published through EventHandler.taxiSearchActivityHandler when the instance is
     * constructed, so services post to this activity's handler.
     */
    final private Handler handler = EventHandler.taxiSearchActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "Handler name --> " + Thread.currentThread().getName());
            Log.d(TAG, "Handler id --> " + Thread.currentThread().getId());
            switch (msg.what)
            {
            case AsynGoogleAddressService.MSG_GADDR:
                Log.d(TAG, "msg.what == MSG_GADDR");  
                // A resolved address only changes state when its administrative area is a key of
                // localityPages; the address service is stopped afterwards in every case,
                // including a null response.
                if (msg.arg1 == AsynGoogleAddressService.MSG_GADDR_POSTED) {
                    Log.d(TAG, "msg.what == MSG_GADDR_POSTED"); 
                    AsynGoogleAddressResp resp = (AsynGoogleAddressResp) msg.obj;
                    if (resp != null) {
                        Address address = resp.getAddress();
                        if (address != null) {
                            Log.d(TAG, "國家="+address.getCountryName()+" 城市="+address.getLocality()+" AdminArea="+address.getAdminArea());
                            if ((address.getAdminArea()!=null) && (localityPages.get(address.getAdminArea())!=null) ){
                                locality = address.getAdminArea() ;
                                isLocated = true;
                                if (itemSelected == 0) {                                
                                    Log.d(TAG, "555555555555555");
                                    _loadUrl(url);
                                }
                            }
                        }
                        else {
                            Log.d(TAG, "loc == null");
                        }
                    }
                    _stopAsynGoogleAddressService();
                }
                else if (msg.arg1 == AsynGoogleAddressService.MSG_GADDR_INVALIDDATA) {
                    Log.d(TAG, "msg.what == MSG_GADDR_INVALIDDATA");
                    _stopAsynGoogleAddressService();
                }
                else if (msg.arg1 == AsynGoogleAddressService.MSG_GADDR_NETWORKINVALID) {
                    Log.d(TAG, "msg.what == MSG_GADDR_NETWORKINVALID");
                    _stopAsynGoogleAddressService();
                }
                else if (msg.arg1 == AsynGoogleAddressService.MSG_GADDR_DESTROY) {
                    Log.d(TAG, "msg.what == MSG_GADDR_DESTROY");
                }
                break;
            case LocateService.MSG_LOC:
                Log.d(TAG, "msg.what == MSG_LOC");  
                // A fix with a location hands off to reverse geocoding and returns; any other
                // outcome falls through to the same retry rule as the failure codes below.
                if (msg.arg1 == LocateService.MSG_LOC_GOT) {
                    Log.d(TAG, "msg.what == MSG_LOC_GOT");  
                    LocateResp resp = (LocateResp) msg.obj;
                    if (resp != null) {
                        Location loc = resp.getLocation();
                        if (loc != null) {
                            final double lat = loc.getLatitude();
                            final double lng = loc.getLongitude();
                            final float acc = loc.getAccuracy();
                            Log.d(TAG,  "lat=" + String.valueOf(lat) + " long=" + String.valueOf(lng) + " accuracy=" + String.valueOf(acc));
                            _stopLocateService();
                            _startAsynGoogleAddressService(loc);
                            return;
                        }
                        else {
                            Log.d(TAG, "loc == null");  
                        }
                    }
                    // Retry rule: when not paused and within 30000 ms of lastTime, locate again;
                    // for example 12 s after lastTime restarts the service, while 45 s after it
                    // loads the current URL with the default locality when the taxi service is
                    // chosen.
                    if ((!isPausing) && (System.currentTimeMillis() - lastTime <= 30000)) {
                        _startLocateService();
                        return;
                    } else {
                        if ((!isPausing) && (itemSelected==0)) {
                            Log.d("cch", "locality = " + locality);
                            Log.d(TAG, "1111111111111");
                            _loadUrl(url);
                        }
                    }
                    _stopLocateService();
                }
                else if (msg.arg1 == LocateService.MSG_LOC_INVALID) {
                    Log.d(TAG, "msg.what == MSG_LOC_INVALID" + ": System.currentTimeMillis()-lastTime=" + String.valueOf(System.currentTimeMillis()-lastTime));  
                    if ((!isPausing) && (System.currentTimeMillis() - lastTime <= 30000)) {
                        Log.d(TAG, "!isPausing && System.currentTimeMillis()-lastTime <= 30000");  
                        _startLocateService();
                        return;
                    } else {
                        if ((!isPausing) && (itemSelected==0)) {
                            Log.d(TAG, "222222222222222222");
                            _loadUrl(url);
                        }
                    }
                    _stopLocateService();
                }
                else if (msg.arg1 == LocateService.MSG_LOC_EXPIRED) {
                    Log.d(TAG, "msg.what == MSG_LOC_EXPIRED");  
                    if ((!isPausing) && (System.currentTimeMillis() - lastTime <= 30000)) {
                        _startLocateService();
                        return;
                    } else {
                        if ((!isPausing) && (itemSelected==0)) {
                            Log.d(TAG, "333333333333333333");
                            _loadUrl(url);
                        }
                    }
                    _stopLocateService();
                }
                else if (msg.arg1 == LocateService.MSG_LOC_INVALIDREQ) {
                    Log.d(TAG, "msg.what == MSG_LOC_INVALIDREQ");
                    if ((!isPausing) && (System.currentTimeMillis() - lastTime <= 30000)) {
                        _startLocateService();
                        return;
                    } else {
                        if ((!isPausing) && (itemSelected==0)) {
                            Log.d(TAG, "444444444444444");
                            _loadUrl(url);
                        }
                    }
                    _stopLocateService();
                }
                else if (msg.arg1 == LocateService.MSG_LOC_DESTROY) {
                    Log.d(TAG, "msg.what == MSG_LOC_DESTROY");
                }
                else if (msg.arg1 == LocateService.MSG_LOC_PROVIDERINVALID) {
                    // Shows a non-cancelable notice only while in the foreground; its button
                    // listener is empty, so pressing it just closes the dialog.
                    Log.d(TAG, "msg.what == MSG_LOC_PROVIDERINVALID");
                    if (!isPausing) {
                        dialog = new AlertDialog.Builder(TaxiSearchActivity.this).setTitle("尚未開啟定位服務，無法定位").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("確認", _OnDialogClick).create();
                        dialog .setCancelable(false);
                        dialog.show();
                    }
                }
                break;
            }
        }
    };
    
    private DialogInterface.OnClickListener _OnDialogNetworkClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int i) {
        }
    };
    
    private DialogInterface.OnClickListener _OnDialogClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int i) {
        }
    };
    
    /**
     * Clears isLocated before asking for a new fix, so the flag only reflects an address resolved
     * after this request.
     */
    private void _startLocateService()
    {
        Log.d(TAG, "_startLocateService !");
        isLocated = false;
        locateManager.startLocateService();
    }
    
    private void _stopLocateService()
    {
        locateManager.stopLocateService();
    }
    
    private void _startAsynGoogleAddressService(Location loc)
    {
        locateManager.startAsynGoogleAddressService(loc);
    }
    
    private void _stopAsynGoogleAddressService()
    {
        locateManager.stopAsynGoogleAddressService();
    }

    /**
     * Every load, including javascript: calls into the page, is gated on connectivity; offline,
     * nothing is loaded and the network dialog is shown instead.
     */
    private void _loadUrl(String url)
    {
        if (_checkNetwork()) {
            if (m_wv != null) {
                m_wv.loadUrl(url);
            }
        }
        else {
            _createDialog();
        }
    }
    
    /**
     * Builds a new non-cancelable dialog on each call, so repeated failures can stack several of
     * them.
     */
    private void _createDialog()
    {
        Log.d(TAG, " _createDialog start");
        dialogNetwork = new AlertDialog.Builder(this).setTitle("網路尚未連線").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("確認", _OnDialogNetworkClick).create();
        dialogNetwork .setCancelable(false);
        dialogNetwork.show();
        Log.d(TAG, " _createDialog End");
    }
    
    /**
     * Returns false when there is no active network, when it is not connected, or when it is not
     * available.
     */
    private boolean _checkNetwork()
    {
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            Log.d(TAG, "_checkNetwork: info==null || !info.isConnected");  
            return false;
        }
        if (!info.isAvailable()) {
            Log.d(TAG, "_checkNetwork: !info.isAvailable");  
            return false;
        }
        return true;
    }
    
    /** 
     * Called when the activity is first created. 
     */  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate !");
        // requestWindowFeature has to come before setContentView, and the custom title layout is
        // applied only if the feature was granted.
        final boolean customTitleSupported = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.taxisearch);  

        if (customTitleSupported) {
            this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }
        _initControls();
        
        taxigeocoder = new Geocoder(thisActivity, Locale.getDefault());
        // The locate manager is built before any _start or _stop call and used by all of them,
        // including onPause.
        locateManager = new GoogleLocateServicesManager(this, EventHandler.taxiSearchActivity);
        locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        
        if (m_wv == null){
            Log.d(TAG, "m_wv is NULL");
            return;
        }else {
            if (m_wv_run!=null){
                m_wv_run.getSettings().setJavaScriptEnabled(true);
                m_wv_run.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                m_wv_run.loadUrl(DRINKADV_url);
            }
            Log.d(TAG, "m_wv is NOT  NULL");
        }

        m_wv.getSettings().setJavaScriptEnabled(true);
        m_wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        m_wv.getSettings().setBuiltInZoomControls(true); // allows zooming in and out via screen pinch

        m_wv.getSettings().setSupportZoom(true);
        // setInitialScale takes a percentage, so for example a current scale of 1.5 gives
        // (int)(1.5*60) = 90 percent.
        float scale = m_wv.getScale();
        int temp = (int) (scale*60);
        m_wv.setInitialScale(temp);
        m_wv.getSettings().setUseWideViewPort(true);
        m_wv.getSettings().setLoadWithOverviewMode(true);

        m_wv.getSettings().setUserAgentString("Android");
        Log.d(TAG, "m_wv.getSettings()");
        
        final Activity activity = this;
        m_wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView progress runs from 0 to 100, and the activity's progress scale runs up
                // to 10000, hence the factor of 100.
                activity.setProgress(progress * 100);
            }
        });
        Log.d(TAG, "m_wv.setWebChromeClient");
        
        m_wv.setWebViewClient(new WebViewClient() {
            
            // Always returns true, so the WebView never follows a link itself: tel: links open the
            // dialer, links on the video service go to the YouTube handling or an external rtsp
            // viewer, and the rest go through the network-checked _loadUrl.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                super.shouldOverrideUrlLoading(view, url);
                Log.d(TAG, "shouldOverrideUrlLoading url=" + url);
                if (url.startsWith("tel:")) {
                    Log.d(TAG, "shouldOverrideUrlLoading url=" + url);
                    
                    Intent intent = new Intent();  
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivityForResult(intent, 0);
                }else {
                    if (itemSelected == 3) {
                        if (url.contains("/watch?")) {
                            loadYoutubeVideo(url);
                        }
                        else {
                            if (url.startsWith("rtsp")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);                        
                            }
                            else {
                                _loadUrl(url);
                            }
                        }
                    }
                    else {
                        _loadUrl(url);
                    }
                }
                return true;
            }
            
           public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
           {
               // Tests the activity's current url rather than failingUrl; unless it is an rtsp
               // stream, the error replaces the page with the bundled home page and reports the
               // network problem.
               if (!TaxiSearchActivity.this.url.startsWith("rtsp")) {
                   Log.d(TAG, "onReceivedError WebView");
                   if (m_wv!=null)
                       m_wv.loadUrl("file:///android_asset/home.htm");
                   Log.d(TAG, "onReceivedError WebView: Finished loaded"+ failingUrl);
                   stopProgressBar();
                   _createDialog();
                   Log.d(TAG, "onReceivedError WebView Finished");
               }
           }
           
           public void onPageStarted(WebView view, String url, Bitmap favicon)
           {
                startProgressBar();
                
           }

            public void onPageFinished(WebView view, String url) {
                if (url.contains("/watch?")) {
                    loadYoutubeVideo(url);
                }
                // After the taxi page loads, it is first filled with the default place code and
                // then location updates are requested, which later call getPlaceData again with
                // the code of the city found.
                if (url.contains("/callTaxi.html")){
                    _loadUrl("javascript:getPlaceData(63000)");
                    getLocationFromAddress();
                }
                view.clearCache(true);
                stopProgressBar();
            }
        });        
        
        
        m_wv_run.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Log.d(TAG, "onReceivedError WebView");
                if (m_wv_run!=null)
                    m_wv_run.loadUrl(DRINKADV_default);
            }
        });        
        
        Log.d(TAG, "m_wv.setWebViewClient");
        _initLocality();
        
        // Reuses the fix recorded in NpaCallActivity when it is at most 3*60*1000 = 180000 ms old;
        // for example a fix taken 2 minutes earlier goes straight to reverse geocoding.
        if ((NpaCallActivity.locationB != null) && (System.currentTimeMillis()-NpaCallActivity.locationB.getTime() <= 3*60*1000)) {
            Log.d(TAG, "onCreate: NpaCallActivity.locationB != null");  
            _startAsynGoogleAddressService(NpaCallActivity.locationB);  
        }
        else {
            Log.d(TAG, "onCreate: NpaCallActivity.locationB == null");  
        }
        // The first service is always loaded on creation, whatever the picker held before.
        url = queryServiceUrls[0];
        _loadUrl(url);
    }

    /**
     * Maps a city name, in either spelling, to a fixed code string and calls getPlaceData in the
     * loaded page with it; a name that matches no case keeps the initial code, the same one used
     * for the capital.
     */
    private void getLocationCityIndex(String City) {
        String index = "63000";
        switch (City) {
            case "臺北市":
                index = "63000";
                break;
            case "台北市":
                index = "63000";
                break;
            case "新北市":
                index = "65000";
                break;
            case "基隆市":
                index = "10017";
                break;
            case "宜蘭縣":
                index = "10002";
                break;
            case "臺東縣":
                index = "10014";
                break;
            case "台東縣":
                index = "10014";
                break;
            case "桃園市":
                index = "68000";
                break;
            case "新竹市":
                index = "10018";
                break;
            case "新竹縣":
                index = "10004";
                break;
            case "苗栗縣":
                index = "10005";
                break;
            case "臺中市":
                index = "66000";
                break;
            case "台中市":
                index = "66000";
                break;
            case "彰化縣":
                index = "10007";
                break;
            case "南投縣":
                index = "10008";
                break;
            case "雲林縣":
                index = "10009";
                break;
            case "嘉義縣":
                index = "10010";
                break;
            case "嘉義市":
                index = "10020";
                break;
            case "臺南市":
                index = "67000";
                break;
            case "台南市":
                index = "67000";
                break;
            case "高雄市":
                index = "64000";
                break;
            case "屏東縣":
                index = "10013";
                break;
            case "澎湖縣":
                index = "10016";
                break;
            case "花蓮縣":
                index = "10015";
                break;
            case "金門縣":
                index = "09020";
                break;
            case "連江縣":
                index = "09007";
                break;
        }
        // The code is passed as a quoted string, unlike the numeric literal used when the taxi
        // page first loads.
        _loadUrl("javascript:getPlaceData("+"\"" + index +"\")");
    }
    /**
     * Any earlier listener is removed first, so only one listener is registered at a time; the new
     * one only requests network-provider updates, and only when a location permission is granted.
     */
    public void getLocationFromAddress() {

        if ((locationManager != null) && (locationListener != null)) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            // Belongs to this listener instance, so the page is updated at most once per call of
            // getLocationFromAddress; later fixes are geocoded but ignored.
            boolean isLocate = false;
            @Override
            public void onLocationChanged(Location location) {
                if (taxigeocoder !=null) {
                    final double latitude = location.getLatitude();
                    final double longitude = location.getLongitude();
                    // Geocoder.getFromLocation blocks while it resolves, so it runs off the main
                    // thread that delivers location updates. An IOException is logged and the
                    // fix is skipped.
                    new AddressLookup(taxigeocoder, latitude, longitude) {
                        @Override
                        protected void onPostExecute(List<Address> list) {
                            if (!isLocate) {
                                if (list != null && list.size() > 0) {
                                    // The flag is set once the lookup returns any address, even
                                    // when that address has no administrative area.
                                    if (list.get(0).getAdminArea() != null) {
                                        getLocationCityIndex(list.get(0).getAdminArea());
                                    }
                                    isLocate = true;
                                }
                            }
                        }
                    }.execute();
                }
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
            @Override
            public void onProviderEnabled(String provider) {
            }
            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0F, locationListener);
        }

    }

    /**
     * Decides from getPackageInfo, which throws NameNotFoundException for a package that is not
     * installed.
     */
    public static boolean isAppInstalled(String uri,Context mActivity){
        PackageManager pm = mActivity.getPackageManager();
        boolean app_installed = false;
        try
        {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch(PackageManager.NameNotFoundException e )
        {
            app_installed = false;
        }
        return app_installed ;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: Activity is no longer visible");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart: Activity comes to foreground again");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: Activity comes to foreground and gets focus");
        isPausing = false;
        if ((itemSelected==0) && isLocated) {
            Log.d("cch", "locality = " + locality);
            Log.d(TAG, "0000000000000000");
        }
        // When the taxi service is chosen and its WebView exists, nothing is reloaded, so the
        // localized page stays; every other case reloads the current url.
        if ((itemSelected==0) && (m_wv!=null)) {
        }
        else {
            _loadUrl(url);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: Activity comes back to background and loses focus");
        // Stopping both services here means the handler receives no further fixes or addresses
        // while the activity is hidden.
        isPausing = true;
        _stopLocateService();
        _stopAsynGoogleAddressService();
    }
    
    @Override
    protected void onDestroy() {
        // Each WebView is detached from its container before destroy and the field set to null,
        // which the null checks elsewhere rely on.
        if (m_wv != null) {
            m_wv.removeAllViews();
            ((RelativeLayout)m_wv.getParent()).removeView(m_wv);
            m_wv.setTag(null);
            m_wv.clearHistory();
            m_wv.destroy();
            m_wv = null;
        }
        if (m_wv_run != null) {
            m_wv_run.removeAllViews();
            ((RelativeLayout)m_wv_run.getParent()).removeView(m_wv_run);
            m_wv_run.setTag(null);
            m_wv_run.clearHistory();
            m_wv_run.destroy();
            m_wv_run = null;
        }
        // Removing the listener can throw here, so any exception is logged and destruction
        // continues.
        try {
            if ((locationManager != null) && (locationListener != null)) {
                locationManager.removeUpdates(locationListener);
            }
        }catch (Exception e){
            Log.i(TAG, "fail to remove location listener, ignore", e);
        }
        // Only clears the shared reference if it still holds this instance's handler, so a newer
        // instance that has already taken it over keeps working.
        if (EventHandler.taxiSearchActivityHandler == handler) {
            EventHandler.taxiSearchActivityHandler = null;
        }
        super.onDestroy();
        Log.d(TAG, "onDestroy: Activity is destroyed and all states and data of the activity are invalid");
    }

    /**
     * Extracts the v= parameter and plays that video: the YouTube app is used when installed,
     * otherwise or on any exception a view intent for the /v/ URL is started.
     */
    private void loadYoutubeVideo(String url) {
        String tmpUrl = url;
        if (url.contains("http://")) {
            tmpUrl = url.replace("http://", "");
            tmpUrl = tmpUrl.replace("Http://", "");
        }
        // The regex "//?" is one slash followed by an optional slash, so it splits on / or //; for
        // example host/watch?v=abc&t=5 gives host and watch?v=abc&t=5, which then yields id abc.
        String[] tmps = tmpUrl.split("//?");
        for (int i=0;i<tmps.length;i++) {
            if (tmps[i].contains("watch?")) {
                tmps[i]= tmps[i].replace("watch?", "");
                String[] tmpUrls1 = tmps[i].split("&");
                for (int j=0;j<tmpUrls1.length;j++) {   
                    // Each &-separated part containing v= starts its own activity, with v= removed
                    // to form the id.
                    if (tmpUrls1[j].contains("v=")) {
                        String id = tmpUrls1[j].replace("v=", "");
                        
                        String url4v = "http://www.youtube.com/v/" + id; 
                        
                        try {
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url4v));
                            if (isAppInstalled("com.google.android.youtube", this)){
                                startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(this, id, true, false));
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url4v)));
                            }
                        } catch (Exception ex) {
                            Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url4v));
                            startActivity(intent);
                        } 
                        
                    }
                }
            }
        }
    }
}
