package com.rendanix.pbs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaFootprintService;
import tw.gov.prisalin.callservice.activities.ServiceHubsTest;

import static com.prisalin.speedcam.SpeedcamTest.tapOnHome;
import static com.prisalin.speedcam.SpeedcamTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 警廣 reports and the found-property search, each opened from the screen that opens it in the app. */
@RunWith(RobolectricTestRunner.class)
public class PbsReportTest {
    private static final String SERVER = PBS_UtilityLib.urlGetDataPath;

    @Before
    public void setUp() {
        // as a fresh start of the app: no database handle, path or text size from an earlier test
        PBS_SQLite.closeDB();
        PBS_SQLite.DB_PATH = "/data/data/tw.gov.prisalin.callservice/databases/";
        PBS_UtilityLib.screenText = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RuntimeEnvironment.getApplication().getSharedPreferences("report", 0).edit().putBoolean("skipRegister", true).putBoolean("inputwarningShowOnce", true).commit();
    }

    @After
    public void tearDown() {
        PBS_UtilityLib.urlGetDataPath = SERVER;
    }

    @Test
    public void aLostItemReportFromTheServicesMenuUploadsTheEnteredFields() throws Exception {
        NpaFootprintService hub = open(NpaFootprintService.class, ServiceHubsTest.fromMenu(ServiceHubsTest.home(), "服務"));
        tap(hub, "警廣協尋遺失物");
        PBS_LostThing form = open(PBS_LostThing.class, shadowOf(hub).getNextStartedActivity());
        fillLostThing(form, "林美玲");
        form.findViewById(R.id.butUpload).performClick();
        settle();

        assertEquals("上傳成功", message());
        JSONObject sent = lastRecord("lostArticle");
        assertEquals("林美玲", sent.getString("applicant"));
        assertEquals("0912345678", sent.getString("tel"));
        assertEquals("臺北車站東三門", sent.getString("lostplace"));
        assertEquals("2026-12-01", sent.getString("lostdate"));
        assertEquals("09:30", sent.getString("losttime"));
        assertEquals("03", sent.getString("classcode"));
        assertEquals("黑色手機，背面有貼紙", sent.getString("mainarticle"));
        assertEquals("TPE", sent.getString("stationnumber"));
        assertEquals("", text(form, R.id.editOwnerNm));
        assertEquals("lostOther", lastRecord("psAppUsage").getString("P3"));
    }

    @Test
    public void withTheServerDownTheReportStaysADraftTheHubWarnsAndASentReportClearsIt() throws Exception {
        PBS_Main hub = Robolectric.buildActivity(PBS_Main.class).setup().get();
        assertFalse(PBS_Main.proDialog.isShowing());
        hub.findViewById(R.id.imLostOth).performClick();
        PBS_LostThing form = open(PBS_LostThing.class, shadowOf(hub).getNextStartedActivity());
        fillLostThing(form, "陳志明");
        PBS_UtilityLib.urlGetDataPath = "https://ws.example:1/NMP103_PbsWS/resources/";
        form.findViewById(R.id.butUpload).performClick();
        settle();
        assertEquals("伺服器錯誤", message());

        Robolectric.buildActivity(PBS_Main.class).setup();
        assertEquals("您目前尚有「遺失物」案件資料未上傳。", message());
        PBS_LostThing again = open(PBS_LostThing.class, new Intent());
        assertEquals("陳志明", text(again, R.id.editOwnerNm));
        assertEquals("03.手機", ((Spinner) again.findViewById(R.id.spnLostNm1)).getSelectedItem());

        PBS_UtilityLib.urlGetDataPath = SERVER;
        again.findViewById(R.id.butUpload).performClick();
        settle();
        assertEquals("陳志明", lastRecord("lostArticle").getString("applicant"));
        assertEquals(0, count("LOST_THING"));
        assertEquals("0", status("COUNT_THING"));
    }

    @Test
    public void aStolenCarSavedAsADraftComesBackIntactAndIsUploaded() throws Exception {
        PBS_LostCar form = open(PBS_LostCar.class, tapOnHome("警廣協尋失車"));
        type(form, R.id.editSno, "P11512010000123");
        pick(form, R.id.spnCity, "B.臺中市");
        pick(form, R.id.spnCarType, "3.機車");
        type(form, R.id.editRptNm, "張家豪");
        type(form, R.id.editRptTel, "0922333444");
        type(form, R.id.editLostArea, "臺中市西屯區文心路");
        type(form, R.id.editCarNumber, "ABC-1234");
        type(form, R.id.editYear, "110");
        type(form, R.id.editCarBrand, "光陽 GP125");
        form.findViewById(R.id.butSave).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("儲存成功!!", message());

        PBS_LostCar again = open(PBS_LostCar.class, new Intent());
        assertEquals("ABC-1234", text(again, R.id.editCarNumber));
        assertEquals("張家豪", text(again, R.id.editRptNm));
        assertEquals("110", text(again, R.id.editYear));
        assertEquals("3.機車", ((Spinner) again.findViewById(R.id.spnCarType)).getSelectedItem());
        again.findViewById(R.id.butUpload).performClick();
        settle();

        JSONObject sent = lastRecord("lostCar");
        assertEquals("P11512010000123", sent.getString("reportnumber"));
        assertEquals("機車", sent.getString("cartype"));
        assertEquals("ABC-1234", sent.getString("carnumber"));
        assertEquals("2021", sent.getString("year"));
        assertEquals("TCS", sent.getString("stationnumber"));
        assertEquals(0, count("LOST_CAR"));
    }

