package tw.gov.prisalin.callservice.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prisalin.speedcam.SpeedcamTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.modules.JSTaxiObject;
import utility.uitool.TaxiDisplayView;
import utility.webview.TaxiDisplayWebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaxiSearchTest {

    /** The home screen, its feeds downloaded, taps the item; returns the screen it opens. */
    private static Intent openFromHome(String item) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        RuntimeEnvironment.getApplication().getSharedPreferences("report", 0).edit().putBoolean("inputwarningShowOnce", true).putBoolean("skipRegister", true).commit();
        return SpeedcamTest.tapOnHome(item);
    }

    /** The network provider's fix at lat/lng, and its city looked up in the background. */
    private static void locate(double lat, double lng) throws InterruptedException {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location at = new Location(LocationManager.NETWORK_PROVIDER);
        at.setLatitude(lat);
        at.setLongitude(lng);
        at.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(at);
        SpeedcamTest.settle();
    }

    private static WebView web(Activity screen, int container) {
        return (WebView) ((ViewGroup) screen.findViewById(container)).getChildAt(0);
    }

    /** Picks the portal page with the right button's picker and confirms. */
    private static void choose(TaxiSearchActivity portal, String page) {
        portal.findViewById(R.id.btnMainRight).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup wheel = (ViewGroup) picker.findViewById(R.id.wv_class);
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View row = wheel.getChildAt(i);
            if (((TextView) row.findViewById(R.id.class_name)).getText().toString().equals(page)) {
                row.performClick();
                break;
            }
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> companies(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((JSTaxiObject) list.getAdapter().getItem(i)).companyname);
        }
        return names;
    }

    @Test
    public void theTaxiListShowsTheCitysCompaniesAndATapCallsAfterConfirming() throws Exception {
        Intent opened = openFromHome("呼叫計程車");
        TaxiDisplayView taxi = Robolectric.buildActivity(TaxiDisplayView.class, opened).setup().get();
        locate(25.0110, 121.4630); // in 新北市
        ListView list = (ListView) taxi.findViewById(R.id.taxi_listView);
        // the served feed: TEST records and other cities are left out
        assertEquals(Arrays.asList("新北快捷車隊", "板橋好行車隊"), companies(list));

        shadowOf(list).performItemClick(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否撥打0800-080-123?", shadowOf(confirm).getTitle().toString());
        assertNull(shadowOf(taxi).getNextStartedActivity());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(taxi).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0800-080-123", call.getDataString());

        // without the phone permission the confirmed call only asks for it
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("請開啟撥打權限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(taxi).getNextStartedActivity());
    }

    @Test
    public void theLawPageChosenInThePortalsPickerLoads() throws Exception {
        Intent opened = openFromHome("酒駕法令");
        TaxiSearchActivity portal = Robolectric.buildActivity(TaxiSearchActivity.class, opened).setup().get();
        assertEquals("https://portal.example/drink/drinkadv.html", shadowOf(web(portal, R.id.base_web_view_container)).getLastLoadedUrl());
        WebView page = web(portal, R.id.base_web_view_container2);
        assertEquals("file:///android_asset/callTaxi.html", shadowOf(page).getLastLoadedUrl());

        choose(portal, "酒駕法令");
        assertEquals("https://portal.example/drink/app_drinklaw.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("酒駕法令", ((Button) portal.findViewById(R.id.btnMainRight)).getText().toString());
    }

    @Test
    public void theTaxiPageGetsTheDevicesCityAndItsTelLinksDial() throws Exception {
        Intent opened = openFromHome("酒駕法令");
        TaxiSearchActivity portal = Robolectric.buildActivity(TaxiSearchActivity.class, opened).setup().get();
        WebView page = web(portal, R.id.base_web_view_container2);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/callTaxi.html");
        assertEquals("javascript:getPlaceData(63000)", shadowOf(page).getLastLoadedUrl());
        locate(24.1477, 120.6736); // in 臺中市
        assertEquals("javascript:getPlaceData(\"66000\")", shadowOf(page).getLastLoadedUrl());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:04-2323-8888");
        Intent dial = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:04-2323-8888", dial.getDataString());
    }

    @Test
    public void withoutTheCallPermissionATelLinkStillOpensTheDialer() throws Exception {
        Intent opened = openFromHome("酒駕法令");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        TaxiSearchActivity portal = Robolectric.buildActivity(TaxiSearchActivity.class, opened).setup().get();
        WebView page = web(portal, R.id.base_web_view_container2);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:04-2323-8888");
        Intent dial = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:04-2323-8888", dial.getDataString());
    }

    @Test
    public void aYouTubeLinkOnThePosterPageOpensTheVideo() throws Exception {
        Intent opened = openFromHome("酒駕法令");
        TaxiSearchActivity portal = Robolectric.buildActivity(TaxiSearchActivity.class, opened).setup().get();
        choose(portal, "防制宣導");
        WebView page = web(portal, R.id.base_web_view_container2);
        assertEquals("https://portal.example/drink/poster/Poster.html", shadowOf(page).getLastLoadedUrl());

        String link = "https://www.youtube.com/watch?v=Xy12ab&feature=share";
        // no YouTube app: the video page opens
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        assertEquals("http://www.youtube.com/v/Xy12ab", shadowOf(portal).getNextStartedActivity().getDataString());
        // with the app: its player intent, full screen
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        Intent video = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=Xy12ab", video.getDataString());
        assertEquals(true, video.getBooleanExtra("fullscreen", false));
    }

    @Test
    public void theTaxiWebPageLoadsOnlyOnlineAndFollowsTheDevicesCity() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        TaxiDisplayWebview taxi = Robolectric.buildActivity(TaxiDisplayWebview.class).setup().get();
        assertEquals("https://ps.prisalin.gov.tw/drink/drinkadv.html", shadowOf(web(taxi, R.id.base_web_view_container)).getLastLoadedUrl());
        WebView page = web(taxi, R.id.base_web_view_container2);
        assertEquals("file:///android_asset/callTaxi.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/callTaxi.html");
        assertEquals("javascript:getPlaceData(63000)", shadowOf(page).getLastLoadedUrl());
        locate(24.9936, 121.3010); // in 桃園市
        assertEquals("javascript:getPlaceData(\"68000\")", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:03-333-5566");
        assertEquals(Intent.ACTION_DIAL, shadowOf(taxi).getNextStartedActivity().getAction());

        // offline the taxi page stays hidden and unloaded; the banner still loads
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        TaxiDisplayWebview offline = Robolectric.buildActivity(TaxiDisplayWebview.class).setup().get();
        WebView hidden = web(offline, R.id.base_web_view_container2);
        assertEquals(View.GONE, hidden.getVisibility());
        assertNull(shadowOf(hidden).getLastLoadedUrl());
        assertEquals("https://ps.prisalin.gov.tw/drink/drinkadv.html", shadowOf(web(offline, R.id.base_web_view_container)).getLastLoadedUrl());
    }
}
