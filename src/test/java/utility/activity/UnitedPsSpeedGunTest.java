package utility.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.prisalin.speedcam.Speedcam_byArea_map;
import com.prisalin.speedcam.SpeedcamTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import tw.gov.prisalin.callservice.R;
import utility.UniteSelectItemActivity;

import static com.prisalin.speedcam.SpeedcamTest.cameras;
import static com.prisalin.speedcam.SpeedcamTest.map;
import static com.prisalin.speedcam.SpeedcamTest.next;
import static com.prisalin.speedcam.SpeedcamTest.rows;
import static com.prisalin.speedcam.SpeedcamTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** 測速執法點查詢 from the home screen: the city's cameras on a map and in a list. */
@RunWith(RobolectricTestRunner.class)
public class UnitedPsSpeedGunTest {

    private ActivityController<UnitedPsSpeedGunActivity> screen;
    private UnitedPsSpeedGunActivity speed;

    @Before
    public void openFromHomeInCentralTaipei() throws Exception {
        SpeedcamTest.placeDevice(25.0375, 121.5637);
        Intent opened = SpeedcamTest.tapOnHome("測速執法點查詢");
        assertEquals(UnitedPsSpeedGunActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(UnitedPsSpeedGunActivity.class, opened).setup();
        speed = screen.get();
        settle();
    }

    private ListView list() {
        return (ListView) speed.findViewById(R.id.unite_map_listView);
    }

    @Test
    public void theMapMarksTheCamerasAroundTheDeviceAndTheListThoseOfItsCity() throws Exception {
        // within 0.1 degree of the device, whatever the city
        GoogleMap map = map(speed, R.id.unite_map_mapView);
        assertEquals(Arrays.asList("臺北市大安區信義路三段與建國南路口", "臺北市大安區基隆路三段155巷口", "臺北市中正區中山南路與徐州路口",
                "臺北市信義區忠孝東路五段與松仁路口", "臺北市士林區承德路四段與文林路口", "新北市新店區北新路三段200號前",
                "國道三號南下 31.0公里 (木柵)"), cameras(map));
        assertEquals(Arrays.asList("臺北市大安區信義路三段與建國南路口", "臺北市大安區基隆路三段155巷口", "臺北市中正區中山南路與徐州路口",
                "臺北市信義區忠孝東路五段與松仁路口", "臺北市士林區承德路四段與文林路口"), rows(list(), R.id.list_Speedcam_Nm));
        assertEquals("目前選擇縣市區域:臺北市", ((TextView) speed.findViewById(R.id.psspeed_select_textview)).getText().toString());

        // back on the screen, the map centres on where the device is now
        SpeedcamTest.placeDevice(25.0879, 121.5234);
        screen.pause().resume();
        assertEquals(new LatLng(25.0879, 121.5234), map.getCameraPosition().target);
    }

    @Test
    public void aTownPickedOnTheListListsItsCamerasAndARowOpensThatCameraOnTheMap() throws Exception {
        speed.findViewById(R.id.unite_list_item).performClick();
        assertEquals(View.VISIBLE, speed.findViewById(R.id.psspeed_view_content).getVisibility());
        // 基隆市, 臺北市, 新北市, ...; then 全部, 板橋區, 新店區, 中和區
        ((Spinner) speed.findViewById(R.id.psspeed_select_spinner)).setSelection(2);
        settle();
        ((Spinner) speed.findViewById(R.id.psspeed_select_town_spinner)).setSelection(2);
        settle();
        speed.findViewById(R.id.psspeed_select_click_botton).performClick();
        assertEquals(Arrays.asList("新北市新店區北新路三段200號前"), rows(list(), R.id.list_Speedcam_Nm));

        list().getAdapter().getView(0, null, list()).findViewById(R.id.view_btn_loc).performClick();
        Speedcam_byArea_map one = next(speed, Speedcam_byArea_map.class);
        GoogleMap map = map(one, R.id.mapViewbyarea);
        assertEquals(Arrays.asList("新北市新店區北新路三段200號前"), cameras(map));
        assertEquals(new LatLng(24.9769, 121.5416), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void theSelectorsCityWithoutATownBringsTheWholeCityToListAndMap() throws Exception {
        speed.findViewById(R.id.btnMainRight).performClick();
        Intent pick = shadowOf(speed).getNextStartedActivity();
        UniteSelectItemActivity select = Robolectric.buildActivity(UniteSelectItemActivity.class, pick).setup().get();
        settle();
        // 臺北市 中正區 to start with; 臺中市 has no 中正區
        ((Spinner) select.findViewById(R.id.unite_select_spinner_citys_byarea)).setSelection(3);
        settle();
        assertEquals("全部", ((Spinner) select.findViewById(R.id.unite_select_spinner_towns_byarea)).getSelectedItem());
        select.findViewById(R.id.unite_select_button_searchbyarea).performClick();

        shadowOf(speed).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        settle();
        assertEquals(Arrays.asList("臺中市西屯區臺灣大道三段與惠來路口"), rows(list(), R.id.list_Speedcam_Nm));
        assertEquals(Arrays.asList("臺中市西屯區臺灣大道三段與惠來路口"), cameras(map(speed, R.id.unite_map_mapView)));
    }
}
