package com.prisalin.speedcam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.rendanix.pbs.PBS_Mainsub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import utility.sidemenuandsettinglist.DirectObjectSingleton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Speed cameras from the traffic menu: near the device and by city and town. */
@RunWith(RobolectricTestRunner.class)
public class SpeedcamTest {

    /** The device stands at lat/lng, located as the home screen keeps it. */
    public static void placeDevice(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(lat);
        at.setLongitude(lng);
        at.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(at);
        NpaCallActivity.locationB = at;
    }

    /** Lets the downloads (real threads talking to the local stand-in) finish and post back. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** Taps the home-screen item and returns what it starts. */
    public static Intent tapOnHome(String item) throws Exception {
        NpaCallActivity home = Robolectric.buildActivity(NpaCallActivity.class).setup().get();
        settle();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.npaCallGrid);
        int position = 0;
        for (Map<String, Object> entry : DirectObjectSingleton.arrayListContent) {
            if (entry.get("itemName").equals(item)) {
                break;
            }
            position++;
        }
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** The screen the given one started, created and settled. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        return open(shadowOf(from).getNextStartedActivity(), screen);
    }

    public static <T extends Activity> T open(Intent opened, Class<T> screen) throws Exception {
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        T shown = Robolectric.buildActivity(screen, opened).setup().get();
        settle();
        return shown;
    }

    /** The first view under root showing this text. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the item of the wheel dialog that is showing and confirms with 完成. */
    public static void pickInWheel(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View wheel = dialog.findViewById(R.id.wv_class), row = withText(wheel, item);
        while (row.getParent() != wheel) {
            row = (View) row.getParent();
        }
        row.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static GoogleMap map(FragmentActivity screen, int fragmentId) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(ready -> map[0] = ready);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Titles of the camera markers, leaving out the device's own. */
    public static List<String> cameras(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            if (!marker.getTitle().equals("您目前所在位置")) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    public static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Before
    public void inCentralTaipei() {
        placeDevice(25.0375, 121.5637); // 臺北市信義區
    }

    /** The traffic menu's speed-camera button, then the menu's button for the given lookup. */
    private static <T extends Activity> T lookUp(String button, Class<T> screen) throws Exception {
        PBS_Mainsub traffic = Robolectric.buildActivity(PBS_Mainsub.class).setup().get();
        withText(traffic.getWindow().getDecorView(), "測速執法點查詢").performClick();
        Speedcam_main menu = next(traffic, Speedcam_main.class);
        withText(menu.getWindow().getDecorView(), button).performClick();
        return next(menu, screen);
    }

    @Test
    public void nearMeTheMapHoldsTheCamerasInsideTheRadiusAndAWiderOneFindsMore() throws Exception {
        Speedcam_byLoc_map near = lookUp("查詢我附近的測速點", Speedcam_byLoc_map.class);
        GoogleMap map = map(near, R.id.mapViewbyloc);
        // 1 km around the device
        assertEquals(Arrays.asList("臺北市信義區忠孝東路五段與松仁路口"), cameras(map));

        near.findViewById(R.id.btnMainRight).performClick();
        pickInWheel("5公里");
        settle();
        assertEquals(Arrays.asList("臺北市大安區信義路三段與建國南路口", "臺北市大安區基隆路三段155巷口", "臺北市中正區中山南路與徐州路口",
                "臺北市信義區忠孝東路五段與松仁路口", "國道三號南下 31.0公里 (木柵)"), cameras(map));
        assertEquals("5公里", ((TextView) near.findViewById(R.id.btnMainRight)).getText().toString());
    }

    @Test
    public void theFirstFixMarksTheDeviceWithoutALocationFromTheHomeScreen() throws Exception {
        NpaCallActivity.locationB = null;
        Speedcam_byLoc_map near = lookUp("查詢我附近的測速點", Speedcam_byLoc_map.class);
        Marker own = null;
        for (Marker marker : map(near, R.id.mapViewbyloc).getMarkers()) {
            if (marker.getTitle().equals("您目前所在位置")) {
                own = marker;
            }
        }
        assertEquals(new LatLng(25.0375, 121.5637), own.getPosition());
    }

    @Test
    public void theDevicesTownListsItsCamerasAndARowOpensThatCameraOnTheMap() throws Exception {
        Speedcam_byArea_List area = lookUp("依縣市鄉鎮查詢", Speedcam_byArea_List.class);
        assertEquals("信義區", ((Spinner) area.findViewById(R.id.spinner_towns_byarea)).getSelectedItem());
        area.findViewById(R.id.button_searchbyarea).performClick();
        settle();
        ListView list = (ListView) area.findViewById(R.id.listViewArea);
        assertEquals(Arrays.asList("臺北市信義區忠孝東路五段與松仁路口"), rows(list, R.id.list_Speedcam_Nm));

        list.getAdapter().getView(0, null, list).performClick();
        Speedcam_byArea_map one = next(area, Speedcam_byArea_map.class);
        GoogleMap map = map(one, R.id.mapViewbyarea);
        assertEquals(Arrays.asList("臺北市信義區忠孝東路五段與松仁路口"), cameras(map));
        assertEquals(new LatLng(25.0408, 121.5683), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(25.0408, 121.5683), map.getCameraPosition().target);
    }

    @Test
    public void anotherCityWithoutPickingATownListsTheWholeCity() throws Exception {
        Speedcam_byArea_List area = lookUp("依縣市鄉鎮查詢", Speedcam_byArea_List.class);
        // 臺北市, 新北市, ...: the town 信義區 is not in 新北市
        ((Spinner) area.findViewById(R.id.spinner_citys_byarea)).setSelection(1);
        settle();
        assertEquals("全部", ((Spinner) area.findViewById(R.id.spinner_towns_byarea)).getSelectedItem());
        area.findViewById(R.id.button_searchbyarea).performClick();
        settle();
        assertEquals(Arrays.asList("新北市板橋區文化路一段與民權路口", "新北市新店區北新路三段200號前"),
                rows((ListView) area.findViewById(R.id.listViewArea), R.id.list_Speedcam_Nm));
    }
}
