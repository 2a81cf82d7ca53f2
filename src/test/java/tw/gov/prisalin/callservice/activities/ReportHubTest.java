package tw.gov.prisalin.callservice.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravaza.util.TripleDesEncryptDecrypt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 報案專區: the hotlines, the GPS report sent before 110, the reporter's data and the how-to screens. */
@RunWith(RobolectricTestRunner.class)
public class ReportHubTest {

    private Application app;
    private SharedPreferences report;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        report = app.getSharedPreferences("report", Context.MODE_PRIVATE);
        report.edit().putBoolean("inputwarningShowOnce", true).putBoolean("skipRegister", true)
                .putString("my_phone", TripleDesEncryptDecrypt.cryptoEncrypt("0912345678")).commit();
        app.getSharedPreferences("initialSettingList", Context.MODE_PRIVATE).edit().putString("ContentReset", "8.8.0").commit();
        app.getSharedPreferences("selectSettingList", Context.MODE_PRIVATE).edit()
                .putStringSet("selectSettingListKey", Collections.singleton("110電話報案")).commit();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        NpaCallActivity.locationB = null;
    }

    private void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
    }

    private NpaCallActivity home() {
        NpaCallActivity home = Robolectric.buildActivity(NpaCallActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static <T extends Activity> T open(Class<T> screen, Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static ArrayList<View> shown(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static void tap(Activity screen, String text) {
        shown(screen, text).get(0).performClick();
    }

    private static int row(ListView menu, String name) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (name.equals(((Map<?, ?>) menu.getAdapter().getItem(i)).get("itemName"))) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a row of the side menu's 使用攻略 section, opening the section first if it is closed. */
    private static void tapMenu(NpaCallActivity home, String name) {
        ListView menu = (ListView) home.findViewById(R.id.npaCallSideMenu);
        if (row(menu, name) < 0) {
            shadowOf(menu).performItemClick(row(menu, "使用攻略"));
        }
        shadowOf(menu).performItemClick(row(menu, name));
    }

    private static void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The GPS reports the stand-in has kept. */
    private static JSONArray gpsReports() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1/__stub/records?MethodNM=InsertGPSDataIntoDB").openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the services the app started, as the host would, until the stand-in holds more than {@code known} reports. */
    private JSONArray awaitReports(int known) throws Exception {
        JSONArray reports = gpsReports();
        for (int i = 0; i < 40 && reports.length() <= known; i++) {
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
                        .create().startCommand(0, 1);
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            reports = gpsReports();
        }
        return reports;
    }

    private DialServiceActivity hotline() {
        deviceAt(25.0375, 121.5637);
        NpaCallActivity home = home();
        ((RecyclerView) home.findViewById(R.id.npaCallGrid)).findViewHolderForAdapterPosition(0).itemView.performClick();
        return open(DialServiceActivity.class, home);
    }

    @Test
    public void calling110SendsTheGpsReportAndOpensTheDialer() throws Exception {
        int known = gpsReports().length();
        DialServiceActivity hotline = hotline();
        tap(hotline, "110 報案專線");
        confirm(AlertDialog.BUTTON_POSITIVE);
        Intent dial = shadowOf(hotline).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:110", dial.getDataString());

        JSONArray reports = awaitReports(known);
        assertEquals(known + 1, reports.length());
        JSONObject sent = reports.getJSONObject(known);
        assertEquals("0912345678", sent.getString("strPhone_No"));
        assertEquals("25.0375", sent.getString("strApp_Lat"));
        assertEquals("121.5637", sent.getString("strApp_Lon"));
        assertEquals("12", sent.getString("strRadius"));
    }

    @Test
    public void aCancelledCallSendsNothingAndAFixOutsideTaiwanIsNotReported() throws Exception {
        int known = gpsReports().length();
        DialServiceActivity hotline = hotline();
        tap(hotline, "110 報案專線");
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(hotline).getNextStartedActivity());
        assertEquals(known, awaitReports(known).length());

        deviceAt(35.6812, 139.7671);
        tap(hotline, "110 報案專線");
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:110", shadowOf(hotline).getNextStartedActivity().getDataString());
        // the locate service ran and refused the fix
        assertEquals(known, awaitReports(known).length());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void the113LineCallsOnlyWithTheCallPermission() {
        DialServiceActivity hotline = hotline();
        tap(hotline, "113 保護專線");
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("請開啟撥打權限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(hotline).getNextStartedActivity());

        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
        tap(hotline, "113 保護專線");
        confirm(AlertDialog.BUTTON_POSITIVE);
        Intent call = shadowOf(hotline).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:113", call.getDataString());
    }

    @Test
    public void theFirstRunAsksForTheReportPhoneUntilItIsConfirmed() {
        report.edit().clear().putBoolean("skipRegister", true).commit();
        NpaCallActivity home = home();
        Intent first = shadowOf(home).getNextStartedActivity();
        ActivityController<ConditionActivity> controller = Robolectric.buildActivity(ConditionActivity.class, first).setup();
        ConditionActivity condition = controller.get();
        condition.onBackPressed();
        assertFalse(condition.isFinishing());

        ((EditText) condition.findViewById(R.id.inputTEL)).setText("0987654321");
        tap(condition, "我已了解，確認");
        assertTrue(condition.isFinishing());
        controller.pause().stop().destroy();
        String stored = report.getString("my_phone", "");
        assertNotEquals("0987654321", stored);
        assertEquals("0987654321", TripleDesEncryptDecrypt.cryptoDecrypt(stored));
        assertEquals("0987654321", Util.phoneNumber);

        assertNull(shadowOf(home()).getNextStartedActivity());
    }

    @Test
    public void editingThePhoneStoresItEncryptedAndRefusesAWrongOne() {
        NpaCallActivity home = home();
        tapMenu(home, "隱私權政策");
        PrivatePolicyActivity policy = open(PrivatePolicyActivity.class, home);
        tap(policy, "編輯個人資料");
        EditPhoneNumberActivity edit = open(EditPhoneNumberActivity.class, policy);
        assertEquals("0912345678", ((EditText) edit.findViewById(R.id.edit_my_phone)).getText().toString());

        ((EditText) edit.findViewById(R.id.edit_my_phone)).setText("0212345678");
        edit.findViewById(R.id.btnMainRight).performClick();
        assertEquals("請輸入您的手機號碼", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ((EditText) edit.findViewById(R.id.edit_my_name)).setText("王小明");
        ((EditText) edit.findViewById(R.id.edit_my_phone)).setText("0911222333");
        edit.findViewById(R.id.btnMainRight).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertFalse(report.getAll().containsValue("0911222333"));

        EditPhoneNumberActivity again = Robolectric.buildActivity(EditPhoneNumberActivity.class).setup().get();
        assertEquals("0911222333", ((EditText) again.findViewById(R.id.edit_my_phone)).getText().toString());
        assertEquals("王小明", ((EditText) again.findViewById(R.id.edit_my_name)).getText().toString());
    }

    @Test
    public void thePushSwitchesAreSavedWhereThePushPathReadsThem() {
        NpaCallActivity home = home();
        tapMenu(home, "推播設定");
        NotificationSettingActivity settings = open(NotificationSettingActivity.class, home);
        CheckBox receive = (CheckBox) settings.findViewById(R.id.notificationSwitchCheckBox);
        assertTrue(receive.isChecked());
        receive.performClick();
        ((CheckBox) settings.findViewById(R.id.notificationSoundCheckBox)).performClick();

        SharedPreferences push = app.getSharedPreferences("NpaCallActivity", Context.MODE_PRIVATE);
        assertEquals("OFF", push.getString("GCMRemoteNotificaitonSwitch", ""));
        assertEquals("OFF", push.getString("GCMRemoteNotificaitonSound", ""));
        assertEquals(" 目前關閉中", receive.getText().toString());
        NotificationSettingActivity again = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.notificationSoundCheckBox)).isChecked());
    }

    @Test
    public void theHowToHubOpensThePolicyPageAndTheVideoReportGuide() {
        // started but not resumed: while resumed the hub keeps calling System.gc(), which only slows the run
        NpaTBSettings hub = Robolectric.buildActivity(NpaTBSettings.class).create().start().get();
        tap(hub, "隱私權政策");
        tap(hub, "報案操作說明");
        SipCallUserGuideActivity guide = open(SipCallUserGuideActivity.class, hub);
        assertTrue(guide.getIntent().getBooleanExtra("testmode", false));
        assertEquals("報案操作說明", ((TextView) guide.findViewById(R.id.textMainTitle)).getText().toString());
        assertEquals(1, shown(guide, app.getString(R.string.sip_call_user_guide)).size());

        PrivatePolicyActivity policy = open(PrivatePolicyActivity.class, hub);
        WebView page = (WebView) ((LinearLayout) policy.findViewById(R.id.linearLayout)).getChildAt(0);
        assertEquals("https://ps.prisalin.gov.tw/policy/policy.html", shadowOf(page).getLastLoadedUrl());
    }
}
