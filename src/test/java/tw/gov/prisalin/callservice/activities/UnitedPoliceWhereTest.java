package tw.gov.prisalin.callservice.activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import com.prisalin.speedcam.SpeedcamTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.gov.prisalin.callservice.R;
import utility.UniteSelectItemActivity;
import utility.object.PoliceStationObject;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnitedPoliceWhereTest {

    /** The device stands at lat/lon; the home screen's 執法機關 opens the finder. */
    private static UnitedPoliceWhereActivity openFromHome(double lat, double lon) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(lat);
        at.setLongitude(lon);
        at.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(at);

        UnitedPoliceWhereActivity police = Robolectric.buildActivity(UnitedPoliceWhereActivity.class, SpeedcamTest.tapOnHome("執法機關")).setup().get();
        PushNewsTest.settle();
        return police;
    }

    private static GoogleMap map(UnitedPoliceWhereActivity police) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) police.getSupportFragmentManager().findFragmentById(R.id.unite_police_mapView))
                .getMapAsync(ready -> map[0] = ready);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Station names on the map (a title's first line), in the order they were placed. */
    private static List<String> marked(GoogleMap map) {
        List<String> names = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            names.add(marker.getTitle().split("\n")[0]);
        }
        return names;
    }

    private static List<String> listed(UnitedPoliceWhereActivity police) {
        Adapter adapter = ((ListView) police.findViewById(R.id.unite_police_listView)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((PoliceStationObject) adapter.getItem(i)).name);
        }
        return names;
    }

    private static List<Object> entries(Spinner spinner) {
        List<Object> entries = new ArrayList<Object>();
        for (int i = 0; i < spinner.getCount(); i++) {
            entries.add(spinner.getAdapter().getItem(i));
        }
        return entries;
    }

    @Test
    public void theMapAndTheListHoldTheStationsOfTheDevicesCity() throws Exception {
        UnitedPoliceWhereActivity police = openFromHome(25.0110, 121.4630); // in 新北市
        assertEquals(Arrays.asList("新北市政府警察局板橋分局", "新北市政府警察局新店分局"), listed(police));
        GoogleMap map = map(police);
        assertEquals(listed(police), marked(map));
        assertEquals(new LatLng(25.0108, 121.4621), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(25.0110, 121.4630), map.getCameraPosition().target);
    }

    @Test
    public void theListShowsTheStationsOfTheTownChosenOnTheScreen() throws Exception {
        UnitedPoliceWhereActivity police = openFromHome(25.0375, 121.5637);
        police.findViewById(R.id.unite_police_list_item).performClick();
        Spinner cities = (Spinner) police.findViewById(R.id.police_select_spinner);
        // cities in the app's weighted order: 基隆市, 臺北市, 新北市, 桃園市, ...
        cities.setSelection(3);
        PushNewsTest.settle();
        Spinner towns = (Spinner) police.findViewById(R.id.police_select_town_spinner);
        // 全部, 桃園區, 中壢區
        assertEquals(3, towns.getCount());
        towns.setSelection(2);
        police.findViewById(R.id.police_select_conform_btn).performClick();
        assertEquals(Arrays.asList("桃園市政府警察局中壢分局"), listed(police));
    }

    @Test
    public void theSelectorOffersOnlyTheChosenCitysTownsAndItsAnswerRedrawsMapAndList() throws Exception {
        UnitedPoliceWhereActivity police = openFromHome(25.0375, 121.5637);
        police.findViewById(R.id.btnMainRight).performClick();
        Intent pick = shadowOf(police).getNextStartedActivity();
        UniteSelectItemActivity select = Robolectric.buildActivity(UniteSelectItemActivity.class, pick).setup().get();
        PushNewsTest.settle();
        Spinner cities = (Spinner) select.findViewById(R.id.unite_police_spinner_citys_byarea);
        // every record of the feed, 基隆市 the last
        assertEquals(7, cities.getCount());
        cities.setSelection(6);
        PushNewsTest.settle();
        Spinner towns = (Spinner) select.findViewById(R.id.unite_police_spinner_towns_byarea);
        assertEquals(Arrays.<Object>asList("中正區", "七堵區"), entries(towns));
        towns.setSelection(1);
        PushNewsTest.settle();
        select.findViewById(R.id.unite_police_button_searchbyarea).performClick();

        shadowOf(police).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(Arrays.asList("基隆市警察局第四分局"), listed(police));
        assertEquals(listed(police), marked(map(police)));
    }
}
