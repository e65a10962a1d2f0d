/*
 * Exercises the main screen. It covers the animation and clock colour chosen from stored
 * preferences, the menu button's dialog and the options menu that set the alarm time and open the
 * settings and links screens, the exit confirmation that cancels the repeating alarm, and shake
 * detection. Several tests check that launching, or opening the time picker, resets pflg to "off".
 */
package tv.iam.magicalwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Menu;
import android.widget.DigitalClock;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Uses the same file name and mode the screens read, so values written here reach the
     * activity. Each test starts with nothing stored, which the default cases rely on.
     */
    private final SharedPreferences pref =
            RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);

    private MainActivity launch() {
        // setup() runs create, start, post-create and resume and makes the window visible, so
        // everything done on launch has already happened.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void assertPage(MainActivity activity, int anim, int color) {
        // The background must be an AnimationDrawable inflated from the given anim resource and
        // already running; the cast fails otherwise.
        AnimationDrawable page = (AnimationDrawable) activity.findViewById(R.id.choice_image).getBackground();
        assertEquals(anim, shadowOf(page).getCreatedFromResId());
        assertTrue(page.isRunning());
        assertEquals(color, ((DigitalClock) activity.findViewById(R.id.DigitalClock)).getCurrentTextColor());
    }

    @Test
    public void launchShowsSavedColourAndPage() {
        pref.edit().putString("pflg", "on").commit();
        MainActivity activity = launch();
        // With no alarm_color or gamen stored, the defaults are anime0 and a red clock.
        assertPage(activity, R.anim.anime0, Color.RED);
        assertEquals("off", pref.getString("pflg", ""));
        LinearLayout slot = activity.findViewById(R.id.admob);
        assertTrue(slot.getChildAt(0) instanceof AdView);

        // These are written after the first launch, so only the second launch below sees them.
        pref.edit().putString("alarm_color", "青").putString("gamen", "画面２").commit();
        assertPage(launch(), R.anim.anime01, Color.BLUE);
    }

    @Test
    public void menuSetsTimeAndOpensScreens() {
        MainActivity activity = launch();
        // Set after launch, because launching has already turned pflg off; the time-picker item
        // must turn it off again.
        pref.edit().putString("pflg", "on").commit();
        activity.findViewById(R.id.menubtn).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        assertEquals("アラーム時刻設定,アラーム設定,関連リンク", String.join(",", items));

        shadowOf(menu).clickOnItem(0);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Nothing is stored for mHour or mMinute, so the picker opens at 0:00.
        assertEquals(0, (int) picker.getTimePicker().getHour());
        assertEquals(0, (int) picker.getTimePicker().getMinute());
        assertEquals("off", pref.getString("pflg", ""));
        picker.updateTime(21, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // time_string is kept unpadded ("21:5"), while hour and minute are also stored as ints,
        // which is where the picker reopens.
        assertEquals("21:5", pref.getString("time_string", ""));
        assertEquals(21, pref.getInt("mHour", -1));
        assertEquals(5, pref.getInt("mMinute", -1));

        activity.findViewById(R.id.menubtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(NextActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        activity.findViewById(R.id.menubtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(link.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuDoesTheSame() {
        MainActivity activity = launch();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("アラーム時刻設定", menu.getItem(0).getTitle());
        pref.edit().putInt("mHour", 7).putInt("mMinute", 30).putString("pflg", "on").commit();
        activity.onOptionsItemSelected(menu.getItem(0));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens at the stored 7:30.
        assertEquals(7, (int) picker.getTimePicker().getHour());
        assertEquals(30, (int) picker.getTimePicker().getMinute());
        assertEquals("off", pref.getString("pflg", ""));

        assertEquals("アラーム設定", menu.getItem(1).getTitle());
        activity.onOptionsItemSelected(menu.getItem(1));
        assertEquals(NextActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // This third title differs from the dialog's third item, yet it opens the same links
        // screen.
        assertEquals("おすすめアプリ", menu.getItem(2).getTitle());
        activity.onOptionsItemSelected(menu.getItem(2));
        assertEquals(link.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitAsksThenCancelsTheAlarm() {
        MainActivity activity = launch();
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // A service PendingIntent for AlarmService_Service, which the exit path must cancel. Equal
        // intents with an equal request code give the same PendingIntent, and that is how a cancel
        // finds it.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 1000,
                PendingIntent.getService(activity, 0, new Intent(activity, AlarmService_Service.class), 0));
        pref.edit().putString("alarm", "on").commit();

        // finish() is intercepted: it shows a confirmation dialog instead of finishing at once.
        activity.finish();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("終了確認", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks reach their listeners through a message on the main looper, so the
        // looper must be idled before checking the outcome.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        activity.finish();
        // The second finish() is answered through the dialog captured on the first call.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertEquals("off", pref.getString("alarm", ""));
        assertEquals("アラーム終了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningFromSettingsReloadsColourAndPage() {
        MainActivity activity = launch();
        activity.findViewById(R.id.menubtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        pref.edit().putString("alarm_color", "水").putString("gamen", "画面３").commit();
        // A cancelled result still reloads the colour and page, so the reload does not depend on
        // RESULT_OK.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertPage(activity, R.anim.anime02, Color.CYAN);
    }

    @Test
    public void shakeCountsStrongReadingsAcrossCalls() {
        MainActivity activity = launch();
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The magnitude is √(30²+30²+20²) = √2200 ≈ 46.9, far above the calm reading of about 9.8,
        // which is gravity alone.
        SensorEventBuilder strong = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {30, 30, 20});
        SensorEventBuilder calm = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, 0, 9.8f});
        for (int i = 0; i < 10; i++) {
            // Calm readings between strong ones do not reset the count: the first ten strong
            // readings return false and the eleventh returns true.
            assertFalse(activity.ShakeDiterm(strong.build()));
            assertFalse(activity.ShakeDiterm(calm.build()));
        }
        assertTrue(activity.ShakeDiterm(strong.build()));
        // The next strong reading is false again, so the count restarts after a detection.
        assertFalse(activity.ShakeDiterm(strong.build()));
    }

    @Test
    public void closingStopsListeningToTheAccelerometer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before setup() so the activity finds one to register with;
        // the activity itself becomes the listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller.setup();
        assertTrue(shadowOf(sensors).hasListener(controller.get()));
        controller.destroy();
        assertFalse(shadowOf(sensors).hasListener(controller.get()));
    }
}
