package com.prisalin.towing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rendanix.pbs.PBS_Mainsub;
import com.rendanix.pbs.TrafficTest.RecordingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tw.gov.prisalin.callservice.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabbed towing screen that the traffic page's towing button opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class TowingTabsTest {

    @Before
    public void deviceWithLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location at = new Location(LocationManager.NETWORK_PROVIDER);
        at.setLatitude(25.0375);
        at.setLongitude(121.5637);
        at.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(at);
        TowingFragment_01.SELECT_CITY = "臺北市";
        RecordingWebView.loaded.clear();
    }

    /** Lets the downloads (real threads talking to the local stand-in) finish and post back. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** The traffic page's towing button, then the screen it opens, on the given tab. */
    private static TowingFragment_00 openTab(int tab) throws Exception {
        PBS_Mainsub traffic = Robolectric.buildActivity(PBS_Mainsub.class).get();
        traffic.onCallTowingCar(null);
        Intent opened = shadowOf(traffic).getNextStartedActivity();
        assertEquals(TowingFragment_00.class.getName(), opened.getComponent().getClassName());
        TowingFragment_00 towing = Robolectric.buildActivity(TowingFragment_00.class, opened).setup().get();
        ((TabHost) towing.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        settle();
        return towing;
    }

    private static String lookUp(TowingFragment_00 towing, String part1, String part2) throws Exception {
        ((EditText) towing.findViewById(R.id.txt_carid)).setText(part1);
        ((EditText) towing.findViewById(R.id.txt_carid2)).setText(part2);
        towing.findViewById(R.id.btn_findcar).performClick();
        settle();
        return ((TextView) towing.findViewById(R.id.txt_getplace_by_carid)).getText().toString();
    }

    /** The last javascript: call of that page function. */
    private static String lastCall(String function) {
        String last = null;
        for (String url : RecordingWebView.loaded) {
            if (url.startsWith("javascript:" + function + "(")) {
                last = url;
            }
        }
        return last;
    }

    public static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void aTowedPlateShowsItsYardAndAnUnknownOneNoData() throws Exception {
        TowingFragment_00 towing = openTab(0);
        assertEquals("信義保管場\n臺北市信義區松德路160號\n02-2726-0101\n02-2726-0102\n", lookUp(towing, "abc ", " 1234"));
        towing.findViewById(R.id.btn_tel).performClick();
        Intent dial = shadowOf(towing).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02-2726-0101", dial.getDataString());

        assertEquals("\n查無資料", lookUp(towing, "ZZZ", "9999"));
        assertEquals(View.GONE, towing.findViewById(R.id.btn_map).getVisibility());
    }

    @Test
    public void aPlateWithAnEmptyPartIsRefused() throws Exception {
        TowingFragment_00 towing = openTab(0);
        lookUp(towing, "", "1234");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("請輸入標準車牌格式英數字之間必須有\"-\"符號，例如︰'7556-JT'", shadowOf(refused).getTitle().toString());
        assertEquals("", ((TextView) towing.findViewById(R.id.txt_getplace_by_carid)).getText().toString());
    }

    @Test
    public void theYardListShowsTheCitysYardsAndItsMapButtonOpensTheMapOnThatYard() throws Exception {
        TowingFragment_00 towing = openTab(1);
        ListView yards = (ListView) towing.findViewById(R.id.place_list);
        assertEquals(3, yards.getAdapter().getCount());
        assertEquals("大安保管場", rowTexts(yards, R.id.list_Places_Name).get(2));

        View row = yards.getAdapter().getView(0, null, yards);
        row.findViewById(R.id.view_btn_map).performClick();
        Intent opened = shadowOf(towing).getNextStartedActivity();
        assertEquals("信義保管場#臺北市信義區松德路160號#02-2726-0101", opened.getStringExtra(""));

        TowingMaps map = Robolectric.buildActivity(TowingMaps.class, opened).setup().get();
        settle();
        WebView web = (WebView) ((ViewGroup) map.findViewById(R.id.base_web_view_container)).getChildAt(0);
        assertEquals("file:///android_asset/towing/gMaps_singlepoint.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        String field = lastCall("getDeviceLatlng2");
        assertTrue(field, field.startsWith("javascript:getDeviceLatlng2(25.0375,121.5637,25.0332,121.5769,"));
        assertTrue(field, field.contains("'信義保管場'"));
        // the city's other yards become markers
        assertTrue(lastCall("setMarkers").contains("'大安保管場'"));
    }

    @Test
    public void theMapTakesAYardWithoutPhoneOrKnownCoordinates() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TowingMaps.class).putExtra("", "河濱保管場#臺北市某路1號#");
        TowingMaps map = Robolectric.buildActivity(TowingMaps.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) map.findViewById(R.id.base_web_view_container)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("javascript:getDeviceLatlng2(25.0375,121.5637,null,null,'臺北市某路1號','河濱保管場','')",
                lastCall("getDeviceLatlng2"));
    }

    @Test
    public void theTaxiTabOpensTheCallTaxiPage() throws Exception {
        TowingFragment_00 towing = openTab(2);
        assertTrue(towing.isFinishing());
        Intent opened = shadowOf(towing).getNextStartedActivity();
        assertEquals(TowingCallTaxi.class.getName(), opened.getComponent().getClassName());

        TowingCallTaxi taxi = Robolectric.buildActivity(TowingCallTaxi.class, opened).setup().get();
        WebView web = (WebView) ((ViewGroup) taxi.findViewById(R.id.base_web_view_container)).getChildAt(0);
        assertEquals("file:///android_asset/callTaxi.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void theNotesTabShowsTheCitysNotes() throws Exception {
        TowingFragment_00 towing = openTab(3);
        ListView notes = (ListView) towing.findViewById(R.id.notes_list);
        List<String> texts = rowTexts(notes, R.id.note_list_items);
        assertEquals(3, texts.size());
        assertEquals("1. 領車請攜帶行車執照、\n身分證件及車鑰匙。", texts.get(0));
        assertEquals("2. 非車主本人領車須另附委託書。", texts.get(1));
    }
}
