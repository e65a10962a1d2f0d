/*
 * Starts the alarm service through onCreate with preferences written beforehand, then checks which
 * sound it plays, when it plays nothing, and that it stops itself. A create listener collects
 * every MediaPlayer the service makes, so each test reads the newest one. The pflg preference
 * reads "on" while a sound plays, and it must be back at "off" before the service will play again.
 */
package tv.iam.magicalwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    private final SharedPreferences pref =
            RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void sounds() {
        // Every source reports 500 ms of audio and no preparation delay, so any data source is
        // accepted and playback completes once the looper runs past 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Starts the service with time_string at the current time, as MainActivity's onTimeSet stores it. */
    private AlarmService_Service startAtSetTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Hour and minute are joined without zero padding, so 7:05 gives "7:5". The time is taken
        // when this is called, so it matches the minute the service reads on create.
        pref.edit().putString("time_string", c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE)).commit();
        // Only create() is driven, so anything played must start from onCreate.
        return Robolectric.buildService(AlarmService_Service.class).create().get();
    }

    private ShadowMediaPlayer lastPlayed() {
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        return player;
    }

    @Test
    public void playsTheChosenSoundAtTheSetTime() {
        pref.edit().putString("alarm_set0", "on").putString("alarm_set", "sample3").commit();
        startAtSetTime();
        // "sample3" in alarm_set selects the horikawa raw sound.
        assertEquals(R.raw.horikawa, lastPlayed().getSourceResId());
        assertEquals("on", pref.getString("pflg", ""));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With 500 ms of media, one idle second reaches completion, and after that pflg is back to
        // "off".
        assertEquals("off", pref.getString("pflg", ""));
    }

    @Test
    public void choosesRecordingOrSampleByAlarmSet0() throws Exception {
        File recording = new File(Environment.getExternalStorageDirectory(), "mousou2/t.3gp");
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), new byte[] {1, 2, 3});
        pref.edit().putString("alarm_set0", "off").commit();
        AlarmService_Service service = startAtSetTime();
        assertEquals(DataSource.toDataSource(service, Uri.fromFile(recording)), lastPlayed().getDataSource());
        // From here on, setDataSource fails with IOException for the same recording. The restart
        // below passes as long as that failure does not escape onCreate.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service, Uri.fromFile(recording)), new IOException());
        pref.edit().putString("pflg", "off").commit();
        startAtSetTime();

        // The recording is still on disk, yet with alarm_set0 removed the sample named in imgname
        // plays.
        pref.edit().remove("alarm_set0").putString("imgname", "sample4").putString("pflg", "off").commit();
        startAtSetTime();
        assertEquals(R.raw.volte, lastPlayed().getSourceResId());

        // An empty imgname falls back to the ruta sound.
        pref.edit().putString("imgname", "").putString("pflg", "off").commit();
        startAtSetTime();
        assertEquals(R.raw.ruta, lastPlayed().getSourceResId());
    }

    @Test
    public void playsNothingAtAnotherTimeOrWhilePlaying() {
        pref.edit().putString("alarm_set0", "on").putString("pflg", "on").commit();
        startAtSetTime();
        assertTrue(players.isEmpty());

        // Hour 25 never equals HOUR_OF_DAY, which runs from 0 to 23, so no minute matches.
        pref.edit().putString("pflg", "off").putString("time_string", "25:0").commit();
        Robolectric.buildService(AlarmService_Service.class).create();
        assertTrue(players.isEmpty());
    }

    @Test
    public void stopsItselfAboutTwoSecondsLater() throws Exception {
        AlarmService_Service service = startAtSetTime();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Waits on the real clock, up to 50 × 100 ms = 5 s, without ever idling the main looper.
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
