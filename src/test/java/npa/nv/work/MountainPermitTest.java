package npa.nv.work;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import npa.nv.util.UtilityLib;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import utility.sidemenuandsettinglist.DirectObjectSingleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 入山許可證: each test starts at the module's home screen, which refreshes its data from the local stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MountainPermitTest {
    private NV01A01Q_01 home;

    @Before
    public void openHome() throws Exception {
        home = Robolectric.buildActivity(NV01A01Q_01.class).setup().get();
        settle();
    }

    @Test
    public void theAppsMountainItemOpensThisHomeWhichRefreshesPlacesAndShowsTheLatestNews() throws Exception {
        NpaCallActivity app = Robolectric.buildActivity(NpaCallActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) app.findViewById(R.id.npaCallGrid);
        int item = 0;
        while (!DirectObjectSingleton.arrayListContent.get(item).get("itemName").equals("入山申請")) item++;
        grid.scrollToPosition(item);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(item).itemView.performClick();
        home = next(app, NV01A01Q_01.class).get();
        settle();

        assertEquals(6, UtilityLib.getNvInmtPlaceCount());
        ListView news = (ListView) home.findViewById(R.id.nvTheNews);
        assertEquals(3, news.getAdapter().getCount());
        assertTrue(row(news, 0).endsWith(")南湖大山步道整修，暫停受理入山申請。\n"));

        tap(home, R.id.title01);
        assertEquals(4, ((ListView) next(home, NV01B01Q_01.class).get().findViewById(R.id.nvTheNews)).getAdapter().getCount());
    }

    @Test
    public void leavingTheHomeWhileItDownloadsKeepsItsTablesUsable() throws Exception {
        Robolectric.buildActivity(NV01A01Q_01.class).setup().pause().stop().destroy();
        settle();
        assertEquals(6, UtilityLib.getNvInmtPlaceCount());
    }

    @Test
    public void anApplicationIsSubmittedNumberedAndListedByTheQuery() throws Exception {
        String no = submit(apply("B123456780", "林志明", 10));
        NV03A01Q_01 query = query("b123456780", "林志明").get();
        assertTrue(row((ListView) query.findViewById(R.id.nvAplList), 0).startsWith("\n網路申辦序號:" + no + " 審核中\n"));
    }

    @Test
    public void cancellingASubmittedApplicationChangesItsStatus() throws Exception {
        String no = submit(apply("E120000001", "李大華", 12));
        ActivityController<NV03A01Q_01> query = query("E120000001", "李大華");
        ListView list = (ListView) query.get().findViewById(R.id.nvAplList);
        tapRow(list, 0);
        NV03B01Q_01 shown = next(query.get(), NV03B01Q_01.class).get();
        assertFalse(shown.findViewById(R.id.dtl_04).isEnabled());
        tap(shown, R.id.dtl_01);
        NV03C01M_01 basic = next(shown, NV03C01M_01.class).get();
        assertEquals("李大華", text(basic, R.id.nvAplName));

        tap(basic, R.id.btnCancelCase);
        assertEquals("確定取消此申辦案件?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("案件已取消", message());
        query.pause().resume();
        assertTrue(row(list, 0).startsWith("\n網路申辦序號:" + no + " 已取消\n"));
    }

    @Test
    public void anApprovedApplicationShowsItsPlacesMembersAndPermit() throws Exception {
        ActivityController<NV03A01Q_01> query = query("A123456789", "王小明");
        tapRow((ListView) query.get().findViewById(R.id.nvAplList), 0);
        NV03B01Q_01 shown = next(query.get(), NV03B01Q_01.class).get();
        tap(shown, R.id.dtl_04);
        assertEquals("信義分局審核通過", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        tap(shown, R.id.dtl_02);
        NV03C01M_02 places = next(shown, NV03C01M_02.class).get();
        assertEquals("玉山主峰(南投縣-信義鄉)", ((Spinner) places.findViewById(R.id.nvPlace1)).getSelectedItem());
        assertEquals("經排雲山莊登頂", text(places, R.id.desc1));
        tap(shown, R.id.dtl_03);
        ListView members = (ListView) next(shown, NV03C01M_03.class).get().findViewById(R.id.nvUnSendList);
        assertTrue(row(members, 0).contains("王小明"));
    }

    @Test
    public void aPlacesQuotaShowsTheServersFigurePerDay() throws Exception {
        tap(home, R.id.btnCheckLimit);
        ActivityController<NV05A01Q_01> limit = next(home, NV05A01Q_01.class);
        tap(limit.get(), R.id.btnSearchPlace);
        NV05A01Q_02 pick = next(limit.get(), NV05A01Q_02.class).get();
        type(pick, R.id.keyWord, "嘉明");
        tap(pick, R.id.btnSearchWithKey);
        ListView places = (ListView) pick.findViewById(R.id.nvPlaceList);
        assertEquals(1, places.getAdapter().getCount());
        tapRow(places, 0);
        shadowOf(pick).clickMenuItem(R.id.action_ok);
        press(DialogInterface.BUTTON_POSITIVE);
        limit.pause().resume();

        assertEquals("嘉明湖(臺東縣-海端鄉)", text(limit.get(), R.id.showSelectPlace));
        type(limit.get(), R.id.sdate, roc(20));
        type(limit.get(), R.id.edate, roc(21));
        tap(limit.get(), R.id.btnQryLimit);
        settle();
        ListView days = (ListView) limit.get().findViewById(R.id.nvLimitList);
        assertEquals(2, days.getAdapter().getCount());
        assertEquals("\n" + UtilityLib.formatE2CDate(UtilityLib.getDateC2E(roc(21))) + " : 30\n", row(days, 1));
    }

    @Test
    public void anUnsentApplicationIsListedAndOpensWithItsDataDecrypted() {
        ActivityController<NV02A01M_01> hub = startCase("H223344550", "張淑芬", 15);
        shadowOf(hub.get()).clickMenuItem(R.id.action_home);
        assertEquals("申辦案件尚未送件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        tap(home, R.id.btnUnSend);
        NV04A01Q_01 unsent = next(home, NV04A01Q_01.class).get();
        ListView list = (ListView) unsent.findViewById(R.id.nvUnSendList);
        String stay = UtilityLib.formatE2CDate(UtilityLib.getDateC2E(roc(15)));
        assertTrue(row(list, 0).startsWith("\n[" + stay + "~"));
        tapRow(list, 0);
        NV04A01M_01 resumed = next(unsent, NV04A01M_01.class).get();
        press(DialogInterface.BUTTON_POSITIVE);
        tap(resumed, R.id.dtl_01);
        NV02B01M_01 basic = next(resumed, NV02B01M_01.class).get();
        assertEquals("張淑芬", text(basic, R.id.nvAplName));
        assertEquals("H223344550", text(basic, R.id.nvAplIdn));
    }

    @Test
    public void onceTheUnsentCaseIsSentItsListOpensNoCase() {
        shadowOf(apply("H223344550", "張淑芬", 15).get()).clickMenuItem(R.id.action_home);
        press(DialogInterface.BUTTON_POSITIVE);
        tap(home, R.id.btnUnSend);
        ActivityController<NV04A01Q_01> unsent = next(home, NV04A01Q_01.class);
        ListView list = (ListView) unsent.get().findViewById(R.id.nvUnSendList);
        tapRow(list, 0);
        NV04A01M_01 resumed = next(unsent.get(), NV04A01M_01.class).get();
        press(DialogInterface.BUTTON_POSITIVE);
        tap(resumed, R.id.dtl_04);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(message(), message().contains("網路申辦序號為："));

        unsent.pause().resume();
        assertEquals("\n無未送出案件\n", row(list, 0));
        tapRow(list, 0);
        assertNull(shadowOf(unsent.get()).getNextStartedActivity());
    }

    @Test
    public void basicDataWithARequiredFieldEmptyIsRefused() {
        tap(home, R.id.btnnApply);
        NV02A01M_01 hub = next(home, NV02A01M_01.class).get();
        press(DialogInterface.BUTTON_POSITIVE);
        tap(hub, R.id.dtl_01);
        NV02B01M_01 basic = next(hub, NV02B01M_01.class).get();
        fillBasic(basic, "B123456780", "林志明", 10);
        type(basic, R.id.nvPlan, "");
        shadowOf(basic).clickMenuItem(R.id.action_ok);
        assertEquals("請輸入登山計畫書", message());
        assertFalse(basic.isFinishing());
    }

    @Test
    public void aRefusalListsEachMissingFieldOnItsOwnLine() {
        tap(home, R.id.btnnApply);
        NV02A01M_01 hub = next(home, NV02A01M_01.class).get();
        press(DialogInterface.BUTTON_POSITIVE);
        tap(hub, R.id.dtl_01);
        NV02B01M_01 basic = next(hub, NV02B01M_01.class).get();
        fillBasic(basic, "B123456780", "", 10);
        type(basic, R.id.nvPlan, "");
        shadowOf(basic).clickMenuItem(R.id.action_ok);
        assertEquals("請輸入姓名\n請輸入登山計畫書", message());
    }

    @Test
    public void companionsAreCheckedListedAndEdited() {
        ActivityController<NV02A01M_01> hub = startCase("K123456706", "周建國", 10);
        tap(hub.get(), R.id.dtl_03);
        ActivityController<NV02B03M_01> form = next(hub.get(), NV02B03M_01.class);
        fillMember(form.get(), "周太太", "F223456787");
        shadowOf(form.get()).clickMenuItem(R.id.action_ok);
        assertEquals("身分證 格式錯誤", message());
        // the emergency contact is stored encrypted and still compared by name
        fillMember(form.get(), "周小華", "F223456786");
        shadowOf(form.get()).clickMenuItem(R.id.action_ok);
        assertEquals("名冊不可與申請人之緊急連絡人相同", message().trim());

        fillMember(form.get(), "周太太", "F223456786");
        shadowOf(form.get()).clickMenuItem(R.id.action_ok);
        assertEquals("名冊輸入(目前輸入人數:1人)", text(form.get(), R.id.nvNameListCount));
        tap(form.get(), R.id.btnGoNameList);
        ActivityController<NV02B03M_02> list = next(form.get(), NV02B03M_02.class);
        ListView members = (ListView) list.get().findViewById(R.id.nvUnSendList);
        assertEquals("\n[周太太,F223456786]\n", row(members, 0));
        tapRow(members, 0);
        NV02B03M_03 edit = next(list.get(), NV02B03M_03.class).get();
        type(edit, R.id.nvName, "周美華");
        shadowOf(edit).clickMenuItem(R.id.action_ok);
        assertTrue(edit.isFinishing());
        list.pause().resume();
        assertEquals("\n[周美華,F223456786]\n", row(members, 0));
    }

    @Test
    public void thePlacePickerRefusesAClosedPlaceAndSavesTheChosenOnes() {
        ActivityController<NV02A01M_01> hub = startCase("Q122334456", "吳志強", 10);
        tap(hub.get(), R.id.dtl_02);
        ActivityController<NV02B02M_01> places = next(hub.get(), NV02B02M_01.class);
        tap(places.get(), R.id.btnSearchPlace);
        NV02B02M_02 pick = next(places.get(), NV02B02M_02.class).get();
        ListView list = (ListView) pick.findViewById(R.id.nvPlaceList);
        tapRow(list, position(list, "南湖大山(宜蘭縣-南澳鄉)"));
        assertEquals("南湖大山(宜蘭縣-南澳鄉):\n禁止入山中", message());
        tapRow(list, position(list, "嘉明湖(臺東縣-海端鄉)"));
        tapRow(list, position(list, "玉山主峰(南投縣-信義鄉)"));
        shadowOf(pick).clickMenuItem(R.id.action_ok);
        assertEquals("您所選擇的前往地點:\n嘉明湖(臺東縣-海端鄉)\n玉山主峰(南投縣-信義鄉)\n", message());
        press(DialogInterface.BUTTON_POSITIVE);

        places.pause().resume();
        assertEquals("嘉明湖(臺東縣-海端鄉)", ((Spinner) places.get().findViewById(R.id.nvPlace1)).getSelectedItem());
        assertEquals("玉山主峰(南投縣-信義鄉)", ((Spinner) places.get().findViewById(R.id.nvPlace2)).getSelectedItem());
    }

    @Test
    public void aStayStartingTooSoonIsNotSent() {
        NV02A01M_01 hub = apply("E120000001", "李大華", 1).get();
        tap(hub, R.id.dtl_04);
        assertEquals("本入山許可證申辦案件所申請的起始停留期間已停止申辦入山許可證。", message());
    }

    // ---- the user's steps ----

    /** 入山申請 → consent → basic data saved; returns the hub. */
    private ActivityController<NV02A01M_01> startCase(String idn, String name, int startInDays) {
        tap(home, R.id.btnnApply);
        ActivityController<NV02A01M_01> hub = next(home, NV02A01M_01.class);
        press(DialogInterface.BUTTON_POSITIVE);
        tap(hub.get(), R.id.dtl_01);
        NV02B01M_01 basic = next(hub.get(), NV02B01M_01.class).get();
        fillBasic(basic, idn, name, startInDays);
        shadowOf(basic).clickMenuItem(R.id.action_ok);
        assertTrue(basic.isFinishing());
        hub.pause().resume();
        return hub;
    }

    /** A case with its basic data, two places and one companion, ready to send. */
    private ActivityController<NV02A01M_01> apply(String idn, String name, int startInDays) {
        ActivityController<NV02A01M_01> hub = startCase(idn, name, startInDays);
        tap(hub.get(), R.id.dtl_02);
        NV02B02M_01 places = next(hub.get(), NV02B02M_01.class).get();
        select(places, R.id.nvPlace1, "玉山主峰(南投縣-信義鄉)");
        type(places, R.id.desc1, "經排雲山莊");
        select(places, R.id.nvPlace2, "雪山主峰(臺中市-和平區)");
        shadowOf(places).clickMenuItem(R.id.action_ok);
        tap(hub.get(), R.id.dtl_03);
        NV02B03M_01 member = next(hub.get(), NV02B03M_01.class).get();
        fillMember(member, "陳美玲", "F223456786");
        shadowOf(member).clickMenuItem(R.id.action_ok);
        assertEquals("名冊輸入(目前輸入人數:1人)", text(member, R.id.nvNameListCount));
        return hub;
    }

    /** 送件 and its confirmation; returns the number the server gave. */
    private String submit(ActivityController<NV02A01M_01> hub) {
        tap(hub.get(), R.id.dtl_04);
        assertEquals("送出申辦案件?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Matcher no = Pattern.compile("網路申辦序號為：(\\d+)，").matcher(message());
        assertTrue(message(), no.find());
        return no.group(1);
    }

    private ActivityController<NV03A01Q_01> query(String idn, String name) throws Exception {
        tap(home, R.id.btnQry);
        ActivityController<NV03A01Q_01> query = next(home, NV03A01Q_01.class);
        type(query.get(), R.id.nvAplIdn, idn);
        type(query.get(), R.id.nvAplName, name);
        tap(query.get(), R.id.btnQryApl);
        settle();
        return query;
    }

    private static void fillBasic(NV02B01M_01 basic, String idn, String name, int startInDays) {
        type(basic, R.id.nvAplName, name);
        type(basic, R.id.nvAplBirthday, "0720430");
        type(basic, R.id.nvAplIdn, idn);
        type(basic, R.id.nvAPlTel, "0912345678");
        type(basic, R.id.nvAplEmail, "hiker@mail.example");
        type(basic, R.id.nvAplAddress, "臺北市大安區復興南路1號");
        type(basic, R.id.nvAplContName, "周小華");
        type(basic, R.id.nvAplContTel1, "0223456789");
        type(basic, R.id.nvAplContTel2, "0987654321");
        type(basic, R.id.nvSDate, roc(startInDays));
        type(basic, R.id.nvEDate, roc(startInDays + 1));
        type(basic, R.id.nvRoute, "玉山群峰線-塔塔加登山口");
        type(basic, R.id.nvPlan, "第一天住排雲山莊，第二天登頂後下山。");
    }

    private static void fillMember(Activity form, String name, String idn) {
        type(form, R.id.nvName, name);
        ((RadioButton) form.findViewById(R.id.rdoFemale)).setChecked(true);
        type(form, R.id.nvBirthday, "0850101");
        type(form, R.id.nvIdn, idn);
        type(form, R.id.nvTel, "0911222333");
        type(form, R.id.nvAddress, "新竹市東區光復路2號");
    }

    // ---- driving the screens ----

    /** Lets downloads (real threads talking to the local stand-in) finish and post back. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** The screen the last tap on `from` started, created and shown. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int position(ListView list, String item) {
        return ((ArrayAdapter<String>) list.getAdapter()).getPosition(item);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void select(Activity a, int id, String item) {
        Spinner spinner = (Spinner) a.findViewById(id);
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(item));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String row(ListView list, int position) {
        return list.getAdapter().getItem(position).toString();
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A date this many days from today, as the screens take it (ROC yyyMMdd). */
    static String roc(int days) {
        LocalDate d = LocalDate.now().plusDays(days);
        return String.format("%03d%02d%02d", d.getYear() - 1911, d.getMonthValue(), d.getDayOfMonth());
    }
}
