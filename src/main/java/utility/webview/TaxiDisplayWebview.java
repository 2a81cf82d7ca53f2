/*
 * Shows a taxi lookup page and a drink advice page in two WebViews built in code. The taxi page
 * loads from app assets only when a network check passes. It first gets a default city code, then
 * one derived from the device location. Each finished load registers a network-provider location
 * listener; the first fix whose address lookup returns a result has its administrative area mapped
 * to a city code and pushed into the page through getPlaceData. The second view loads the online
 * advice page and switches to a bundled copy on error.
 */
package utility.webview;

import utility.dataprocess.AddressLookup;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.prisalin.towing.UtilityLib;

import java.util.List;
import java.util.Locale;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import tw.gov.prisalin.callservice.services.GoogleLocateServicesManager;

public class TaxiDisplayWebview extends BaseActivity {

    /**
     * Taxi page view, added to base_web_view_container2; it is also the target of the city code
     * script.
     */
    private WebView wv;
    /**
     * Advice page view in base_web_view_container; it loads whether or not the network check
     * passed.
     */
    private WebView m_wv_run;
    private View contentView;

    private static final String TAXI_URL = "file:///android_asset/callTaxi.html";
    private static final String DRINKADV_url = "https://ps.prisalin.gov.tw/drink/drinkadv.html";
    private static final String DRINKADV_default = "file:///android_asset/DRINKADV.html";
    /**
     * Built with the default locale, so admin area names come back in the device language;
     * getLocationCityIndex matches only the Chinese names, and any other name gives the default
     * code.
     */
    private Geocoder taxigeocoder;
    private GoogleLocateServicesManager locateManager = null;
    /**
     * Replaced on each getLocationFromAddress call and removed in onDestroy.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which otherwise throws; the
        // custom title layout is applied only if the request was granted.
        boolean result = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        contentView = findViewById(android.R.id.content);
        setContentView(R.layout.taxisearch);

        if (result) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }

        setBarTitle("呼叫計程車");
        setLeftButton(R.string.last_page, NpaCallActivity.class);

        // Only when this check returns true is the taxi view configured and loaded. Otherwise it
        // is hidden and never loads, so no location listener is ever started.
        boolean inet = UtilityLib.checkNetWork(contentView);


        RelativeLayout mainView = (RelativeLayout) contentView.findViewById(R.id.base_web_view_container2);


        wv = new WebView(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        wv.setLayoutParams(params);


        mainView.addView(wv);

        RelativeLayout dView = (RelativeLayout) contentView.findViewById(R.id.base_web_view_container);

        m_wv_run = new WebView(TaxiDisplayWebview.this);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        m_wv_run.setLayoutParams(params);

        dView.addView(m_wv_run);

        taxigeocoder = new Geocoder(this, Locale.getDefault());
        locateManager = new GoogleLocateServicesManager(this, EventHandler.taxiSearchActivity);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);


        if (inet) {
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            // setInitialScale takes a percentage, so with a current scale of 1.0 the page opens at
            // 60 percent.
            int dq = (int)(60 * wv.getScale());
            wv.setInitialScale(dq);

            wv.getSettings().setUseWideViewPort(true);
            wv.getSettings().setLoadWithOverviewMode(true);

            WebSettings webSetting = wv.getSettings();
            webSetting.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.36 (KHTML, like Gecko) Chrome/13.0.766.0 Safari/534.36");
            // Held in a final one-element array so the anonymous client below can reach the
            // dialog.
            final ProgressDialog[] mypDialog = {new ProgressDialog(contentView.getContext())};
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // tel: links open the dialer with the number filled in, and every other link
                    // loads in the same view; returning true stops the WebView from handling the
                    // link itself.
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                    } else if (url != null) {
                        wv.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Shown, not cancellable, on each page start, including navigations within the
                    // view; onPageFinished dismisses it.
                    mypDialog[0].setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mypDialog[0].setTitle("計程車資訊載入中");
                    mypDialog[0].setMessage("請稍後...");
                    mypDialog[0].setIndeterminate(false);
                    mypDialog[0].setCancelable(false);
                    mypDialog[0].show();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    mypDialog[0].cancel();
                    // The page first gets the default code 63000, passed as a number, before any
                    // location is known.
                    view.loadUrl("javascript:getPlaceData(63000)");
                    // Every finished load registers a fresh listener, replacing the previous one.
                    getLocationFromAddress();
                }
            });
            wv.setVisibility(View.VISIBLE);
            wv.loadUrl(TAXI_URL);
        } else {

            wv.setVisibility(View.GONE);

        }
        // The online page is tried first; the error handler set just below swaps in the bundled
        // copy.
        if(m_wv_run != null) {
            m_wv_run.getSettings().setJavaScriptEnabled(true);
            m_wv_run.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            m_wv_run.loadUrl(DRINKADV_url);
        }

        // Fall back to the bundled page when the online one cannot be loaded
        m_wv_run.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the bundled page replaces the online one in the same view.
                if (m_wv_run != null) m_wv_run.loadUrl(DRINKADV_default);
            }
        });
    }




    @Override
    public void onDestroy() {
        // Stops location updates so the listener does not keep receiving fixes after the activity
        // is gone.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * Swaps in a new listener and asks the network provider for updates with zero minimum time and
     * distance. Each fix starts an address lookup, but only the first lookup with a non-empty
     * result is acted on. Without either location permission it returns after creating the
     * listener, with no updates requested and no prompt shown.
     */
    public void getLocationFromAddress(){
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            // Kept per listener instance, so the listener from a later page load can locate again.
            boolean isLocate = false;
            @Override
            public void onLocationChanged(Location location) {
                if (taxigeocoder != null) {
                    final double latitude = location.getLatitude();
                    final double longitude = location.getLongitude();
                    // getFromLocation blocks, and updates arrive on this thread's looper, here the
                    // main thread, so the lookup runs in the background.
                    new AddressLookup(taxigeocoder, latitude, longitude) {
                        @Override
                        protected void onPostExecute(List<Address> list) {
                            // Example: a first address with admin area 新北市 calls
                            // getLocationCityIndex, and the page receives 65000.
                            if (!isLocate && list != null && list.size() > 0) {
                                if (list.get(0).getAdminArea() != null) {
                                    getLocationCityIndex(list.get(0).getAdminArea());
                                }
                                // Set even when the admin area is null, so later fixes for this
                                // listener never retry.
                                isLocate = true;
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
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)    {
            return;
        }
        // Only the network provider is used; on a device without it no updates arrive and the page
        // keeps 63000.
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    // Maps the administrative area name to the city code used by the taxi page
    private void getLocationCityIndex(String city) {
        // Names must match the geocoder's admin area exactly; 臺中市 and 臺南市 are taken with 台 too,
        // and any other variant falls to the default 63000.
        String webCityArg="63000";
        // city is non-null here because the only caller checks it; a switch on a null String would
        // throw NullPointerException.
        switch (city){
            case "臺北市":
                // 臺北市 gets 63000, the same as the default, so the page cannot tell it from an
                // unmatched name.
                webCityArg="63000";
                break;
            case "新北市":
                webCityArg="65000";
                break;
            case "桃園市":
                webCityArg="68000";
                break;
            case "臺中市":
            case "台中市":
                webCityArg="66000";
                break;
            case "臺南市":
            case "台南市":
                webCityArg="67000";
                break;
            case "高雄市":
                webCityArg="64000";
                break;
            case "基隆市":
                webCityArg="10017";
                break;
            case "新竹市":
                webCityArg="10018";
                break;
            case "嘉義市":
                webCityArg="10020";
                break;
            case "新竹縣":
                webCityArg="10004";
                break;
            case "苗栗縣":
                webCityArg="10005";
                break;
            case "彰化縣":
                webCityArg="10007";
                break;
            case "南投縣":
                webCityArg="10008";
                break;
            case "雲林縣":
                webCityArg="10009";
                break;
            case "嘉義縣":
                webCityArg="10010";
                break;
            case "屏東縣":
                webCityArg="10013";
                break;
            case "宜蘭縣":
                webCityArg="10002";
                break;
            case "花蓮縣":
                webCityArg="10015";
                break;
            case "臺東縣":
                webCityArg="10014";
                break;
            case "澎湖縣":
                webCityArg="10016";
                break;
            case "金門縣":
                webCityArg="09020";
                break;
            case "連江縣":
                webCityArg="09007";
                break;
            default: webCityArg="63000";
        }
        // Passed as a quoted string so leading zeros survive, e.g. 金門縣 sends getPlaceData("09020")
        // and not the number 9020.
        wv.loadUrl("javascript:getPlaceData(\""+webCityArg+"\")");
    }

}
