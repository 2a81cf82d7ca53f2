package tw.gov.prisalin.callservice.activities;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.prisalin.speedcam.SpeedcamTest;
import com.rendanix.pbs.PBS_LostThing;
import com.rendanix.pbs.PBS_Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import tw.gov.prisalin.callservice.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station list player, its stations streamed by the local stand-in server and decoded by the
 * stand-in of the engine's native library. The tests that play share one configuration: a JVM
 * loads that library into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioStreamsActivityTest {

    /** PCM bytes the device has played. */
    private final AtomicLong played = new AtomicLong();

    @Before
    public void setUp() {
        RadioStreamsActivity.playing = false;
        RadioStreamsActivity.radio = null;
        RadioStreamsActivity.storedRadioItem = -1;
        NpaCallActivity.locationB = null;
        // the device plays what is written to an AudioTrack in real time
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.addAndGet(data.length);
            try {
                Thread.sleep(data.length * 1000L / (2L * format.getChannelCount() * format.getSampleRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** 服務 → 警廣協尋遺失物, whose 警察廣播電臺 button opens the police broadcasting hub, and its 收聽警廣. */
    private RadioStreamsActivity open() {
        NpaFootprintService services = Robolectric.buildActivity(NpaFootprintService.class).setup().get();
        services.onCall_helpfindstuff(null);
        PBS_LostThing form = Robolectric.buildActivity(PBS_LostThing.class, shadowOf(services).getNextStartedActivity()).setup().get();
        form.findViewById(R.id.btnMainLeft).performClick();
        Intent hubIntent = shadowOf(form).getNextStartedActivity();
        assertEquals(PBS_Main.class.getName(), hubIntent.getComponent().getClassName());
        PBS_Main hub = Robolectric.buildActivity(PBS_Main.class, hubIntent).setup().get();
        SpeedcamTest.withText(hub.getWindow().getDecorView(), "收聽警廣").performClick();
        Intent opened = shadowOf(hub).getNextStartedActivity();
        // the form cleared the task: the hub's 警政服務 button opens the home screen
        hub.findViewById(R.id.btnMainLeft).performClick();
        assertEquals(NpaCallActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        RadioStreamsActivity radio = Robolectric.buildActivity(RadioStreamsActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return radio;
    }

    /** Lets the radio's threads and the stand-in server work until the status reads text. */
    private static void waitFor(TextView status, String text) throws InterruptedException {
        for (int i = 0; i < 150 && !text.equals(status.getText().toString()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(text, status.getText().toString());
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void tap(RadioStreamsActivity radio, int station) {
        ListView list = (ListView) radio.findViewById(R.id.radioslist);
        list.performItemClick(list.getChildAt(station), station, 0);
    }

    @Test
    public void tappingAStationPlaysItAndPauseStopsIt() throws Exception {
        RadioStreamsActivity radio = open();
        TextView status = (TextView) radio.findViewById(R.id.statusText);
        tap(radio, 1);
        waitFor(status, "播放中");
        assertTrue(played.get() > 0);

        radio.findViewById(R.id.imageButton).performClick();
        assertEquals("已停止", status.getText().toString());
        settle();
        assertFalse(RadioStreamsActivity.radio.isPlaying());
        long stoppedAt = played.get();
        settle();
        assertEquals(stoppedAt, played.get());
    }

    @Test
    public void theDevicesLocationPicksItsStationAndARingingPhonePausesIt() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.1477); // in 臺中市
        here.setLongitude(120.6736);
        here.setTime(System.currentTimeMillis());
        NpaCallActivity.locationB = here;
        RadioStreamsActivity radio = open();
        // the host runs the address lookup the screen starts
        Application app = RuntimeEnvironment.getApplication();
        Intent lookup = shadowOf(app).getNextStartedService();
        Robolectric.buildService(tw.gov.prisalin.callservice.services.AsynGoogleAddressService.class, lookup)
                .create().startCommand(0, 1);
        TextView status = (TextView) radio.findViewById(R.id.statusText);
        waitFor(status, "播放中");
        assertEquals(3, RadioStreamsActivity.storedRadioItem); // 臺中分臺

        shadowOf(app.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "0800000123");
        assertEquals("已停止", status.getText().toString());
        settle();
        assertFalse(RadioStreamsActivity.radio.isPlaying());
    }

    @Test
    public void aStationThatCannotBeReachedReportsAPlayingError() throws Exception {
        RadioStreamsActivity radio = open();
        radio.stations[2] = "mms://media.pbs.gov.tw/SCS-CLOSED";
        tap(radio, 2);
        waitFor((TextView) radio.findViewById(R.id.statusText), "播放錯誤");
        assertFalse(RadioStreamsActivity.radio.isPlaying());
    }
}
