/*
 * Tests the settings screen opened from the main toolbar. openSettings taps the menu item, pauses
 * the main activity and builds ActivitySettings from the intent MainActivity started, returning
 * its PreferenceFragment; click and choosePeriod then tap preference rows and list-dialog items as
 * a user would. Scheduling is checked through the shadow AlarmManager, deletion through the
 * database and files directory, and sorting by resuming the main activity. ServiceTest,
 * MainScreenTest and VersionsTest reuse these helpers and DAY.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

import ru.zentevex.service.NotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zentevex.anybalanceproviderupdater.AppHost.*;

/** The settings screen, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One day in milliseconds; the L on the last factor makes the product a long.
     */
    static final long DAY = 24 * 3600 * 1000L;

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE));
    }

    @Test
    public void choosingAPeriodSchedulesTheCheckAndNeverCancelsIt() {
        PreferenceFragment settings = openSettings(launch());
        long before = System.currentTimeMillis();
        choosePeriod(settings, "1 день");
        // peek leaves the alarm in the shadow's list, so the same call after choosing Никогда
        // shows whether it was removed.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(DAY, alarm.getIntervalMs());
        // The trigger is expected one period after the moment of choosing, so it must lie between
        // before plus a day and now plus a day.
        assertTrue(alarm.getTriggerAtMs() >= before + DAY && alarm.getTriggerAtMs() <= System.currentTimeMillis() + DAY);
        assertEquals(NotificationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("1 день", settings.findPreference("update_period").getSummary());
        assertTrue(settings.findPreference("update_time").isEnabled());

        // Choosing Никогда must remove the alarm, show toast_service_stop and disable update_time.
        choosePeriod(settings, "Никогда");
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(app().getString(R.string.toast_service_stop), toast());
        assertFalse(settings.findPreference("update_time").isEnabled());
    }

    @Test
    public void theUpdateTimeMovesTheStartToThatTimeOfItsDay() {
        PreferenceFragment settings = openSettings(launch());
        choosePeriod(settings, "3 дня");
        // getNextScheduledAlarm takes the alarm out of the list, so the one read after the time is
        // set is the newly scheduled alarm.
        long start = alarms().getNextScheduledAlarm().getTriggerAtMs();
        click(settings, "update_time");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 15);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The expected trigger keeps the day of the old start and sets 08:15:00 on it; for a 3-day
        // start on some day at 14:40, the result is 08:15 of that same day.
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(start);
        expected.set(Calendar.HOUR_OF_DAY, 8);
        expected.set(Calendar.MINUTE, 15);
        expected.set(Calendar.SECOND, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Milliseconds are left as they were in expected, so both sides are cut to whole seconds
        // before comparing.
        assertEquals(expected.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        assertEquals(3 * DAY, alarm.getIntervalMs());
    }

    @Test
    public void deletingAllDataClearsProvidersAndFilesAndGoesBackToTheFirstTab() throws Exception {
        MainActivity activity = withFavourites("НетЛайн");
        // The queued icon fetches are run so that netline.png exists before the deletion and its
        // removal can be observed.
        runIconServices();
        File files = app().getFilesDir();
        waitFor(() -> new File(files, "netline.png").exists());
        PreferenceFragment settings = openSettings(activity);
        click(settings, "delete_data");
        answer(Dialog.BUTTON_POSITIVE);
        assertEquals("0", db("SELECT count(*) FROM providers"));
        assertEquals("0", db("SELECT count(*) FROM categoryes WHERE checked = '1'"));
        assertEquals(app().getString(R.string.toast_all_data_is_deleted), toast());
        // Deletion sends the main pager back to the categories page and finishes the settings
        // activity.
        assertEquals(0, MainActivity.pager.getCurrentItem());
        assertTrue(settings.getActivity().isFinishing());
        // The file is polled for, since it may go after the dialog answer has returned.
        waitFor(() -> !new File(files, "netline.png").exists());
    }

    @Test
    public void aboutShowsTheVersion() {
        PreferenceFragment settings = openSettings(launch());
        click(settings, "about_program");
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Версия: 1.0", ((TextView) about.findViewById(R.id.tVersion)).getText().toString());
    }

    @Test
    public void favouritesAreSortedByNameWhenTheSettingIsOn() throws Exception {
        MainActivity activity = withFavourites("НетЛайн", "Связь Мобайл");
        // Without sorting, the later-marked Связь Мобайл is in row 0.
        assertEquals("Связь Мобайл", rowText(activity, "Связь Мобайл", R.id.textProvName));
        assertEquals(0, row(activity, "Связь Мобайл"));
        PreferenceFragment settings = openSettings(activity);
        click(settings, "favorite_sort");
        // Finishing settings and resuming the main activity by hand stands for the user returning;
        // the list is expected in the new order afterwards.
        settings.getActivity().finish();
        main.resume();
        // Sorted by name, НетЛайн comes first because Н precedes С.
        assertEquals(0, row(activity, "НетЛайн"));
    }

    @Test
    public void testModeOffersTheShortPeriods() {
        MainActivity activity = launch();
        MainActivity.TEST_MODE = true;
        PreferenceFragment settings = openSettings(activity);
        // Test mode offers ten period entries; 300,000 ms below is the five minutes chosen.
        assertEquals(10, ((android.preference.ListPreference) settings.findPreference("update_period")).getEntries().length);
        choosePeriod(settings, "5 минут");
        assertEquals(300_000, alarms().getNextScheduledAlarm().getIntervalMs());
    }

    /** Menu "settings" on the main screen, and the screen that it starts. */
    static PreferenceFragment openSettings(MainActivity activity) {
        menu(activity, R.id.settings);
        // main refers to the activity of the last launch, so openSettings must follow a launch of
        // the same activity.
        main.pause();
        // Robolectric records startActivity instead of running it, so the started intent is taken
        // from the shadow and built into an activity here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivitySettings screen = Robolectric.buildActivity(ActivitySettings.class, started).setup().get();
        idle();
        // The fragment is looked up in the content container of ActivitySettings.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A tap on the preference's row. */
    static void click(PreferenceFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // A null view is enough for the preference list's click handling; every row whose key
            // matches is clicked, and an unknown key clicks nothing.
            if (key.equals(((Preference) rows.getItem(i)).getKey())) list.performItemClick(null, i, 0);
        }
        idle();
    }

    static void choosePeriod(PreferenceFragment settings, String period) {
        click(settings, "update_period");
        // choose taps the matching entry in the list dialog that update_period opens; an unknown
        // period name leaves the setting unchanged.
        choose(period);
    }
}
