/*
 * Shows road traffic pages in a WebView and picks a regional page from where the device is.
 * onCreate sets up the title bar buttons and the WebView and builds the locality-to-page map. It
 * then either reverse-geocodes a location already held by NpaCallActivity or starts locating. The
 * handler gets location and address results from the services, turns the address's admin area into
 * a region index, builds the page URL and loads it. The title bar buttons open a picker for
 * choosing a region or freeway page by hand. The isPausing and isLocated flags decide whether
 * locating is retried across the pause and resume lifecycle, and every page load first checks that
 * a network is connected.
 */
package tw.gov.prisalin.callservice.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rendanix.pbs.PBS_SQLite;
import com.landaNix.picker.OneItemPicker;

import java.util.HashMap;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.services.AsynGoogleAddressService;
import tw.gov.prisalin.callservice.services.GoogleLocateServicesManager;
import tw.gov.prisalin.callservice.services.LocateService;
import tw.gov.prisalin.callservice.services.entities.AsynGoogleAddressResp;
import tw.gov.prisalin.callservice.services.entities.LocateResp;

/**
 * The Class TrafficSearchActivity.
 */
public class TrafficSearchActivity extends BaseActivity {

    /**
     * The Constant D.
     */
    private static final boolean D = false;

    /**
     * The Constant TAG.
     */
    private static final String TAG = "TrafficSearchActivity";

    /**
     * The host.
     */
    private final static String host = "http://rtr.pbs.gov.tw/pbsmgt/RoadSection.html";

    /**
     * The query services.
     */
    private final static String[] queryServices = {"全區", "北區", "中區", "南區", "東區"};
    /**
     * The query service urls.
     */
    private final static String[] queryServiceUrls = {"?A", "?N", "?C", "?S", "?E"};

    /**
     * The query services2.
     */
    private final static String[] queryServices2 = {"國道1號(中山高速公路)", "國道3號(福爾摩沙高速公路)", "國道5號(蔣渭水高速公路)", "國道2號(機場支線)", "國道4號(台中環線)", "國道6號(國道6號)", "國道8號(台南支線)", "國道10號(高雄支線)", "其它國道(其它高速公路)"};
    /**
     * The query service urls2.
     */
    private final static String[] queryServiceUrls2 = {"?1001", "?1003", "?1005", "?1002", "?1004", "?1006", "?1008", "?1010", "?1999"};

    /**
     * The locality pages.
     */
    private static HashMap<String, Integer> localityPages = null;

    /**
     * Static, so every instance of the activity shares it. It starts at the first region page and
     * is reassigned by the address handler and by the picker before each load.
     */
    private static String url = host + queryServiceUrls[0];

    /**
     * The dialog.
     */
    private AlertDialog dialog;

    /**
     * The dialog network.
     */
    private AlertDialog dialogNetwork;

    /**
     * The m_wv.
     */
    private WebView m_wv;

    /**
     * The localities.
     */
    private String[] localities = {"臺北市", "新北市", "基隆市", "宜蘭縣",
            "桃園縣", "新竹市", "新竹縣", "苗栗縣", "臺中市",
            "彰化縣", "嘉義市", "臺南市", "高雄市", "屏東縣",
            "南投縣", "雲林縣", "花蓮縣", "臺東縣", "金門縣",
            "澎湖縣", "連江縣", "嘉義縣", "台北市", "台中市",
            "台南市", "台東縣", "桃園市"};

    /**
     * The mapping pages.
     */
    private int[] mappingPages = {1, 1, 1, 1,
            1, 1, 1, 1, 2,
            2, 3, 3, 3, 3,
            2, 2, 4, 4, 0,
            3, 0, 3, 1, 2,
            3, 4, 1};

    /**
     * The locality.
     */
    private String locality = "金門縣";

    /**
     * The is located.
     */
    private boolean isLocated = false;

    /**
     * The is pausing.
     */
    private boolean isPausing = false;

    /**
     * The item selected.
     */
    private int itemSelected = 0;

    /**
     * The button type.
     */
    private String buttonType = "";

    /**
     * The is left btn click.
     */
    private boolean isLeftBtnClick = false;


    /**
     * The locate manager.
     */
    private GoogleLocateServicesManager locateManager = null;

