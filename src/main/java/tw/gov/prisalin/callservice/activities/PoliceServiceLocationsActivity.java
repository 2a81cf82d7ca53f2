/*
 * Shows a web page of nearby police service locations chosen by postal code. postCode starts as
 * "000". If NpaCallActivity.locationB is at most 180000 ms (three minutes) old, a reverse-geocode
 * lookup starts through GoogleLocateServicesManager. The lookup's outcome arrives later as a
 * MSG_GADDR message to handler, which is published in the static
 * EventHandler.policeServiceLocationHandler slot; the handler stores any postal code found and
 * loads the matching page. Every load first checks connectivity and shows a blocking dialog when
 * the network is down. WebView link clicks are routed to the dialer, the Maps app, or _loadUrl.
 */
package tw.gov.prisalin.callservice.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.services.AsynGoogleAddressService;
import tw.gov.prisalin.callservice.services.GoogleLocateServicesManager;
import tw.gov.prisalin.callservice.services.entities.AsynGoogleAddressResp;

/**
 * @description 連線至週邊服務
 * 
 */

public class PoliceServiceLocationsActivity extends BaseActivity {

    /**
     * "%3s" right-aligns the postal code to at least three characters; "100" is inserted
     * unchanged, while a two-character code such as "12" would become " 12".
     */
    private static final String policrServiceLocationURL = "https://crimevideo.prisalin.gov.tw/Web03Service/policeService/%3s.html";
    private static final String TAG = "PoliceServiceLocationsActivity";
    private static final boolean D = false;
    private WebView m_wv;
    /**
     * Stays in use until a geocode result supplies a non-empty postal code, and is what onResume
     * and the fallback path load.
     */
    private String postCode = "000";
    /**
     * Created in onCreate before _initControls, because _initControls may start an address lookup
     * through it.
     */
    private GoogleLocateServicesManager locateManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean useTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.policeservicelocationsactivity);
        if (useTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }
        setBarTitle(R.string.srPoliceLocations_Title);
        setLeftButton(R.string.back_last_page, NpaCallActivity.class);
        setRightButton(0, NpaCallActivity.class);
        // 定位服務
        locateManager = new GoogleLocateServicesManager(this, EventHandler.policeServiceLocationActivity);
        // controls init
        _initControls();
    }

    @Override
    protected void onDestroy() {
        _stopAsynGoogleAddressService();
        // Dropping pending messages stops a late lookup result from reloading this screen after
        // destruction. The static slot is cleared only while it still holds this instance's
        // handler, so a newer instance's handler is left in place.
        handler.removeCallbacksAndMessages(null);
        if (EventHandler.policeServiceLocationHandler == handler)
            EventHandler.policeServiceLocationHandler = null;
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        // load page for the current postal code
        super.onResume();
        // Also runs on the first resume right after onCreate, so the page for the current postCode
        // is requested here too, and again when a lookup result arrives.
        String newUrl = String.format(policrServiceLocationURL, postCode);
        _loadUrl(newUrl);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void _loadUrl(final String url) {
        // The network check comes before every load, whether it was started by a lifecycle
        // callback, a lookup result or a clicked link.
        boolean isNetOk = _checkNetwork();
        if (isNetOk) {
            if (m_wv != null)
                m_wv.loadUrl(url);
        } else {
            _createDialog();
        }
    }

    private void _initControls() {
        thisActivity = this;
        m_wv = (WebView) findViewById(R.id.wv);
        // 訪問網站
        m_wv.getSettings().setJavaScriptEnabled(true);
        m_wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        m_wv.getSettings().setBuiltInZoomControls(true);
        m_wv.getSettings().setSupportZoom(true);

        // set initial scale factor for 60%

        int initialScale = (int) (m_wv.getScale() * 60);
        m_wv.setInitialScale(initialScale);
        m_wv.getSettings().setUseWideViewPort(true);
        m_wv.getSettings().setLoadWithOverviewMode(true);
        // progress view
        final Activity activity = this;
        m_wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100, while Activity.setProgress expects 0 to
                // 10000, hence the factor; for example, 45 becomes 4500.
                activity.setProgress(progress * 100);
            }
        });

        // loading
        m_wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    String urlNewString) {
                // Returning true below means the WebView never loads the URL by itself; each link
                // is handled by exactly one of the three branches.
                super.shouldOverrideUrlLoading(view, urlNewString);
                if (urlNewString.startsWith("tel:")) {

                    if (ContextCompat.checkSelfPermission(PoliceServiceLocationsActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(PoliceServiceLocationsActivity.this);
                        dialog.setTitle("請開啟撥打權限");
                        dialog.setPositiveButton("確認", null);
                        dialog.show();
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(urlNewString));
                        // ACTION_CALL places the call directly, which is why the CALL_PHONE
                        // runtime permission is checked first and a dialog is shown instead when
                        // it is missing.
                        startActivityForResult(intent, 0);
                    }
                } else if (urlNewString.contains("maps.google.com.tw")) {
                    // open map links in the Google Maps app
                    Intent intent = new Intent();
                    // The explicit component targets the Google Maps app; if it is absent,
                    // startActivity throws ActivityNotFoundException and the link loads in the
                    // WebView through _loadUrl.
                    intent.setComponent(new ComponentName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity"));
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlNewString));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        _loadUrl(urlNewString);
                    }
                } else {
                    _loadUrl(urlNewString);
                }

                return true;
            }

            // override onReceivedError
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, final String failingUrl) {
                // On a load error the bundled asset page replaces the failed one, the progress bar
                // stops, and the not-connected dialog appears whatever the error was.
                if (m_wv != null)
                    m_wv.loadUrl("file:///android_asset/home.htm");
                stopProgressBar();
                _createDialog();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                startProgressBar();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The cache is cleared after each finished page, so the next load is fetched
                // again.
                view.clearCache(true);
                stopProgressBar();
            }
        });
        // 位置在3分鐘內則查詢郵遞區號,否則直接載入預設頁面
        if (NpaCallActivity.locationB != null
                && System.currentTimeMillis()
                        - NpaCallActivity.locationB.getTime() <= 180000) {
            // The lookup's result is not returned here; it comes back later as a MSG_GADDR message
            // to handler, which then loads the page.
            _startAsynGoogleAddressService(NpaCallActivity.locationB);
        } else {
            String newUrl = String.format(policrServiceLocationURL, postCode);
            _loadUrl(newUrl);
        }
    }

    /**
     * Does nothing itself; pressing the dialog's positive button dismisses the dialog.
     */
    private DialogInterface.OnClickListener _OnDialogNetworkClick = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private void _createDialog() {
        AlertDialog dlg = new AlertDialog.Builder(PoliceServiceLocationsActivity.this)
                .setTitle("網路尚未連線").setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("確認", _OnDialogNetworkClick).create();
        // Not cancelable, so back presses and outside taps do not close it; only the confirm
        // button does.
        dlg.setCancelable(false);
        dlg.show();
    }

    private boolean _checkNetwork() {
        boolean rc = false;
        ConnectivityManager connManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no active network, so the null check must
        // come before the connected and available checks.
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            rc = true;
        }
        return rc;
    }

    // ==========================================
    // 定位相關功能
    // ==========================================
    /** 開啟定位 */
    private void _startLocateService() {
        locateManager.startLocateService();
    }

    /** 關閉定位 */
    private void _stopLocateService() {
        locateManager.stopLocateService();
    }

    // google Geo address service
    /** 開啟取得地址 */
    private void _startAsynGoogleAddressService(Location where) {
        locateManager.startAsynGoogleAddressService(where);
    }

    /** 關閉取得地址 */
    private void _stopAsynGoogleAddressService() {
        locateManager.stopAsynGoogleAddressService();
    }

    // ==========================================
    // 處理地址查詢結果的回呼
    // ==========================================
    private final Handler handler = EventHandler.policeServiceLocationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == AsynGoogleAddressService.MSG_GADDR) {
                if (msg.arg1 == AsynGoogleAddressService.MSG_GADDR_POSTED) {
                    // use GoogleService
                    AsynGoogleAddressResp r = (AsynGoogleAddressResp) msg.obj;
                    if (r != null) {
                        Address addr = r.getAddress();
                        if (addr != null) {
                            // Only a non-null, non-empty postal code replaces the current one, so
                            // a lookup without a code keeps the previous value ("000" at first).
                            String newPostcode = addr.getPostalCode();
                            if (newPostcode != null && !newPostcode.equals(""))
                                postCode = newPostcode;
                        }
                    }

                    _stopAsynGoogleAddressService();
                } else if (msg.arg1 == AsynGoogleAddressService.MSG_GADDR_INVALIDDATA || msg.arg1 == AsynGoogleAddressService.MSG_GADDR_NETWORKINVALID) {
                    _stopAsynGoogleAddressService();
                }
                // Runs for every MSG_GADDR message whatever arg1 is, so a failed lookup still
                // loads the page for the current postCode.
                String newUrl = String.format(policrServiceLocationURL, postCode);
                _loadUrl(newUrl);
            }

        }
    };

}
