package tw.gov.prisalin.callservice.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import tw.gov.prisalin.callservice.R;
import utility.webview.UnitedCustomWebContent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNewsTest {

    /** Lets the downloads (real threads talking to the local stand-in) finish and post back. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    @Test
    public void thePagerShowsTheServedPushNewsAndATapOpensItsPage() throws Exception {
        NpaCallActivity activity = Robolectric.buildActivity(NpaCallActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.npaCallPushNews);
        // the bundled list holds one item; the stand-in serves three
        settle();
        assertEquals(3, pager.getAdapter().getCount());

        FrameLayout host = new FrameLayout(activity);
        View pushPage = (View) pager.getAdapter().instantiateItem(host, 1);
        assertEquals("165反詐騙提醒", ((TextView) pushPage.findViewById(R.id.viewAdapterTextTitleView)).getText().toString().trim());
        pushPage.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnitedCustomWebContent.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.agency.example/push/1002", opened.getStringExtra("url"));
        UnitedCustomWebContent page = Robolectric.buildActivity(UnitedCustomWebContent.class, opened).setup().get();
        WebView web = (WebView) page.findViewById(R.id.united_custom_webview);
        assertEquals("https://www.agency.example/push/1002", shadowOf(web).getLastLoadedUrl());
    }
}