    @Test
    public void aMissingPersonReportIsUploaded() throws Exception {
        PBS_LostPeople form = open(PBS_LostPeople.class, tapOnHome("警廣協尋失蹤人口"));
        type(form, R.id.editSno, "p11512010000456");
        pick(form, R.id.spnCity, "E.高雄市");
        type(form, R.id.editLostNm, "黃阿土");
        type(form, R.id.editAge, "82");
        pick(form, R.id.spnSex, "M.男");
        type(form, R.id.editLostDt, "1151130");
        type(form, R.id.editLostArea, "高雄市苓雅區");
        type(form, R.id.editLostMark, "灰色外套，拄拐杖");
        pick(form, R.id.spnReasonNm, "1.失智");
        type(form, R.id.editRptNm, "黃小華");
        type(form, R.id.editRptTel, "0933111222");
        form.findViewById(R.id.butUpload).performClick();
        settle();

        assertEquals("上傳成功", message());
        JSONObject sent = lastRecord("lostPerson");
        assertEquals("P11512010000456", sent.getString("reportnumber"));
        assertEquals("黃阿土", sent.getString("name"));
        assertEquals("M", sent.getString("gender"));
        assertEquals("1", sent.getString("classcode"));
        assertEquals("20261130", sent.getString("lostdate"));
        assertEquals("KSS", sent.getString("stationnumber"));
    }

    @Test
    public void aRoadReportTypedFromTheTrafficMenuIsUploaded() throws Exception {
        PBS_Mainsub menu = open(PBS_Mainsub.class, tapOnHome("即時路況通報"));
        menu.findViewById(R.id.trafficReport).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        PBS_CallInput form = open(PBS_CallInput.class, shadowOf(menu).getNextStartedActivity());
        form.findViewById(R.id.rdoCity).performClick();
        pick(form, R.id.spnCity, "A.臺北市");
        pick(form, R.id.spnHArea, "A.臺北市(市區)");
        assertEquals(View.GONE, form.findViewById(R.id.LinearLayout4).getVisibility());
        type(form, R.id.editAddr1, "忠孝東路一段");
        type(form, R.id.editWayTo1, "市政府");
        type(form, R.id.editRoadData, "車禍占用內側車道");
        pick(form, R.id.spnAreaList, "5.市區道路");
        pick(form, R.id.spnKind, "1.交通事故");
        pick(form, R.id.spnLevel, "3.嚴重");
        pick(form, R.id.spnKindId, "B.緊急路況");
        form.findViewById(R.id.butUpload).performClick();
        settle();

        assertEquals("上傳成功", message());
        JSONObject sent = lastRecord("roadData");
        assertEquals("忠孝東路一段", sent.getString("address1"));
        assertEquals("市政府", sent.getString("wayto1"));
        assertEquals("車禍占用內側車道", sent.getString("roaddetail"));
        assertEquals("A", sent.getString("areacode"));
        assertEquals("3", sent.getString("level"));
        assertEquals("TPE", sent.getString("stationnumber"));
    }

    @Test
    public void aSavedRoadReportOffersItsCitysAreasAgainAfterAnotherCityWasPicked() throws Exception {
        PBS_Mainsub menu = open(PBS_Mainsub.class, tapOnHome("即時路況通報"));
        menu.findViewById(R.id.trafficReport).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        PBS_CallInput form = open(PBS_CallInput.class, shadowOf(menu).getNextStartedActivity());
        form.findViewById(R.id.rdoCity).performClick();
        pick(form, R.id.spnCity, "A.臺北市");
        form.findViewById(R.id.butSave).performClick();

        PBS_CallInput again = open(PBS_CallInput.class, new Intent());
        pick(again, R.id.spnCity, "B.臺中市");
        pick(again, R.id.spnCity, "A.臺北市");
        pick(again, R.id.spnHArea, "A.臺北市(市區)");
    }

