package utility.radio;

import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.prisalin.speedcam.SpeedcamTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import tw.gov.prisalin.callservice.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioStreamsActivity2Test {

    /**
     * The device's media player opens a station whose HLS playlist the server serves; live, it has
     * no end (an hour here).
     */
    private static void playable(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            if (new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("#EXTM3U")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
            }
        }
    }

    @Test
    public void thePoliceRadioItemPlaysAStationsHlsStreamAndPausesIt() throws Exception {
        RadioStreamsActivity2 radio = Robolectric.buildActivity(RadioStreamsActivity2.class, SpeedcamTest.tapOnHome("收聽警廣")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = (TextView) radio.findViewById(R.id.statusText);
        assertEquals("請選擇以上電台 ...", status.getText().toString());

        playable(radio.stations[1]);
        ListView list = (ListView) radio.findViewById(R.id.radioslist);
        list.performItemClick(list.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("播放中", status.getText().toString());
        assertTrue(RadioStreamsActivity2.player.isPlaying());

        radio.findViewById(R.id.imageButton).performClick();
        assertEquals("暫停", status.getText().toString());
        assertFalse(RadioStreamsActivity2.player.isPlaying());
    }

    @Test
    public void aStationStoppedByARingingPhonePlaysAgainWhenTapped() throws Exception {
        RadioStreamsActivity2 radio = Robolectric.buildActivity(RadioStreamsActivity2.class, SpeedcamTest.tapOnHome("收聽警廣")).setup().get();
        playable(radio.stations[1]);
        ListView list = (ListView) radio.findViewById(R.id.radioslist);
        list.performItemClick(list.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(radio.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "0800000123");

        list.performItemClick(list.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RadioStreamsActivity2.player.isPlaying());
    }

    /** The player and the chosen station are static: the next test starts with nothing chosen. */
    @After
    public void stopThePlayer() {
        if (RadioStreamsActivity2.player != null) {
            RadioStreamsActivity2.player.release();
            RadioStreamsActivity2.player = null;
        }
        RadioStreamsActivity2.playing = false;
        RadioStreamsActivity2.storedRadioItem = -1;
    }
}