    /**
     * The _ on btn left click.
     */
    private View.OnClickListener _OnBtnLeftClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Records that the exit came from the title bar button, then leaves through the
            // inherited back handling.
            isLeftBtnClick = true;
            TrafficSearchActivity.super.onBackPressed();
        }
    };

    /**
     * The _ on btn right click.
     */
    private View.OnClickListener _OnBtnRightClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // buttonType picks which list the picker shows and which URL array the chosen index
            // goes into. It keeps its value after the dialog closes.
            buttonType = "button1";
            showServicesWithWheel(v);
        }
    };
    private View.OnClickListener _OnBtnRight2Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same flow as the first button, but the picker uses the freeway list and its URL
            // suffixes.
            buttonType = "button2";
            showServicesWithWheel(v);
        }
    };

    /**
     * The _ on dialog network click.
     */
    private DialogInterface.OnClickListener _OnDialogNetworkClick = new DialogInterface.OnClickListener() {
        // Does nothing on click; the AlertDialog dismisses itself when the button is pressed.
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * The _ on dialog click.
     */
    private DialogInterface.OnClickListener _OnDialogClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };


    /**
     * The handler.
     */
    private final Handler handler = EventHandler.trafficSearchActivityHandler = new Handler() {

        // The handler is assigned into EventHandler.trafficSearchActivityHandler when it is
        // constructed, so the services can post to it. msg.what names the source service, arg1 the
        // outcome and obj carries the response.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case AsynGoogleAddressService.MSG_GADDR: { // address lookup result
                    switch (msg.arg1) {
                        case AsynGoogleAddressService.MSG_GADDR_POSTED: {
                            AsynGoogleAddressResp resp = (AsynGoogleAddressResp) msg.obj;
                            if (resp != null) {
                                Address address = resp.getAddress();
                                if (address != null) {
                                    // Only admin areas listed in localityPages are accepted. get
                                    // returns null for an unknown name, so this check also keeps
                                    // the unboxing on the int assignment below from throwing.
                                    if (address.getAdminArea() != null && localityPages.get(address.getAdminArea()) != null) {
                                        locality = address.getAdminArea();
                                        isLocated = true;
                                        // Worked case: an admin area of 臺中市 maps to 2, so the URL
                                        // gets suffix "?C" and the right button shows 中區. 金門縣 maps
                                        // to 0, which is the whole-area page.
                                        int temp = localityPages.get(locality);
                                        if (temp < queryServiceUrls.length) {
                                            url = host + queryServiceUrls[temp];
                                        }

                                        if (buttonType.equals("button1")) { // 點選左邊button
                                        } else if (buttonType.equals("button2")) { // 點選右邊button
                                        }

                                        // show traffic message directly.
                                        if (temp < queryServiceUrls.length) {
                                            url = host + queryServiceUrls[temp];
                                            itemSelected = temp;
                                            setRightButtonText(queryServices[itemSelected]);
                                        } else {
                                            itemSelected = 0;
                                            setRightButtonText(queryServices[itemSelected]);
                                        }

                                        // _loadUrl checks connectivity first and shows the offline
                                        // dialog instead of loading when no network is up.
                                        _loadUrl(url);

                                    } else {
                                        // The admin area is missing or not in the map, so the
                                        // whole-area page is shown.
                                        itemSelected = 0;
                                        url = host + queryServiceUrls[itemSelected];
                                        setRightButtonText(queryServices[itemSelected]);
                                        _loadUrl(url);
                                    }
                                } else {
                                    // 抓不到所定位物件
                                    itemSelected = 0;
                                    url = host + queryServiceUrls[itemSelected];
                                    setRightButtonText(queryServices[itemSelected]);
                                    _loadUrl(url);
                                }
                            }
                            // The address service is stopped after any posted result, including a
                            // null response, which loads nothing.
                            _stopAsynGoogleAddressService();
                        }
                        break;

                        case AsynGoogleAddressService.MSG_GADDR_INVALIDDATA:
                            // Invalid data stops the lookup without loading, so the WebView keeps
                            // whatever page it already has.
                            _stopAsynGoogleAddressService();
                            break;

                        case AsynGoogleAddressService.MSG_GADDR_NETWORKINVALID:
                            // A network failure during lookup is handled the same way: the service
                            // stops and no page is loaded.
                            _stopAsynGoogleAddressService();
                            break;

                        default:
                            break;
                    }
                }
                break;

                case LocateService.MSG_LOC: { // locate service result
                    switch (msg.arg1) {
                        case LocateService.MSG_LOC_GOT:
                            LocateResp resp = (LocateResp) msg.obj;
                            if (resp != null) {
                                Location location = resp.getLocation();
                                if (location != null) {
                                    // Locating stops as soon as one fix arrives, and the fix goes
                                    // to reverse geocoding. The return skips the retry below.
                                    _stopLocateService();
                                    _startAsynGoogleAddressService(location);
                                    return;
                                }
                            }

                            // A result with no location restarts locating, but only while the
                            // activity is in the foreground. A paused activity instead retries in
                            // onResume when nothing has been located.
                            if (isPausing == false) {
                                _startLocateService();
                            }
                            break;

                        // provider state changes: locate again
                        case LocateService.MSG_LOC_INVALID:
                            // Invalid, expired and invalid-request results all retry the same way,
                            // under the same foreground-only rule.
                            if (isPausing == false) {
                                _startLocateService();
                            }
                            break;

                        case LocateService.MSG_LOC_EXPIRED:
                            if (isPausing == false) {
                                _startLocateService();
                            }
                            break;

                        case LocateService.MSG_LOC_INVALIDREQ:
                            if (isPausing == false) {
                                _startLocateService();
                            }
                            break;

                        case LocateService.MSG_LOC_PROVIDERINVALID:
                            // With no provider available there is no retry; the whole-area page is
                            // loaded instead.
                            itemSelected = 0;
                            url = host + queryServiceUrls[itemSelected];
                            setRightButtonText(queryServices[itemSelected]);
                            _loadUrl(url);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
        }
    };

    /**
     * Opt pause.
     */
    private void optPause() {
        // Sends MSG_PAUSE to the radio handler, but only if one is registered in EventHandler.
        if (EventHandler.radioHandler != null) {
            Message msg = Message.obtain();
            msg.what = EventHandler.MSG_PAUSE;
            EventHandler.radioHandler.sendMessage(msg);
        }
    }

    /**
     * Inits the locality.
     */
    private void _initLocality() {
        // The map is static and created lazily, so instances share it. put overwrites existing
        // keys, so building it again is harmless.
        if (localityPages == null) {
            localityPages = new HashMap<String, Integer>();
        }

        // localities and mappingPages are parallel 27-entry arrays. Entry i maps a locality name
        // to an index into queryServiceUrls. Both spellings of a city map alike, for example 臺北市
        // and 台北市 both map to 1.
        for (int i = 0; i < localities.length; i++) {
            localityPages.put(localities[i], mappingPages[i]);
        }
    }


    /**
     * Inits the controls.
     */
    private void _initControls() {
        thisActivity = this;

        // If the layout has no such view, m_wv stays null and onCreate returns before any web or
        // location setup.
        m_wv = (WebView) findViewById(R.id.wvTraffic);

        setBarTitle(R.string.TextTrafficService_Title);
        setLeftButton(R.string.pbs_gosafty_name, _OnBtnLeftClick);

        setRightButton(R.string.srbroadcastArea_Title, _OnBtnRightClick);
        setRightButton2(R.string.srbroadcastArea_Title, _OnBtnRight2Click);
        // itemSelected starts at 0, so the right button first shows the whole-area label.
        setRightButtonText(queryServices[itemSelected]);
        setRightButton2Text("國道");
    }


    /**
     * Show services with wheel.
     *
     * @param view_ the view_
     */
    private void showServicesWithWheel(View view_) {
        // If buttonType matches neither button, the picker is given an empty list.
        String[] items = new String[0];

        if (buttonType.equals("button1")) {
            items = queryServices;
        } else if (buttonType.equals("button2")) {
            items = queryServices2;
        }

        final OneItemPicker dt = new OneItemPicker(this, items);
        // itemSelected is shared by both lists. A freeway choice of 8 is out of range for the five
        // regions, so reopening the region picker starts at 0.
        dt.setItem(itemSelected < items.length ? itemSelected : 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("選擇區域");
        builder.setView(dt);

        builder.setPositiveButton("完成", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // The picked index is used against the URL array and the label array of whichever
                // list is active.
                int selected = dt.getClassIdx();

                itemSelected = selected;
                // A picked page is kept: returning to the screen does not locate again.
                isLocated = true;

                Log.d(TAG, "itemSelected :=" + itemSelected);

                // The button labels show which list the current page came from. Picking a region
                // restores the second button's default label, and picking a freeway sets the first
                // button back to its general label.
                if (buttonType.equals("button1")) { // 點選左邊button
                    url = host + queryServiceUrls[selected];
                    setRightButtonText(queryServices[selected]);
                    setRightButton2Text("國道");
                } else if (buttonType.equals("button2")) { // 點選右邊button
                    url = host + queryServiceUrls2[selected];
                    setRightButtonText("一般");
                    setRightButton2Text(queryServices2[selected]);
                }

                _loadUrl(url);
                setButtonBackground(buttonType);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }


    /**
     * _start locate service_.
     */
    private void _startLocateService() {
        // Clearing isLocated means that a pause before any result arrives makes onResume start
        // locating again.
        isLocated = false;
        locateManager.startLocateService();
    }


    /**
     * _stop locate service_.
     */
    private void _stopLocateService() {
        locateManager.stopLocateService();
    }


    /**
     * _start asyn google address service_.
     *
     * @param location_ the location_
     */
    private void _startAsynGoogleAddressService(Location location_) {
        locateManager.startAsynGoogleAddressService(location_);
    }


    /**
     * _stop asyn google address service_.
     */
    private void _stopAsynGoogleAddressService() {
        locateManager.stopAsynGoogleAddressService();
    }


    /**
     * _load url_.
     *
     * @param url_ the url_
     */
    private void _loadUrl(String url_) {
        // Each load goes through this connectivity check, including links followed inside the
        // page.
        if (_checkNetwork() == true) {
            if (m_wv != null) {
                m_wv.loadUrl(url_);
            }
        } else {
            _createDialog();
        }
    }

    /**
     * _create dialog_.
     */
    private void _createDialog() {
        // A new dialog is built on each call. It cannot be cancelled, so only its confirm button
        // closes it.
        dialogNetwork = new AlertDialog.Builder(this).setTitle("網路尚未連線")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("確認", _OnDialogNetworkClick)
                .create();
        dialogNetwork.setCancelable(false); // 按返回鍵不會被取消。
        dialogNetwork.show();
    }


    /**
     * _check network_.
     *
     * @return true, if _check network
     */
    private boolean _checkNetwork() {
        boolean result = true;

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // The network counts as up only if there is active network info and it reports both
        // connected and available.
        if ((networkInfo != null) && (networkInfo.isConnected()) && (networkInfo.isAvailable())) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }


    /**
     * _init listeners_.
     */
    private void _initListeners() {
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Android requires the custom-title feature to be requested before setContentView. The
        // title layout is applied only if the request was granted.
        boolean mHasTitle = requestWindowFeature(android.view.Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.trafficsearch);
        if (mHasTitle) {
            getWindow().setFeatureInt(android.view.Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }

        _initControls();

        if (m_wv == null) {
            return;
        }

        locateManager = new GoogleLocateServicesManager(this, EventHandler.trafficSearchActivity);

        m_wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        m_wv.getSettings().setJavaScriptEnabled(true);
        m_wv.getSettings().setBuiltInZoomControls(true);
        final Activity activity = this;
        m_wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView m_wv, int progress) {
                // WebView reports progress from 0 to 100, while Activity.setProgress uses 0 to
                // 10000, hence the factor of 100.
                activity.setProgress(progress * 100);
            }
        });

        m_wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView m_wv, String url_) {
                // Every link is routed through _loadUrl so the network check applies. Returning
                // true tells the WebView that the load has been handled here.
                super.shouldOverrideUrlLoading(m_wv, url_);
                _loadUrl(url_);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the bundled home page replaces the failed one, the progress bar
                // stops and the offline dialog is shown.
                if (m_wv != null) {
                    m_wv.loadUrl("file:///android_asset/home.htm");
                }
                stopProgressBar();
                _createDialog();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                startProgressBar();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                stopProgressBar();
            }

        });

        // The map is built before any lookup starts, because the address handler reads
        // localityPages.
        _initLocality();

        // If NpaCallActivity already holds a location, the activity goes straight to reverse
        // geocoding; otherwise it locates first.
        if (NpaCallActivity.locationB != null) {
            _startAsynGoogleAddressService(NpaCallActivity.locationB);
        } else {
            _startLocateService();
        }

        _startLocateService();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        setDefault();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The activity relocates only when returning from a pause and neither a location result
        // nor a picked page has set isLocated.
        if (isPausing) {
            isPausing = false;
            if (!isLocated) {
                _startLocateService();
            }
        }
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Setting isPausing stops the handler from restarting locating while the activity is in
        // the background.
        isPausing = true;

        // Both services are stopped so that no location or address callbacks are processed while
        // paused.
        _stopLocateService();
        _stopAsynGoogleAddressService();
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared slot is cleared only if it still holds this handler, so a handler registered
        // by a newer instance is left in place.
        if (EventHandler.trafficSearchActivityHandler == handler) {
            EventHandler.trafficSearchActivityHandler = null;
        }
    }


    /**
     * Select2 buttonText.
     */
    private void select2ButtonText() {
        // In LIKE, each underscore matches exactly one character. The pattern matches
        // five-character codes that begin with 1 and end with 0, ordered by code. Row i's name
        // replaces entry i of the freeway labels.
        String sel = "SELECT CD_NM FROM cdData where CD like '1___0' order by CD ";
        Cursor cursor = PBS_SQLite.getData(sel);
        int count = cursor.getCount();
        if (cursor != null && count > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                //頁面上要顯示的部分 內容
                queryServices2[i] = cursor.getString(cursor.getColumnIndex("CD_NM"));
                cursor.moveToNext();
            }
        }
        cursor.close();
    }
}
