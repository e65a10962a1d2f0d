/*
 * Exercises the settings screen. It covers showing the saved alarm time, state, colour and page;
 * storing spinner choices; the buttons that schedule and cancel the repeating alarm; recording and
 * playing back the file the alarm can use; the sample buttons; and releasing the recorder and
 * players when the screen goes away. MediaPlayers are collected as they are created, and the
 * recorder is read from the activity's mRecorder field, so tests check their shadows' states
 * directly.
 */
package tv.iam.magicalwatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NextActivityTest {
    private final SharedPreferences pref =
            RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The same recording path the alarm service plays when alarm_set0 is "off".
     */
    private final File recording = new File(Environment.getExternalStorageDirectory(), "mousou2/t.3gp");

    @Before
    public void sounds() {
        // Any source plays for 500 ms with no preparation delay, so one idle second carries a
        // player to completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private NextActivity open() {
        return Robolectric.buildActivity(NextActivity.class).setup().get();
    }

    private String text(NextActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int art(NextActivity activity, int id) {
        // Returns the resource the view's background drawable was created from, which tells which
        // button art is shown.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private void putRecording() throws Exception {
        recording.getParentFile().mkdirs();
        // Puts three bytes at the recording path so the copy and playback code has a non-empty
        // file to work on.
        Files.write(recording.toPath(), new byte[] {1, 2, 3});
    }

    @Test
    public void openingShowsSavedSettings() {
        NextActivity activity = open();
        // The defaults when nothing is stored are 00:00 and the unset-alarm label.
        assertEquals("00:00", text(activity, R.id.TextView03));
        assertEquals("アラーム未設定", text(activity, R.id.TextView02));

        pref.edit().putInt("mHour", 7).putInt("mMinute", 5).putString("alarm", "on")
                .putString("alarm_color", "水").putString("gamen", "画面３").commit();
        activity = open();
        // Hour and minute are zero-padded here, so 7 and 5 give "07:05", unlike the unpadded
        // time_string.
        assertEquals("07:05", text(activity, R.id.TextView03));
        assertEquals("アラームＯＮ", text(activity, R.id.TextView02));
        assertEquals("水", ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItem());
        assertEquals("画面３", ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItem());

        pref.edit().putString("alarm", "off").commit();
        // The three labels follow the alarm value: absent, "on" or "off".
        assertEquals("アラームＯＦＦ", text(open(), R.id.TextView02));
    }

    @Test
    public void spinnersStoreColourAndPage() {
        NextActivity activity = open();
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(4);
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(1);
        // Selection callbacks arrive through the main looper, so it is idled before the
        // preferences are read.
        ShadowLooper.idleMainLooper();
        assertEquals("青", pref.getString("alarm_color", ""));
        assertEquals("画面２", pref.getString("gamen", ""));
    }

    @Test
    public void alarmButtonsSetAndCancelTheRepeatingAlarm() {
        NextActivity activity = open();
        ShadowAlarmManager am = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Storing pflg as "on" beforehand shows that the set button resets it.
        pref.edit().putString("pflg", "on").commit();
        activity.findViewById(R.id.alarm_set).performClick();
        assertEquals("アラームＯＮ", text(activity, R.id.TextView02));
        assertEquals("on", pref.getString("alarm", ""));
        assertEquals("off", pref.getString("pflg", ""));
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The alarm repeats every 1000 ms on elapsed time, wakes the device, and fires the alarm
        // service rather than an activity or broadcast.
        assertEquals(1000, alarm.interval);
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(AlarmService_Service.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        activity.findViewById(R.id.alarm_stop).performClick();
        assertEquals("アラームＯＦＦ", text(activity, R.id.TextView02));
        assertEquals("off", pref.getString("alarm", ""));
        // Stop cancels the same PendingIntent, leaving nothing scheduled.
        assertTrue(am.getScheduledAlarms().isEmpty());
    }

    @Test
    public void recordButtonRecordsAndKeepsACopy() throws Exception {
        NextActivity activity = open();
        activity.findViewById(R.id.ch1).performClick();
        // The recorder is read by reflection through the field mRecorder.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        // Output goes to the path the alarm service plays from.
        assertEquals(recording.getAbsolutePath(), recorder.getOutputPath());
        assertEquals("録音開始", text(activity, R.id.ch3));
        assertEquals(R.drawable.btn_rec_on_img2, art(activity, R.id.ch1));

        // The file is written after recording starts and before the stop click, which is where the
        // copy is made.
        putRecording();
        activity.findViewById(R.id.ch1).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // The pattern needs at least one digit, so t.3gp itself is excluded and only the copy
        // matches.
        File[] copies = recording.getParentFile().listFiles((dir, name) -> name.matches("t\\d+\\.3gp"));
        assertEquals(1, copies.length);
        File copy = copies[0];
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(copy.toPath()));
        // alarm_set0 "off" is what makes the alarm service pick the recording over a sample.
        assertEquals("off", pref.getString("alarm_set0", ""));
        assertEquals("録音終了", text(activity, R.id.ch3));
        assertEquals(R.drawable.btn_rec_off_img2, art(activity, R.id.ch1));
    }

    /** A device's recorder throws from stop when no audio was captured yet. */
    @Implements(MediaRecorder.class)
    public static class ShadowEmptyRecorder extends ShadowMediaRecorder {
        /**
         * Throws from stop so the test can check that the screen still releases the recorder and
         * updates its label when stop fails.
         */
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = ShadowEmptyRecorder.class)
    public void stoppingBeforeAnyAudioReleasesTheRecorder() {
        NextActivity activity = open();
        activity.findViewById(R.id.ch1).performClick();
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mRecorder"));
        activity.findViewById(R.id.ch1).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals("録音終了", text(activity, R.id.ch3));
    }

    @Test
    public void leavingReleasesTheRecorderAndPlayers() {
        ActivityController<NextActivity> controller = Robolectric.buildActivity(NextActivity.class).setup();
        NextActivity activity = controller.get();
        // Starts a sample player as well, so destroy must release both the recorder and the
        // players.
        button(activity.findViewById(android.R.id.content), "サンプル２").performClick();
        activity.findViewById(R.id.ch1).performClick();
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mRecorder"));
        controller.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        for (ShadowMediaPlayer player : players) {
            // END is the state a player reaches after release().
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    @Test
    public void playButtonPlaysTheRecordingUntilItEnds() throws Exception {
        NextActivity activity = open();
        activity.findViewById(R.id.ch2).performClick();
        // With no recording file, the play button creates no player.
        assertTrue(players.isEmpty());

        // A fresh activity, so state from the click above does not carry over.
        activity = open();
        putRecording();
        activity.findViewById(R.id.ch2).performClick();
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(activity, Uri.fromFile(recording)), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("録音再生", text(activity, R.id.ch4));
        assertEquals(R.drawable.btn_stop2_img2, art(activity, R.id.ch2));

        // One second passes the 500 ms duration, so completion fires: the player is released, the
        // label changes and the play art returns.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals("再生終了", text(activity, R.id.ch4));
        assertEquals(R.drawable.btn_play_img2, art(activity, R.id.ch2));

        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.fromFile(recording)), new IOException());
        activity.findViewById(R.id.ch2).performClick();
        // The label switches to the playing text even when setDataSource throws, and the exception
        // does not escape the click.
        assertEquals("録音再生", text(activity, R.id.ch4));
    }

    /**
     * Depth-first search for the first Button whose text equals word exactly. It returns null when
     * none matches, which would then fail at performClick.
     */
    private Button button(ViewGroup group, String word) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && word.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            // Recurses into each nested group before moving on to the next sibling.
            Button inside = child instanceof ViewGroup ? button((ViewGroup) child, word) : null;
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }

    @Test
    public void sampleButtonsPlayAndChooseTheirSound() throws Exception {
        NextActivity activity = open();
        ViewGroup root = activity.findViewById(android.R.id.content);
        String[][] samples = {{"サンプル２", "sample2"}, {"サンプル３", "sample3"}, {"サンプル４", "sample4"}};
        int[] sounds = {R.raw.ruta, R.raw.horikawa, R.raw.volte};
        for (int i = 0; i < samples.length; i++) {
            button(root, samples[i][0]).performClick();
            ShadowMediaPlayer player = players.get(i);
            assertEquals(sounds[i], player.getSourceResId());
            // Confirms the raw resource file itself is non-empty, which the player shadow's state
            // does not show.
            assertTrue(activity.getResources().openRawResourceFd(sounds[i]).getLength() > 0);
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            // Each sample writes its name to both alarm_set and imgname and sets alarm_set0 to
            // "on"; these are the values the alarm service reads.
            assertEquals(samples[i][1], pref.getString("alarm_set", ""));
            assertEquals(samples[i][1], pref.getString("imgname", ""));
            assertEquals("on", pref.getString("alarm_set0", ""));
        }
        // Pressing a later sample has released the first player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void optionsMenuGoesBackToTop() {
        NextActivity activity = open();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("TOPへ戻る", menu.getItem(0).getTitle());
        // The single menu item finishes the screen.
        activity.onOptionsItemSelected(menu.getItem(0));
        assertTrue(activity.isFinishing());
    }
}
