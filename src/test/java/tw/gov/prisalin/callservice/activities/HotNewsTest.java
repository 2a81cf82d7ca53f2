package tw.gov.prisalin.callservice.activities;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.services.MyFirebaseMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotNewsTest {

    private static final String PAGE = "https://news.example/psnews/News/N2025015";

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Hands a push to the app's messaging service, as the host does, and returns what is posted. */
    private static List<Notification> deliver(String pageUrl) {
        RemoteMessage push = new RemoteMessage("/topics/npanews",
                pageUrl == null ? null : Collections.singletonMap("PAGE_URL", pageUrl),
                new RemoteMessage.Notification("提防假投資詐騙，請撥165查證"));
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push);
        return shadowOf(notifications()).getAllNotifications();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aPushPostsANotificationThatOpensTheNewsListNewestFirstAndItsPage() throws Exception {
        int unread = MyApplication.badgeCount;
        List<Notification> posted = deliver(URLEncoder.encode(PAGE, "UTF-8"));
        assertEquals(1, posted.size());
        assertEquals(unread + 1, MyApplication.badgeCount);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications().getNotificationChannel(posted.get(0).getChannelId()).getImportance());

        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        HotNewsListActivity list = Robolectric.buildActivity(HotNewsListActivity.class, tap).setup().get();
        assertEquals(0, MyApplication.badgeCount);
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(PushNewsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PAGE, page.getStringExtra("PUSH_URL"));

        PushNewsTest.settle();
        ListView rows = (ListView) list.findViewById(R.id.hotnewsList);
        assertEquals(3, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        View last = rows.getAdapter().getView(2, null, rows);
        assertEquals("提防假投資詐騙", text(first, R.id.txv_content));
        assertEquals("2025/02/20", text(first, R.id.txv_pushdate));
        assertEquals("春節返鄉行車安全", text(last, R.id.txv_content));
        assertEquals("2025/01/24", text(last, R.id.txv_pushdate));
        assertEquals(3, HotNewsListActivity.bitmapImg.length);

        // nothing lies beneath a screen a notification opened: back starts the home screen afresh
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(list).getNextStartedActivity();
        assertEquals(NpaCallActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aTapOnANewsRowOpensItsPageInAWebView() throws Exception {
        // a push without a page leaves the user on the list
        Intent tap = shadowOf(deliver(null).get(0).contentIntent).getSavedIntent();
        HotNewsListActivity list = Robolectric.buildActivity(HotNewsListActivity.class, tap).setup().get();
        assertNull(shadowOf(list).getNextStartedActivity());
        PushNewsTest.settle();
        ListView rows = (ListView) list.findViewById(R.id.hotnewsList);
        rows.getAdapter().getView(1, null, rows).performClick();
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals("https://news.example/psnews/News/N2025011", page.getStringExtra("PUSH_URL"));

        MyApplication.badgeCount = 2;
        PushNewsActivity shown = Robolectric.buildActivity(PushNewsActivity.class, page).setup().get();
        WebView web = (WebView) ((ViewGroup) shown.findViewById(R.id.base_web_view_container)).getChildAt(0);
        assertEquals("https://news.example/psnews/News/N2025011", shadowOf(web).getLastLoadedUrl());
        assertEquals(0, MyApplication.badgeCount);
    }

    @Test
    public void offlineThePageWarnsAndLoadsNothing() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PushNewsActivity shown = Robolectric.buildActivity(PushNewsActivity.class, new Intent().putExtra("PUSH_URL", PAGE)).setup().get();
        WebView web = (WebView) ((ViewGroup) shown.findViewById(R.id.base_web_view_container)).getChildAt(0);
        assertNull(shadowOf(web).getLastLoadedUrl());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("請確認網路連線狀態", shadowOf(warning).getMessage().toString());
    }

    @Test
    public void theSettingsSilenceOrStopPushes() {
        NotificationSettingActivity settings = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.notificationSoundCheckBox)).performClick();
        List<Notification> posted = deliver("");
        assertEquals(1, posted.size());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications().getNotificationChannel(posted.get(0).getChannelId()).getImportance());

        ((CheckBox) settings.findViewById(R.id.notificationSwitchCheckBox)).performClick();
        assertEquals(1, deliver("").size());
    }

    @Test
    public void theHomeScreenRegistersThePushTokenWithTheAppServer() throws Exception {
        String token = "fcm:" + System.nanoTime();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
        NpaCallActivity home = Robolectric.buildActivity(NpaCallActivity.class).setup().get();
        PushNewsTest.settle();
        JSONArray kept;
        try (InputStream in = new URL("https://ps.service.example/__stub/records?MethodNM=psPushRegDevice").openStream()) {
            kept = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        int found = 0;
        for (int i = 0; i < kept.length(); i++) {
            if (kept.getJSONObject(i).getString("REGID").equals(token)) {
                assertEquals("166", kept.getJSONObject(i).getString("VERSION"));
                assertEquals("Android", kept.getJSONObject(i).getString("PLATFORM"));
                found++;
            }
        }
        assertEquals(1, found);
        assertTrue(home.getSharedPreferences("NpaCallActivity", Context.MODE_PRIVATE).getBoolean("reg_result", false));
    }
}
