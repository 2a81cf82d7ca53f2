package com.rendanix.pbs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.prisalin.speedcam.SpeedcamTest;
import com.prisalin.speedcam.Speedcam_main;
import com.prisalin.towing.TowingFragment_00;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.TrafficSearchActivity;
import tw.gov.prisalin.callservice.services.AsynGoogleAddressService;

import static com.prisalin.speedcam.SpeedcamTest.next;
import static com.prisalin.speedcam.SpeedcamTest.open;
import static com.prisalin.speedcam.SpeedcamTest.pickInWheel;
import static com.prisalin.speedcam.SpeedcamTest.settle;
import static com.prisalin.speedcam.SpeedcamTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The traffic menu, the road-condition map and the live traffic page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficTest.RecordingWebView.class)
public class TrafficTest {

    /** Keeps every URL a WebView is told to load (pages and the javascript: calls into them). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> loaded = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    @Before
    public void inCentralTaipei() {
        SpeedcamTest.placeDevice(25.0375, 121.5637);
        RecordingWebView.loaded.clear();
    }

    private static PBS_Mainsub trafficMenu() throws Exception {
        return open(SpeedcamTest.tapOnHome("即時路況通報"), PBS_Mainsub.class);
    }

    /** The page functions the map was told to run, in order. */
    private static List<String> calls(String function) {
        List<String> calls = new ArrayList<String>();
        for (String url : RecordingWebView.loaded) {
            if (url.startsWith("javascript:" + function + "(")) {
                calls.add(url.substring(("javascript:" + function).length()));
            }
        }
        return calls;
    }

    @Test
    public void theTrafficMenuOpensItsScreensAndCallsTheRoadReportLine() throws Exception {
        PBS_Mainsub menu = trafficMenu();
        withText(menu.getWindow().getDecorView(), "測速執法點查詢").performClick();
        assertEquals(Speedcam_main.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        withText(menu.getWindow().getDecorView(), "文字路況").performClick();
        assertEquals(TrafficSearchActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        withText(menu.getWindow().getDecorView(), "違規拖吊查詢").performClick();
        assertEquals(TowingFragment_00.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.trafficCheck).performClick();
        assertEquals(PBS_Map.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.trafficReport).performClick();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("即時路況通報", shadowOf(report).getTitle().toString());
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0800000123"), call.getData());
    }

    @Test
    public void theRoadMapShowsTheDeviceAndThePlacedRoadEventsWhosePicturesItFetches() throws Exception {
        PBS_Mainsub menu = trafficMenu();
        menu.findViewById(R.id.trafficCheck).performClick();
        PBS_Map map = next(menu, PBS_Map.class);
        WebView web = (WebView) ((ViewGroup) map.findViewById(R.id.base_web_view_container)).getChildAt(0);
        assertEquals("file:///android_asset/googleMap.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/googleMap.html");
        settle();

        assertEquals(Arrays.asList("(25.0375,121.5637,'您的位置',false)"), calls("setMarker"));
        String base = "https://ws.example:443/NMP103_PbsWS/resources/";
        assertEquals(Arrays.asList("(\"25.0330\",\"121.5426\"," + JSONObject.quote(base) + ")"), calls("setFirstLatLon"));
        // the event not yet placed (0.0) is left out
        assertEquals(Arrays.asList(
                "(\"25.0330\",\"121.5426\",\"1\",\"R1001\",\"臺北市大安區\",\"信義路三段施工，內側車道封閉\",\"Y\",\"1\")",
                "(\"25.0130\",\"121.4635\",\"2\",\"R1002\",\"新北市板橋區\",\"文化路一段車禍，車多壅塞\",\"N\",\"1\")",
                "(\"25.0645\",\"121.3702\",\"3\",\"R1003\",\"國道一號北上\",\"林口路段車多，時速40公里\",\"N\",\"1\")",
                "(\"24.1632\",\"120.6409\",\"1\",\"R1005\",\"臺中市西屯區\",\"臺灣大道三段道路施工\",\"Y\",\"3\")"), calls("setAllMarkers"));

        // the page's picture request goes out with the service's credentials
        WebResourceResponse picture = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, base + "roadData/pic/R1001");
        assertEquals("image/png", picture.getMimeType());
        assertNotNull(BitmapFactory.decodeStream(picture.getData()));
    }

    @Test
    public void theTrafficPageShowsTheRegionOfTheDevicesCityAndAPickedFreeway() throws Exception {
        SpeedcamTest.placeDevice(24.1632, 120.6409); // 臺中市
        TrafficSearchActivity traffic = open(SpeedcamTest.tapOnHome("即時路況查詢"), TrafficSearchActivity.class);
        // the host runs the address lookup the page asks for
        Intent lookup;
        while (!(lookup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName()
                .equals(AsynGoogleAddressService.class.getName())) {
        }
        Robolectric.buildService(AsynGoogleAddressService.class, lookup).create().startCommand(0, 1);
        settle();
        WebView page = (WebView) traffic.findViewById(R.id.wvTraffic);
        assertEquals("http://rtr.pbs.gov.tw/pbsmgt/RoadSection.html?C", shadowOf(page).getLastLoadedUrl());
        assertEquals("中區", ((TextView) traffic.findViewById(R.id.btnMainRight)).getText().toString());

        traffic.findViewById(R.id.btnMainRight2).performClick();
        pickInWheel("國道3號(福爾摩沙高速公路)");
        assertEquals("http://rtr.pbs.gov.tw/pbsmgt/RoadSection.html?1003", shadowOf(page).getLastLoadedUrl());
        assertEquals("國道3號", ((TextView) traffic.findViewById(R.id.btnMainRight2)).getText().toString());
    }
}
