package utility.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import com.prisalin.speedcam.SpeedcamTest;
import com.prisalin.towing.TowingTabsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import tw.gov.prisalin.callservice.R;
import utility.UniteSelectItemActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The towing screen of the home grid's 違規拖吊查詢 (search, yards, taxis, notes) and its yard map. */
@RunWith(RobolectricTestRunner.class)
public class UnitedTowFieldTest {

    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        UnitedTowFieldActivity.NOW_CITY = "臺北市";
    }

    /** Lets the downloads (real threads talking to the local stand-in) finish and post back. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** Taps 違規拖吊查詢 on the home grid and opens the screen it starts. */
    private static UnitedTowFieldActivity open() throws Exception {
        UnitedTowFieldActivity towing = Robolectric.buildActivity(UnitedTowFieldActivity.class, SpeedcamTest.tapOnHome("違規拖吊查詢")).setup().get();
        settle();
        return towing;
    }

    private static void search(UnitedTowFieldActivity towing, String part1, String part2) throws Exception {
        ((EditText) towing.findViewById(R.id.unite_select_search_begin_editText)).setText(part1);
        ((EditText) towing.findViewById(R.id.unite_select_search_end_editText)).setText(part2);
        towing.findViewById(R.id.unite_select_search_button).performClick();
        settle();
    }

    private static String text(UnitedTowFieldActivity towing, int id) {
        return ((TextView) towing.findViewById(id)).getText().toString();
    }

    @Test
    public void aTowedPlateShowsItsYardAnUnknownOneNoDataAndAnEmptyFieldIsRefused() throws Exception {
        UnitedTowFieldActivity towing = open();
        search(towing, "abc", "1234");
        assertEquals("信義保管場", text(towing, R.id.tow_search_txt_name));
        assertEquals("臺北市信義區松德路160號", text(towing, R.id.tow_search_txt_address));
        assertEquals("02-2726-0101", text(towing, R.id.tow_search_txt_phone));
        towing.findViewById(R.id.tow_search_phone_botton).performClick();
        assertEquals("tel:02-2726-0101", shadowOf(towing).getNextStartedActivity().getDataString());

        search(towing, "ZZZ", "9999");
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("查無資料", shadowOf(none).getTitle().toString());

        search(towing, "ABC", "");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("請輸入正確的資料", shadowOf(refused).getTitle().toString());
    }

    @Test
    public void theYardTabListsTheCitysYardsAndItsMapButtonShowsTheYard() throws Exception {
        UnitedTowFieldActivity towing = open();
        towing.findViewById(R.id.unite_towfield_list_item).performClick();
        ListView yards = (ListView) towing.findViewById(R.id.unite_towfield_listView);
        assertEquals(View.VISIBLE, towing.findViewById(R.id.list_view_content).getVisibility());
        List<String> names = TowingTabsTest.rowTexts(yards, R.id.list_Places_Name);
        assertEquals(3, names.size());
        assertEquals("士林保管場", names.get(1));

        View row = yards.getAdapter().getView(1, null, yards);
        row.findViewById(R.id.view_btn_map).performClick();
        Intent opened = shadowOf(towing).getNextStartedActivity();
        assertEquals(UnitedTowFieldMapActivity.class.getName(), opened.getComponent().getClassName());
        UnitedTowFieldMapActivity map = Robolectric.buildActivity(UnitedTowFieldMapActivity.class, opened).setup().get();
        final GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapViewbyarea)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                shown[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        Marker yard = shown[0].getMarkers().get(0);
        assertEquals("臺北市士林區基河路3號", yard.getTitle());
        assertEquals(new LatLng(25.0886, 121.5205), yard.getPosition());
    }

    @Test
    public void theTaxiTabListsTheCitysCompanies() throws Exception {
        UnitedTowFieldActivity towing = open();
        towing.findViewById(R.id.unite_towfield_taxi_item).performClick();
        assertEquals(View.VISIBLE, towing.findViewById(R.id.unite_towfield_taxi_view_container).getVisibility());
        ListView taxis = (ListView) towing.findViewById(R.id.taxi_towfield_listView);
        List<String> companies = TowingTabsTest.rowTexts(taxis, R.id.taxi_list_company);
        assertEquals(2, companies.size());
        assertEquals("首都衛星車隊", companies.get(1));
        assertEquals("55178", TowingTabsTest.rowTexts(taxis, R.id.taxi_list_tel).get(1));
    }

    @Test
    public void theCityPickerOfTheNotesTabShowsThePickedCitysNotes() throws Exception {
        UnitedTowFieldActivity towing = open();
        towing.findViewById(R.id.unite_towfield_info_item).performClick();
        towing.findViewById(R.id.btnMainRight).performClick();
        Intent pick = shadowOf(towing).getNextStartedActivityForResult().intent;
        assertEquals("Info", pick.getStringExtra("Status"));
        UniteSelectItemActivity picker = Robolectric.buildActivity(UniteSelectItemActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) picker.findViewById(R.id.tow_listview_spinner)).setSelection(2);
        assertEquals("65000", shadowOf(picker).getResultIntent().getStringExtra("UniteSelectItemActivitySelectInfoCd"));

        shadowOf(towing).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("1. 領車須出示行車執照及駕駛人身分證明文件。", text(towing, R.id.unite_towfield_textview).split("\n")[0]);
    }

    @Test
    public void theNotesTabShowsTheCitysNotes() throws Exception {
        UnitedTowFieldActivity towing = open();
        towing.findViewById(R.id.unite_towfield_info_item).performClick();
        assertEquals(View.VISIBLE, towing.findViewById(R.id.text_view_content).getVisibility());
        assertEquals("1. 領車請攜帶行車執照、身分證件及車鑰匙。\n2. 非車主本人領車須另附委託書。\n"
                + "3. 保管場24小時開放，可使用現金或電子支付繳納移置費及保管費。", text(towing, R.id.unite_towfield_textview));
    }
}
