package npa.as.util.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;

import npa.as.util.BGService;
import tw.gov.prisalin.callservice.ActivityLifeCycleHelper;
import tw.gov.prisalin.callservice.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 守護安全 functions: recording and reporting my position, the map and 110, the taxi QR scan. */
@RunWith(RobolectricTestRunner.class)
public class BGAbilityTest extends SafeguardTestBase {

    private ActivityController<BGMain> main;

    /** 守護安全 for an opened account: BGMain goes straight on to BGAbility. */
    private ActivityController<BGAbility> open() {
        main = Robolectric.buildActivity(BGMain.class).setup();
        return Robolectric.buildActivity(BGAbility.class, shadowOf(main.get()).getNextStartedActivity()).setup();
    }

    private void startRecording(BGAbility ability) throws InterruptedException {
        ability.findViewById(R.id.btnReportSwitch).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void nextPeriod() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BGService.REPORT_PERIOD));
        settle();
    }

    @Test
    public void recordingSendsAStartReportThenOneEachPeriodWithThePosition() throws Exception {
        String phone = newPhone();
        openAccount(phone);
        moveTo(25.0375, 121.5637);
        BGAbility ability = open().get();
        startRecording(ability);

        List<JSONObject> reports = records("ReportLocation", phone);
        assertEquals(1, reports.size());
        assertEquals("S", reports.get(0).getString("Status"));
        assertEquals("25.0375", reports.get(0).getString("Lat"));
        assertEquals("121.5637", reports.get(0).getString("Lng"));
        assertEquals(BGService.gstrReportKey, reports.get(0).getString("ReportKey"));
        assertEquals(BGService.gstrPassportID, reports.get(0).getString("PassportID"));
        assertEquals("回報狀況: 成功", ((TextView) ability.findViewById(R.id.txtReportStatus)).getText().toString());

        moveTo(25.0478, 121.5170);
        nextPeriod();
        reports = records("ReportLocation", phone);
        assertEquals(2, reports.size());
        assertEquals("M", reports.get(1).getString("Status"));
        assertEquals("25.0478", reports.get(1).getString("Lat"));
        assertEquals(reports.get(0).getString("ReportKey"), reports.get(1).getString("ReportKey"));
    }

    @Test
    public void stoppingRecordingSendsAnEndReportAndNoMore() throws Exception {
        String phone = newPhone();
        openAccount(phone);
        moveTo(24.1477, 120.6736);
        BGAbility ability = open().get();
        startRecording(ability);
        startRecording(ability); // 是否要結束定位記錄? 是
        nextPeriod();

        List<JSONObject> reports = records("ReportLocation", phone);
        assertEquals(2, reports.size());
        assertEquals("E", reports.get(1).getString("Status"));
        assertFalse(BGService.gblnAutoReport);
    }

    @Test
    public void aSessionPastTheLongestPeriodEndsByItself() throws Exception {
        String phone = newPhone();
        openAccount(phone);
        moveTo(22.6273, 120.3014);
        BGAbility ability = open().get();
        int longest = BGService.gintMaxReportPeriod;
        BGService.gintMaxReportPeriod = 0;
        try {
            startRecording(ability);
            nextPeriod();
        } finally {
            BGService.gintMaxReportPeriod = longest;
        }
        List<JSONObject> reports = records("ReportLocation", phone);
        assertEquals("E", reports.get(reports.size() - 1).getString("Status"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("AutoReport", true));
        assertEquals("開始", ability.findViewById(R.id.btnReportSwitch).getTag());
        assertEquals("此次記錄已超過0分鐘，記錄已自動結束，若要繼續記錄請重按開始定位記錄。", dialogText());
    }

    @Test
    public void leavingTheAppWhileRecordingWithoutBackgroundLocationSendsTheLastReport() throws Exception {
        // the helper counts this test's activities (it registers with the first application only)
        Field instance = ActivityLifeCycleHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ActivityLifeCycleHelper.init(app);
        String phone = newPhone();
        openAccount(phone);
        moveTo(25.0375, 121.5637);
        ActivityController<BGAbility> ability = open();
        startRecording(ability.get());
        ability.pause().stop();
        main.pause().stop();
        settle();

        List<JSONObject> reports = records("ReportLocation", phone);
        assertEquals("E", reports.get(reports.size() - 1).getString("Status"));
        assertFalse(BGService.gblnAutoReport);
    }

    @Test
    public void aNewFixShowsItsTime() throws Exception {
        openAccount(newPhone());
        moveTo(25.0375, 121.5637);
        BGAbility ability = open().get();
        // the service takes a fix every 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0478);
        fix.setLongitude(121.5170);
        fix.setTime(System.currentTimeMillis() + 10_000);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        settle();
        assertEquals("定位時間: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(fix.getTime()),
                ((TextView) ability.findViewById(R.id.txtGPSTime)).getText().toString());
    }

    @Test
    public void theMapShowsMyPositionAndIts110ButtonReportsAndCalls() throws Exception {
        String phone = newPhone();
        openAccount(phone);
        BGAbility ability = open().get();
        moveTo(25.0330, 121.5654);
        settle();
        ability.findViewById(R.id.btnMapSearch).performClick();
        ShadowActivity.IntentForResult map = shadowOf(ability).getNextStartedActivityForResult();
        BGMapV2 mapScreen = Robolectric.buildActivity(BGMapV2.class, map.intent).setup().get();
        Marker me = mapScreen.googleMap.getMarkers().get(0);
        assertEquals(25.0330, me.getPosition().latitude, 1e-9);
        assertEquals(121.5654, me.getPosition().longitude, 1e-9);

        mapScreen.findViewById(R.id.btnBGMapCall110).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        shadowOf(ability).receiveResult(map.intent, shadowOf(mapScreen).getResultCode(), shadowOf(mapScreen).getResultIntent());
        settle();
        assertEquals("tel:110", shadowOf(ability).getNextStartedActivity().getDataString());
        List<JSONObject> reports = records("ReportLocation", phone);
        assertEquals("R", reports.get(0).getString("Status"));
        assertEquals("25.033", reports.get(0).getString("Lat"));
    }

    /** The scan button, and the camera screen handing back what it read. */
    private static void scan(BGAbility ability, String contents) throws InterruptedException {
        ability.findViewById(R.id.btn_qrcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(ability).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(ability).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        settle();
    }

    @Test
    public void aScannedTaxiPageIsShownReportedAndAttachedToTheRecording() throws Exception {
        String phone = newPhone();
        openAccount(phone);
        moveTo(25.0375, 121.5637);
        BGAbility ability = open().get();
        // a code that is not a taxi registration page is refused
        scan(ability, "https://www.google.com/Driver/TP1120345");
        assertEquals("資料來源有誤", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(0, records("TaxiScanInfomation", phone).size());

        scan(ability, "https://tx2.prisalin.gov.tw/Driver/TP1120345");

        assertEquals("王大明\nTP1120345\nTDA-1234\n2027/06/30\n臺北市政府警察局",
                ((TextView) ability.findViewById(R.id.qrcode_display_textview)).getText().toString());
        JSONObject taxi = records("TaxiScanInfomation", phone).get(0);
        assertEquals("王大明", taxi.getString("TaxiName"));
        assertEquals("TDA-1234", taxi.getString("CarNumber"));
        assertEquals("有效", taxi.getString("LicenceState"));
        // the scan starts recording; the reports carry the taxi
        assertTrue(BGService.gblnAutoReport);
        nextPeriod();
        List<JSONObject> reports = records("ReportLocation", phone);
        assertEquals("S", reports.get(0).getString("Status"));
        assertEquals("T" + taxi.getString("SEQ"), reports.get(1).getString("TaxiID"));
    }

    @Test
    public void aPassportTheServerNoLongerKnowsClosesTheScreensAndWipesTheAccount() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PassportID", "P000000000")
                .putBoolean("Accountopen", true).commit();
        moveTo(25.0375, 121.5637);
        BGMain main = Robolectric.buildActivity(BGMain.class).setup().get();
        Intent forward = shadowOf(main).getNextStartedActivity();
        BGAbility ability = Robolectric.buildActivity(BGAbility.class, forward).setup().get();
        startRecording(ability);

        assertTrue(ability.isFinishing());
        assertEquals("平安護照已失效，請重新註冊並開通帳號", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btndialog_enter).performClick();
        assertTrue(main.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("PassportID", ""));
    }
}
