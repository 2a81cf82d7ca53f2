package tw.gov.prisalin.callservice.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import tw.gov.prisalin.callservice.R;

import static com.prisalin.speedcam.SpeedcamTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The public-security hub and its SOAP look-ups, against the local stand-in's Web03Service. */
@RunWith(RobolectricTestRunner.class)
public class PoliceSearchTest {

    /** Runs the services the screen started, as the host would, and lets their replies arrive. */
    static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The feedback reports the local stand-in received (its /__stub/records). */
    static String feedback(String method) throws Exception {
        try (InputStream in = new URL("http://data.example/__stub/records?MethodNM=" + method).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps the button labelled text and opens the screen it starts. */
    static Activity tap(Activity from, String text) throws Exception {
        withText(from.getWindow().getDecorView(), text).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    static Activity hub(String button) throws Exception {
        return tap(Robolectric.buildActivity(PoliceSearchActivity.class).setup().get(), button);
    }

    /** Asks for 110 and cancels: no GPS report is sent. */
    static void cancel110(Activity a) throws Exception {
        a.findViewById(R.id.onCall110View).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theHubOpensEachLookup() throws Exception {
        assertTrue(hub("受理案件查詢") instanceof ReportSearchActivity);
        assertTrue(hub("通緝犯查詢") instanceof EscapeSearchActivity);
        assertTrue(hub("失竊車輛查詢") instanceof LostVehSearchActivity);
        Activity lostMan = tap(hub("失蹤人口"), "以照片查詢");
        assertEquals("PIC", lostMan.getIntent().getStringExtra("LostManSearchType"));
    }

    @Test
    public void aListedPlateIsStolenAndAnUnlistedTemporaryOneUnknown() throws Exception {
        Activity a = hub("失竊車輛查詢");
        type(a, R.id.etCarNumber, "abc");
        type(a, R.id.etCarNumber2, "1234");
        a.findViewById(R.id.buttonGoQuery).performClick();
        settle();
        assertEquals("車輛失竊", text(a, R.id.tvCar_status_content));
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.tvCar_status_content)).getCurrentTextColor());
        assertEquals(View.VISIBLE, a.findViewById(R.id.onCall110View).getVisibility());
        cancel110(a);

        ((Spinner) a.findViewById(R.id.spinnner)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        type(a, R.id.etCarNumber3, "T9999");
        a.findViewById(R.id.buttonGoQuery).performClick();
        settle();
        assertEquals("查無資料", text(a, R.id.tvCar_status_content));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.onCall110View).getVisibility());
        // each search is also reported to the GOProxy feedback service, the type code URL-encoded
        assertTrue(feedback("LOSTCAR").contains("\"P3\":\"ABC-1234\",\"P4\":\"A\""));
        assertTrue(feedback("LOSTCAR").contains("\"P3\":\"T9999\",\"P4\":\"D|E|F|R|\""));
    }

    @Test
    public void aWantedPersonsNameAndIdShowTheIssuingUnit() throws Exception {
        Activity a = hub("通緝犯查詢");
        type(a, R.id.etFugitiveName, "林志明");
        type(a, R.id.etFugitiveId, "a123456789");
        a.findViewById(R.id.Fugitive_imageView2).performClick();
        settle();
        assertEquals("通緝發布單位 : 臺北市政府警察局大安分局", text(a, R.id.tvFugitive_status_content));
        assertEquals(View.VISIBLE, a.findViewById(R.id.onCall110View).getVisibility());
        cancel110(a);
        assertTrue(feedback("SUSPECT").contains("\"P4\":\"林志明\",\"P5\":\"A123456789\""));
    }

    @Test
    public void aMissingPersonSearchListsTheCaseAndATapShowsItsDetails() throws Exception {
        Activity a = tap(hub("失蹤人口"), "以姓名或身分證查詢");
        type(a, R.id.etGuyName, "張淑芬");
        a.findViewById(R.id.tvGuy_imageView2).performClick();
        settle();
        assertEquals("有1筆資料,詳細資料請點選下列圖片。", text(a, R.id.tvGuy_status_content));
        cancel110(a);
        TableLayout table = (TableLayout) a.findViewById(R.id.TableLayout01);
        assertEquals(1, table.getChildCount());
        table.getChildAt(0).performClick();
        settle();
        String detail = text(a, R.id.detailView);
        assertTrue(detail, detail.startsWith("第1筆詳細資料:\n"));
        assertTrue(detail, detail.contains("姓名:張淑芬\n") && detail.contains("出生年份:1948\n") && !detail.contains("photo"));
    }

    @Test
    public void aCaseNumberShowsItsProgress() throws Exception {
        Activity a = hub("受理案件查詢");
        type(a, R.id.etCaseName, "王小華");
        type(a, R.id.etCaseId, "A123456789");
        type(a, R.id.etCase_Number, "1130101a001");
        a.findViewById(R.id.caseimageView2).performClick();
        settle();
        assertEquals("已移送地檢署", text(a, R.id.tvHandle_Progress_content));
        assertEquals("02-2700-1234(偵辦中單位:大安分局偵查隊)", text(a, R.id.tvHandle_Telephone_content));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cstatusRetFramework).getVisibility());
    }

    @Test
    public void incompleteInputIsRefusedBeforeAnyRequest() throws Exception {
        Activity escape = hub("通緝犯查詢");
        type(escape, R.id.etFugitiveName, "林");
        type(escape, R.id.etFugitiveId, "A123456789");
        escape.findViewById(R.id.Fugitive_imageView2).performClick();
        assertRefused("請輸入完整資料");

        Activity report = hub("受理案件查詢");
        type(report, R.id.etCaseName, "王小華");
        type(report, R.id.etCaseId, "A12345678");
        type(report, R.id.etCase_Number, "1130101A001");
        report.findViewById(R.id.caseimageView2).performClick();
        assertRefused("請輸入完整資料");

        Activity lostMan = tap(hub("失蹤人口"), "以姓名或身分證查詢");
        type(lostMan, R.id.etGuyName, "張");
        lostMan.findViewById(R.id.tvGuy_imageView2).performClick();
        assertRefused("請輸入完整資料");

        Activity lostVeh = hub("失竊車輛查詢");
        type(lostVeh, R.id.etCarNumber, "ABC");
        lostVeh.findViewById(R.id.buttonGoQuery).performClick();
        assertRefused("請輸入正確的資料");
    }

    @Test
    public void offlineAPlateSearchOnlyAsksToCheckTheNetwork() throws Exception {
        Activity a = hub("失竊車輛查詢");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        type(a, R.id.etCarNumber, "abc");
        type(a, R.id.etCarNumber2, "1234");
        a.findViewById(R.id.buttonGoQuery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("請確認網路連線狀態", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(a.findViewById(R.id.buttonGoQuery).isEnabled());
    }

    static void assertRefused(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        dialog.dismiss();
    }
}
