/*
 * Exercises the background update check and its notification. A daily period chosen in the
 * settings schedules an alarm; the alarm's PendingIntent is replayed into NotificationService,
 * which posts notification 101, and its two actions are replayed into GetFilesProvidersService or
 * NotifyActivityHandler. Download progress is read from notification 120, and results from the
 * database and the Download folder, which is created before each test. The last test sends a boot
 * broadcast and checks how the stored start and the alarm are recomputed.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import ru.zentevex.service.GetFilesProvidersService;
import ru.zentevex.service.NotificationDialog;
import ru.zentevex.service.NotificationService;
import ru.zentevex.service.NotifyActivityHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zentevex.anybalanceproviderupdater.AppHost.*;

/** The scheduled check, its notification and its actions, and the boot. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    File downloads;

    @Before
    public void deviceStorage() {
        downloads = downloads();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE));
    }

    /**
     * Robolectric keeps the Intent inside each PendingIntent, so the tests start the target
     * component themselves instead of sending the PendingIntent.
     */
    static Intent sent(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /** Favourites, a daily check chosen in the settings, and the alarm fired by the system. */
    static Notification scheduledCheck() throws InterruptedException {
        MainActivity activity = withFavourites("НетЛайн", "Связь Мобайл");
        SettingsTest.choosePeriod(SettingsTest.openSettings(activity), "1 день");
        ShadowAlarmManager.ScheduledAlarm alarm = SettingsTest.alarms().getNextScheduledAlarm();
        // Alarms are not fired here, so the scheduled operation's intent is started by hand;
        // startCommand passes no flags and start id 1.
        Robolectric.buildService(NotificationService.class, sent(alarm.operation)).create().startCommand(0, 1);
        // The notification arrives later, so waitFor keeps idling the looper until id 101 exists.
        waitFor(() -> notifications().getNotification(101) != null);
        return notifications().getNotification(101);
    }

    @Test
    public void theScheduledCheckPostsTheNewVersions() throws Exception {
        Notification notification = scheduledCheck();
        assertEquals("Найдены новые версии", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 обновление для провайдеров", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only НетЛайн has a newer post (6 against the stored 5); Связь Мобайл is a favourite too
        // but gives no line, matching the count of 1 above.
        assertEquals("НетЛайн v.6", notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        assertEquals("Загрузить", notification.actions[0].title);
        assertEquals("Закрыть", notification.actions[1].title);
        // After the check the stored start must lie in the future.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getLong("start", 0) > System.currentTimeMillis());
    }

    @Test
    public void loadFilesFromTheNotificationDownloadsThem() throws Exception {
        Notification notification = scheduledCheck();
        Robolectric.buildService(GetFilesProvidersService.class, sent(notification.actions[0].actionIntent)).create().startCommand(0, 1);
        // Right after startCommand the progress notification already carries the in-progress
        // title; the finished title replaces it later.
        assertEquals("Загрузка…", notifications().getNotification(120).extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> "Загрузка завершена".equals(notifications().getNotification(120).extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("Загружено файлов: 1", notifications().getNotification(120).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(new File(downloads, "netline.zip").exists());
        // The download also raises the stored version from 5 to 6.
        assertEquals("6", db("SELECT version FROM providers WHERE name = 'НетЛайн'"));
    }

    @Test
    public void yesInTheDownloadsDialogStopsTheDownload() throws Exception {
        Notification notification = scheduledCheck();
        Robolectric.buildService(GetFilesProvidersService.class, sent(notification.actions[0].actionIntent)).create().startCommand(0, 1);
        // A tap on the progress notification opens NotificationDialog; the test builds that
        // activity from the saved content intent.
        Intent tapped = sent(notifications().getNotification(120).contentIntent);
        assertEquals(NotificationDialog.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildActivity(NotificationDialog.class, tapped).setup();
        answer(Dialog.BUTTON_POSITIVE);
        // The positive answer sets the static cancelled flag, which AppHost.launch clears again;
        // the download then ends with 0 files and the version stays at 5.
        assertTrue(NotificationDialog.cancelled);
        waitFor(() -> notifications().getNotification(120) != null);
        assertEquals("Загружено файлов: 0", notifications().getNotification(120).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("5", db("SELECT version FROM providers WHERE name = 'НетЛайн'"));
    }

    @Test
    public void closeRemovesTheNotification() throws Exception {
        Notification notification = scheduledCheck();
        // The close action's intent targets NotifyActivityHandler, and setting that activity up
        // removes notification 101.
        Robolectric.buildActivity(NotifyActivityHandler.class, sent(notification.actions[1].actionIntent)).setup();
        assertNull(notifications().getNotification(101));
    }

    @Test
    public void afterBootTheStartMovesPastNowInWholeDaysAndTheAlarmIsSetAgain() {
        long day = SettingsTest.DAY;
        // Start saved 3 days and 1 hour ago: adding 3 days still leaves it an hour in the past, so
        // 4 days are added and the new start lies 23 hours ahead.
        long saved = System.currentTimeMillis() - 3 * day - 3600_000;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app());
        preferences.edit().putString("update_period", "1 день").putLong("start", saved).commit();
        // Sent through the application so the app's boot receiver gets it; idle delivers the
        // broadcast.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(saved + 4 * day, preferences.getLong("start", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = SettingsTest.alarms().getNextScheduledAlarm();
        assertEquals(saved + 4 * day, alarm.getTriggerAtMs());
        // The repeat interval matches the stored period of one day.
        assertEquals(day, alarm.getIntervalMs());
    }
}
