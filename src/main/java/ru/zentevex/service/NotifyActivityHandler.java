/*
 * Screen behind the notification's close button: when the launching intent's "action" extra is
 * "notify_close", it cancels notification 101 and then finishes at once.
 */
package ru.zentevex.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;

/**
 * Удаление уведомления о новых файлах
 *
 */

public class NotifyActivityHandler extends Activity {
    @Override
    protected void onCreate(Bundle arg) {
        super.onCreate(arg);
        String action = (String)getIntent().getExtras().get("action");
        if (action != null && action.equals("notify_close")){
             NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
             notificationManager.cancel(101);
        }
        finish();
    }
}
