package tw.gov.prisalin.callservice.sip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravaza.util.TripleDesEncryptDecrypt;
import com.prisalin.speedcam.SpeedcamTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import tw.com.zaldavan.SipLib;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.ChatMsgEntity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import tw.gov.prisalin.callservice.activities.NpaTBSettings;
import utility.sidemenuandsettinglist.DirectObjectSingleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoReportTest {

    private NpaCallActivity home;

    /** The home screen, with the device at the given place and a registered phone number. */
    private void startHome(double latitude, double longitude) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.CALL_PHONE");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        app.getSharedPreferences("report", 0).edit().putBoolean("inputwarningShowOnce", true).putString("my_name", "王小明")
                .putString("my_phone", TripleDesEncryptDecrypt.cryptoEncrypt("0912345678")).commit();
        home = Robolectric.buildActivity(NpaCallActivity.class).setup().get();
        settle();
    }

    /** Taps 視訊報案 on the home screen and shows the map screen it opens. */
    private MapActivity openVideoReport() throws Exception {
        int position = -1;
        for (int i = 0; i < DirectObjectSingleton.arrayListContent.size(); i++) {
            if (DirectObjectSingleton.arrayListContent.get(i).get("itemName").equals("視訊報案")) {
                position = i;
            }
        }
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.npaCallGrid);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        return show(MapActivity.class, shadowOf(home).getNextStartedActivity());
    }

    private static <T extends Activity> T show(Class<T> screen, Intent intent) throws Exception {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets the geocoding (a real thread to the local stand-in) and the SIP core's events arrive. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private static void tap(Activity activity, String label) {
        View button = SpeedcamTest.withText(activity.getWindow().getDecorView(), label);
        assertTrue(label, button != null && button.isShown());
        button.performClick();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textMainTitle)).getText().toString();
    }

    private static ChatMsgEntity lastChatLine(Activity call, int fromEnd) {
        ListView chat = (ListView) call.findViewById(R.id.chat_listview);
        return (ChatMsgEntity) chat.getAdapter().getItem(chat.getAdapter().getCount() - 1 - fromEnd);
    }

    @Test
    public void inAServedCityTheCallCarriesThePhoneAndPositionChatsAndEndsInATranscript() throws Exception {
        startHome(25.0375, 121.5637);
        MapActivity map = openVideoReport();
        assertEquals("您位於臺北市", title(map));
        tap(map, "撥打");
        CallActivity call = show(CallActivity.class, shadowOf(map).getNextStartedActivity());

        LinphoneCall sipCall = SipLib.getInstance().getCall();
        assertEquals("11063000", sipCall.getRemoteAddress().getUserName());
        String invite = sipCall.getCurrentParamsCopy().getCustomBody();
        assertTrue(invite, invite.startsWith("<NEWSIPCALL><TEL>0912345678</TEL><REMARK>來話者：王小明，</REMARK><AREA>63000</AREA>"));
        assertTrue(invite, invite.contains("<X>121.5637</X><Y>25.0375</Y>"));
        assertTrue(sipCall.getSentInfoMessages().get(0).getContent().getDataAsString().startsWith("<LOCATIONUPDATE><X>121.5637</X><Y>25.0375</Y>"));
        assertEquals("已接通", lastChatLine(call, 0).getMessage());

        tap(call, "文字");
        ((EditText) call.findViewById(R.id.edit_message)).setText("我需要救護車");
        tap(call, "傳送");
        settle();
        assertFalse(lastChatLine(call, 1).getMsgType());
        assertEquals("我需要救護車", lastChatLine(call, 1).getMessage());
        assertTrue(lastChatLine(call, 0).getMsgType());
        assertEquals("受理員警已收到：「我需要救護車」，請保持通話。", lastChatLine(call, 0).getMessage());

        tap(call, "結束");
        confirm();
        settle();
        assertFalse(SipLib.getInstance().isInCall());
        assertEquals("對談紀錄", title(call));
        assertEquals("通話結束，請按返回鍵結束", lastChatLine(call, 0).getMessage());
        assertEquals(View.VISIBLE, call.findViewById(R.id.layout_chat).getVisibility());
    }

    @Test
    public void pausingTheVideoStopsTheCameraUntilItIsResumed() throws Exception {
        startHome(25.0375, 121.5637);
        MapActivity map = openVideoReport();
        tap(map, "撥打");
        CallActivity call = show(CallActivity.class, shadowOf(map).getNextStartedActivity());
        LinphoneCall sipCall = SipLib.getInstance().getCall();

        call.findViewById(R.id.video_switch).performClick();
        assertEquals("視訊已經暫停傳送", ShadowToast.getTextOfLatestToast());
        assertFalse(sipCall.cameraEnabled());
        call.findViewById(R.id.video_switch).performClick();
        assertTrue(sipCall.cameraEnabled());
        tap(call, "掛斷");
    }

    @Test
    public void inAnUnservedAreaTheScreenOffers110AndTheHomeScreenDialsIt() throws Exception {
        startHome(26.1578, 119.9519);
        MapActivity map = openVideoReport();
        assertEquals("您位於連江縣", title(map));
        tap(map, "撥打");
        assertEquals("您所在地區不支援網路報案\n請使用內建電話報案", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(map).getNextStartedActivity());

        tap(map, "110電話報案");
        confirm();
        assertTrue(map.isFinishing());
        shadowOf(home).receiveResult(new Intent(home, MapActivity.class), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:110", dial.getDataString());
    }

    @Test
    public void anUnresolvedPlaceOffersTheCitiesAndMarksThoseWithoutADesk() throws Exception {
        startHome(21.0, 118.0);
        MapActivity map = openVideoReport();
        assertEquals("無法解析所在縣市", title(map));
        tap(map, "撥打");
        AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("臺北市", cities.getListView().getAdapter().getItem(1));
        assertEquals("連江縣  (暫不支援)", cities.getListView().getAdapter().getItem(21));
        shadowOf(cities).clickOnItem(1);
        CallActivity call = show(CallActivity.class, shadowOf(map).getNextStartedActivity());
        assertEquals("11063000", SipLib.getInstance().getCall().getRemoteAddress().getUserName());
        tap(call, "掛斷");
    }

    @Test
    public void testModeFromTheGuideCallsTheTestDeskUnderAWatermark() throws Exception {
        startHome(25.0375, 121.5637);
        ActivityController<NpaTBSettings> guide = Robolectric.buildActivity(NpaTBSettings.class).setup();
        guide.get().onBtnTestmodeClicked(null);
        guide.pause().stop();
        MapActivity map = show(MapActivity.class, shadowOf(guide.get()).getNextStartedActivity());
        assertEquals(View.VISIBLE, map.findViewById(R.id.tv_testmode).getVisibility());
        tap(map, "撥打");
        CallActivity call = show(CallActivity.class, shadowOf(map).getNextStartedActivity());
        assertEquals(View.VISIBLE, call.findViewById(R.id.tv_testmode).getVisibility());
        assertEquals("NPA_110_Test", SipLib.getInstance().getCall().getRemoteAddress().getUserName());
        tap(call, "掛斷");
        assertFalse(SipLib.getInstance().isInCall());
    }
}
