package npa.as.util.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dravaza.util.TripleDesEncryptDecrypt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.ConditionActivity;
import tw.gov.prisalin.callservice.activities.EditPhoneNumberActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import utility.initialpage.InitialStartRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 守護安全 accounts: register, open with the SMS code, recover; the first-run registration. */
@RunWith(RobolectricTestRunner.class)
public class BGAccountTest extends SafeguardTestBase {

    /** BGMain → 註冊帳號 → BGRegistr filled in and confirmed. */
    private BGMain register(String phone) throws Exception {
        BGMain main = Robolectric.buildActivity(BGMain.class).setup().get();
        main.findViewById(R.id.btnAccountJoin).performClick();
        BGRegistr registr = Robolectric.buildActivity(BGRegistr.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) registr.findViewById(R.id.txtMyPhone)).setText(phone);
        registr.findViewById(R.id.rbMale).performClick();
        registr.findViewById(R.id.chkRule).performClick();
        registr.findViewById(R.id.btnAccountEnter).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return main;
    }

    /** The code screen BGMain opened, with a code entered. */
    private BGOpenCode enterCode(BGMain main, String code) throws Exception {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BGOpenCode.class.getName(), next.getComponent().getClassName());
        BGOpenCode open = Robolectric.buildActivity(BGOpenCode.class, next).setup().get();
        ((EditText) open.findViewById(R.id.editopencode)).setText(code);
        open.findViewById(R.id.btnopencodeenter).performClick();
        settle();
        return open;
    }

    @Test
    public void registeringAPhoneAndEnteringTheIssuedCodeOpensTheAccount() throws Exception {
        String phone = newPhone();
        moveTo(25.0375, 121.5637);
        BGMain main = register(phone);
        JSONObject sms = lastSms(phone);
        BGOpenCode open = enterCode(main, sms.getString("OpenCode"));

        assertTrue(open.isFinishing());
        assertEquals("帳號開通成功", dialogText());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals(sms.getString("PassportID"), prefs.getString("PassportID", ""));
        assertTrue(prefs.getBoolean("Accountopen", false));
        assertEquals(phone, TripleDesEncryptDecrypt.cryptoDecrypt(prefs.getString("PnrPhone", "")));
        // OK goes on to the safeguard functions
        ShadowDialog.getLatestDialog().findViewById(R.id.btndialog_enter).performClick();
        BGAbility ability = Robolectric.buildActivity(BGAbility.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ability.findViewById(R.id.btnReportSwitch).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("S", records("ReportLocation", phone).get(0).getString("Status"));
    }

    @Test
    public void aWrongCodeIsRefusedAndTheAccountStaysClosed() throws Exception {
        String phone = newPhone();
        BGMain main = register(phone);
        String code = lastSms(phone).getString("OpenCode");
        BGOpenCode open = enterCode(main, code.equals("000000") ? "111111" : "000000");

        assertEquals("驗證碼錯誤，請重新輸入", dialogText());
        assertFalse(open.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("Accountopen", false));
    }

    @Test
    public void aPhoneOfTheWrongFormIsRefused() throws Exception {
        // the server refuses it at registration
        BGMain main = register("0912345");
        assertEquals("手機號碼格式有誤，請重新輸入", dialogText());
        assertEquals(0, records("SMS", "0912345").size());
        assertNull(shadowOf(main).getNextStartedActivity());

        // recovery checks it before sending
        main.findViewById(R.id.btnAccountFind).performClick();
        BGFindAccount find = Robolectric.buildActivity(BGFindAccount.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) find.findViewById(R.id.editfindaccountphonenum)).setText("091234567");
        find.findViewById(R.id.btnfindaccountopencode).performClick();
        settle();
        assertEquals("手機號碼格式有誤", ShadowToast.getTextOfLatestToast());
        assertEquals(0, records("SMS", "091234567").size());
    }

    @Test
    public void anAccountIsRecoveredWithANewCodeOnAFreshInstall() throws Exception {
        String phone = newPhone();
        BGMain first = register(phone);
        enterCode(first, lastSms(phone).getString("OpenCode"));
        String passport = lastSms(phone).getString("PassportID");
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.getSharedPreferences("report", 0).edit().clear().commit();

        BGMain main = Robolectric.buildActivity(BGMain.class).setup().get();
        main.findViewById(R.id.btnAccountFind).performClick();
        BGFindAccount find = Robolectric.buildActivity(BGFindAccount.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) find.findViewById(R.id.editfindaccountphonenum)).setText(phone);
        find.findViewById(R.id.btnfindaccountopencode).performClick();
        settle();
        assertEquals(2, records("SMS", phone).size());
        ((EditText) find.findViewById(R.id.editfindaccountopencode)).setText(lastSms(phone).getString("OpenCode"));
        find.findViewById(R.id.btnfindaccountenter).performClick();
        settle();

        assertTrue(find.isFinishing());
        assertEquals("回復帳號成功", dialogText());
        assertEquals(passport, PreferenceManager.getDefaultSharedPreferences(app).getString("PassportID", ""));
        assertEquals(passport, ((TextView) main.findViewById(R.id.txtAccount)).getText().toString());
    }

    @Test
    public void theReadmeShowsTheInstructions() {
        BGMain main = Robolectric.buildActivity(BGMain.class).setup().get();
        main.findViewById(R.id.btnReadme).performClick();
        BGReadme readme = Robolectric.buildActivity(BGReadme.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) readme.findViewById(R.id.txtReadme)).getText().toString().startsWith("守護安全使用說明"));
    }

    @Test
    public void theFirstRunAsksForThePhoneUntilItIsVerified() throws Exception {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("report", 0).edit().putBoolean("inputwarningShowOnce", true).commit();
        NpaCallActivity home = Robolectric.buildActivity(NpaCallActivity.class).setup().get();
        Intent first = shadowOf(home).getNextStartedActivity();
        assertEquals(InitialStartRegister.class.getName(), first.getComponent().getClassName());
        assertNull(first.getStringExtra("InitialStartRegister"));

        InitialStartRegister start = Robolectric.buildActivity(InitialStartRegister.class, first).setup().get();
        String phone = newPhone();
        verify(start, phone);

        assertTrue(start.isFinishing());
        SharedPreferences report = app.getSharedPreferences("report", 0);
        assertEquals(phone, TripleDesEncryptDecrypt.cryptoDecrypt(report.getString("my_phone", "")));
        assertEquals(lastSms(phone).getString("PassportID"), report.getString("PassportID", ""));
        assertTrue(report.getBoolean("Accountopen", false));
        NpaCallActivity again = Robolectric.buildActivity(NpaCallActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aShortPhoneLeftInTheReportSettingsStillOpensTheVerificationScreen() {
        app.getSharedPreferences("report", 0).edit().putBoolean("inputwarningShowOnce", true).putBoolean("skipRegister", true).commit();
        Robolectric.buildActivity(NpaCallActivity.class).setup();
        ActivityController<ConditionActivity> claim = Robolectric.buildActivity(ConditionActivity.class).setup();
        ((EditText) claim.get().findViewById(R.id.inputTEL)).setText("110");
        claim.pause().stop().destroy();
        InitialStartRegister start = Robolectric.buildActivity(InitialStartRegister.class).setup().get();
        assertEquals("認證狀態:已認證", ((TextView) start.findViewById(R.id.start_register_approve_status_textview)).getText().toString());
    }

    /** 使用者認證: a phone, the code the stand-in sent to it, OK. */
    private void verify(InitialStartRegister start, String phone) throws Exception {
        ((EditText) start.findViewById(R.id.start_register_phone_edittext)).setText(phone);
        start.findViewById(R.id.start_register_get_access_code_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("驗證碼寄送成功", dialogText());
        ((EditText) start.findViewById(R.id.start_register_access_code_edittext)).setText(lastSms(phone).getString("OpenCode"));
        start.findViewById(R.id.start_register_conform_access_code_button).performClick();
        settle();
        assertEquals("帳號開通成功", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btndialog_enter).performClick();
    }

    @Test
    public void aPhoneVerifiedAfterOneWasSavedIsTheOneTheReportSettingsShow() throws Exception {
        app.getSharedPreferences("report", 0).edit().putBoolean("inputwarningShowOnce", true).putBoolean("skipRegister", true).commit();
        ActivityController<NpaCallActivity> home = Robolectric.buildActivity(NpaCallActivity.class).setup();
        // 報案資訊設定: a phone saved
        EditPhoneNumberActivity edit = Robolectric.buildActivity(EditPhoneNumberActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.edit_my_phone)).setText(newPhone());
        edit.findViewById(R.id.btnMainRight).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 使用攻略 › 使用者認證: another one verified, then back to the home screen
        home.pause();
        String phone = newPhone();
        verify(Robolectric.buildActivity(InitialStartRegister.class).setup().get(), phone);
        home.resume();

        EditPhoneNumberActivity again = Robolectric.buildActivity(EditPhoneNumberActivity.class).setup().get();
        assertEquals(phone, ((EditText) again.findViewById(R.id.edit_my_phone)).getText().toString());
    }
}
