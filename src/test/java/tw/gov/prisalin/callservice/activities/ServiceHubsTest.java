package tw.gov.prisalin.callservice.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravaza.findmissman.FindMissMainActivity;
import com.rendanix.pbs.PBS_LostCar;
import com.rendanix.pbs.PBS_LostPeople;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import npa.as.util.activity.BGMain;
import npa.nv.work.NV01A01Q_01;
import tw.gov.prisalin.callservice.R;
import utility.activity.ContactUSActivity;
import utility.webview.UnitedCustomWebContent;

import static com.prisalin.speedcam.SpeedcamTest.tapOnHome;
import static com.prisalin.speedcam.SpeedcamTest.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 服務 and 治安 hubs, the greeting and fan pages, the medical plan, contact us and the menu's web pages. */
@RunWith(RobolectricTestRunner.class)
public class ServiceHubsTest {

    @Before
    public void pastTheFirstRun() {
        RuntimeEnvironment.getApplication().getSharedPreferences("report", Context.MODE_PRIVATE).edit()
                .putBoolean("skipRegister", true).putBoolean("inputwarningShowOnce", true).commit();
    }

    /** Taps the button labelled text and gives what it started. */
    private static Intent press(Activity screen, String text) {
        withText(screen.getWindow().getDecorView(), text).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    public static NpaCallActivity home() throws Exception {
        NpaCallActivity home = Robolectric.buildActivity(NpaCallActivity.class).setup().get();
        PushNewsTest.settle();
        return home;
    }

    /** Taps a side-menu entry (a section header or a row of an open section). */
    public static Intent fromMenu(NpaCallActivity home, String entry) {
        ListView menu = (ListView) home.findViewById(R.id.npaCallSideMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((Map<?, ?>) menu.getAdapter().getItem(i)).get("itemName").equals(entry)) {
                shadowOf(menu).performItemClick(i);
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), target(intent));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** An installed app with a launcher screen. */
    private static void install(String packageName) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    @Test
    public void theServicesHubOpensEachScreenAndTheOtherPoliceApps() {
        NpaFootprintService hub = Robolectric.buildActivity(NpaFootprintService.class).setup().get();
        assertEquals(TaxiSearchActivity.class.getName(), target(press(hub, "酒駕防制")));
        assertEquals(NV01A01Q_01.class.getName(), target(press(hub, "入山申請")));
        assertEquals(PBS_LostCar.class.getName(), target(press(hub, "警廣協尋車輛")));
        assertEquals(PBS_LostPeople.class.getName(), target(press(hub, "警廣協尋人口")));
        assertEquals(NpaMultiLanguageHi.class.getName(), target(press(hub, "多國日常問候語")));
        assertEquals(ConditionActivity.class.getName(), target(press(hub, "撥打須知")));
        assertEquals(Uri.parse("https://www.prisalin.gov.tw/NPAGip/wSite/ct?xItem=69570&ctNode=12554&mp=1"), press(hub, "警察法規").getData());
        // an app that is not installed opens its store page; an installed one starts
        assertEquals(Uri.parse("market://details?id=tw.gov.prisalin.WPAPP"), press(hub, "警察，你在哪裡").getData());
        install("npa.gov.e7app");
        assertEquals(new ComponentName("npa.gov.e7app", "npa.gov.e7app.MainActivity"), press(hub, "警察刑事紀錄證明書").getComponent());
    }

    @Test
    public void theHubsHotlinesCallOnlyWithThePermissionAndA110RequestGoesUp() {
        NpaFootprintService hub = Robolectric.buildActivity(NpaFootprintService.class).setup().get();
        press(hub, "撥打165");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("請開啟撥打權限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, shadowOf(hub).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        press(hub, "撥打113");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否撥打113?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:113"), call.getData());

        // a screen opened from here that asks for 110 makes the hub pass the request to the home screen
        Intent drink = press(hub, "酒駕防制");
        shadowOf(hub).receiveResult(drink, Activity.RESULT_OK, new Intent().putExtra("calling110", true));
        assertTrue(hub.isFinishing());
        assertTrue(shadowOf(hub).getResultIntent().getBooleanExtra("calling110", false));
    }

    @Test
    public void thePublicSecurityHeaderOpensItsHubWithGuardSafetyMissingPersonsAndTheClueApp() throws Exception {
        PoliceSearchActivity hub = open(PoliceSearchActivity.class, fromMenu(home(), "治安"));
        assertEquals(BGMain.class.getName(), target(press(hub, "守護安全")));
        assertEquals(FindMissMainActivity.class.getName(), target(press(hub, "失蹤失智協尋")));
        assertEquals(Uri.parse("market://details?id=tw.npa.gov.nm104_504android"), press(hub, "刑案線索平臺").getData());
    }