    @Test
    public void aFoundItemSearchListsOnlyMatchingItemsAndATapShowsItsPicture() throws Exception {
        PBS_SearchLost search = open(PBS_SearchLost.class, tapOnHome("拾得遺失物"));
        pick(search, R.id.spnLost, "03.手機");
        type(search, R.id.editDTS, roc(LocalDate.now().minusDays(30)));
        type(search, R.id.editDtE, roc(LocalDate.now()));
        search.findViewById(R.id.butSearch).performClick();
        settle();

        PBS_SearchResult result = open(PBS_SearchResult.class, shadowOf(search).getNextStartedActivity());
        ListView list = (ListView) result.findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals("A1130001", detail.getStringExtra("no"));
        PBS_SearchDtl shown = open(PBS_SearchDtl.class, detail);
        settle();
        assertEquals("黑色智慧型手機一支，捷運臺北車站拾得", text(shown, R.id.txtDesc));
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) shown.findViewById(R.id.imageView1)).getDrawable();
        assertEquals(shown.getWindowManager().getDefaultDisplay().getWidth(), picture.getBitmap().getWidth());
    }

    @Test
    public void formsAndTheSearchRefuseMissingOrBadInputWithTheCodesMessage() throws Exception {
        PBS_Main hub = Robolectric.buildActivity(PBS_Main.class).setup().get();
        PBS_LostThing form = open(PBS_LostThing.class, new Intent());
        fillLostThing(form, "");
        form.findViewById(R.id.butUpload).performClick();
        assertEquals("欄位 [ 申請人姓名 ]：必須輸入  ！\n", ShadowToast.getTextOfLatestToast());
        type(form, R.id.editOwnerNm, "林");
        type(form, R.id.editLostDt, "1150231");
        form.findViewById(R.id.butUpload).performClick();
        assertEquals("欄位 [ 遺失日期 ]：非合法日期格式 ！\n", ShadowToast.getTextOfLatestToast());

        hub.findViewById(R.id.imLostSearch).performClick();
        PBS_SearchLost search = open(PBS_SearchLost.class, shadowOf(hub).getNextStartedActivity());
        search.findViewById(R.id.butSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("必須至少輸入其中一個欄位！", ShadowToast.getTextOfLatestToast());
        type(search, R.id.editDTS, roc(LocalDate.now().minusMonths(7)));
        type(search, R.id.editDtE, roc(LocalDate.now()));
        search.findViewById(R.id.butSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("僅供查詢六個月內的公告資料"));
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void theCodeTablesAreReplacedByTheServersNewerFile() throws Exception {
        Robolectric.buildActivity(NpaFootprintService.class).setup(); // first start: copied from assets
        assertEquals(8, PBS_UtilityLib.loadCdData("articlefound", "").length);
        NpaFootprintService hub = Robolectric.buildActivity(NpaFootprintService.class).setup().get(); // synced in the background
        settle();
        tap(hub, "警廣招領遺失物");
        PBS_SearchLost search = open(PBS_SearchLost.class, shadowOf(hub).getNextStartedActivity());
        assertNull(shadowOf(hub).getNextStartedActivity()); // opened once
        Spinner categories = (Spinner) search.findViewById(R.id.spnLost);
        assertEquals(9, categories.getCount());
        assertEquals("07.雨傘", categories.getItemAtPosition(8));
    }

    // ------------------------------------------------------------------------------------------

    private static void fillLostThing(PBS_LostThing form, String owner) {
        pick(form, R.id.spnCity, "A.臺北市");
        type(form, R.id.editOwnerNm, owner);
        type(form, R.id.editOwnerTel, "0912345678");
        type(form, R.id.editLostArea, "臺北車站東三門");
        type(form, R.id.editLostDt, "1151201");
        type(form, R.id.editLostTm, "0930");
        pick(form, R.id.spnLostNm1, "03.手機");
        type(form, R.id.editDesc, "黑色手機，背面有貼紙");
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent() == null ? screen.getName() : intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lets the uploads and downloads (real threads talking to the local stand-in) finish and post back. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private static void tap(Activity screen, String label) {
        withText(screen.getWindow().getDecorView(), label).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void pick(Activity screen, int id, String item) {
        Spinner spinner = (Spinner) screen.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static String roc(LocalDate day) {
        return String.format("%03d%02d%02d", day.getYear() - 1911, day.getMonthValue(), day.getDayOfMonth());
    }

    /** The last report of that kind the stand-in kept. */
    private static JSONObject lastRecord(String method) throws Exception {
        try (InputStream in = new URL("http://ws.example/__stub/records?MethodNM=" + method).openStream()) {
            JSONArray kept = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return kept.getJSONObject(kept.length() - 1);
        }
    }

    private static int count(String table) {
        Cursor rows = PBS_SQLite.getUserData("select _ID from " + table);
        int n = rows.getCount();
        rows.close();
        return n;
    }

    private static String status(String column) {
        Cursor row = PBS_SQLite.getUserData("select " + column + " from DATA_STATUS");
        row.moveToFirst();
        String value = row.getString(0);
        row.close();
        return value;
    }
}