    @Test
    public void eachGreetingOpensItsLanguagesPage() throws Exception {
        NpaMultiLanguageHi greetings = open(NpaMultiLanguageHi.class, tapOnHome("多國日常問候語"));
        String[][] pages = {{"日本", "80049"}, {"韓國", "80955"}, {"印尼", "80044"}, {"泰國", "80045"}, {"菲律賓", "80048"}, {"越南", "80047"}};
        for (String[] page : pages) {
            Intent view = press(greetings, page[0]);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse("https://www.prisalin.gov.tw/NPAGip/wSite/ct?xItem=" + page[1] + "&ctNode=12893&mp=1"), view.getData());
        }
    }

    @Test
    public void withoutABrowserAGreetingTapLeavesTheScreenOpen() throws Exception {
        NpaMultiLanguageHi greetings = open(NpaMultiLanguageHi.class, tapOnHome("多國日常問候語"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        withText(greetings.getWindow().getDecorView(), "日本").performClick();
        assertFalse(greetings.isFinishing());
    }

    @Test
    public void aFanPageOpensInTheFacebookAppOrElseInTheBrowser() throws Exception {
        NpaFansPageActivity fans = open(NpaFansPageActivity.class, tapOnHome("NPA署長室FB"));
        assertEquals(Uri.parse("fb://page/000000000000001"), press(fans, "NPA署長室").getData());

        // without the Facebook app the fb: link finds no screen, and the browser opens the page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "com.android.browser.BrowserActivity";
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplenewspage"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(page, browser);
        assertEquals(page.getData(), press(fans, "警光新聞雲").getData());
    }

    @Test
    public void anAreaOfTheMedicalPlanListsItsHospitalsAndARowDialsAndMaps() throws Exception {
        MedicalInstitutionActivity plan = open(MedicalInstitutionActivity.class, tapOnHome("警察醫療方案"));
        assertTrue(((TextView) plan.findViewById(R.id.medical_text)).getText().toString().startsWith("壹、背景說明"));
        plan.findViewById(R.id.medical_map).performClick();
        assertEquals(View.VISIBLE, plan.findViewById(R.id.medical_map_layout).getVisibility());
        assertEquals(View.INVISIBLE, plan.findViewById(R.id.medical_plan_layout).getVisibility());

        ((Spinner) plan.findViewById(R.id.medical_spinner)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        ListView hospitals = (ListView) plan.findViewById(R.id.medical_listView);
        assertEquals(10, hospitals.getAdapter().getCount());
        View row = hospitals.getAdapter().getView(8, null, hospitals);
        assertEquals("高雄榮民總醫院屏東分院", ((TextView) row.findViewById(R.id.list_Places_Name)).getText().toString());

        row.findViewById(R.id.view_btn_tel).performClick();
        Intent dial = shadowOf(plan).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:08-7704115"), dial.getData()); // the extension range "~8" is cut
        row.findViewById(R.id.view_btn_map).performClick();
        Intent map = shadowOf(plan).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
        assertEquals("屏東縣內埔鄉龍潭村昭勝路安平1巷1號", map.getData().getQueryParameter("query"));
    }

    @Test
    public void theVersionEntryOpensContactUsWhoseAddressStartsAMail() throws Exception {
        NpaCallActivity home = home();
        ContactUSActivity contact = open(ContactUSActivity.class, fromMenu(home, "版本:" + NpaCallActivity.nowVersion));
        assertEquals("版本:8.8.5", ((TextView) contact.findViewById(R.id.versionTextView)).getText().toString());
        contact.findViewById(R.id.contactusclickTextView).performClick();
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@service.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("警政服務App建議事項", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aWebPageEntryOpensTheFeedsPageAndTheLawsPageItsOwn() throws Exception {
        UnitedCustomWebContent page = open(UnitedCustomWebContent.class, tapOnHome("防空避難"));
        assertEquals("附近防空避難處所", ((TextView) page.findViewById(R.id.textMainTitle)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.united_custom_webview);
        assertEquals("https://www.agency.example/airdefense/nearby.html", shadowOf(web).getLastLoadedUrl());

        NpaCallActivity home = home();
        fromMenu(home, "防空避難");
        assertEquals("https://www.agency.example/airdefense/fire.html", fromMenu(home, "消防防災e點通").getStringExtra("url"));
        assertEquals("https://www.agency.example/165/highrisk.html", tapOnHome("高風險業者").getStringExtra("url"));
        assertEquals("https://www.prisalin.gov.tw/NPAGip/wSite/ct?xItem=69570&ctNode=12554&mp=1", tapOnHome("警察法規").getStringExtra("url"));
    }
}
