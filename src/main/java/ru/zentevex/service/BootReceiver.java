/*
 * Reschedules the periodic version check whenever this receiver gets a broadcast; the intent's
 * action is never checked. It first tries to collapse the status bar, then turns the saved
 * "update_period" choice into milliseconds. If the period is not zero, it moves the saved "start"
 * time forward by whole days until it lies in the future and stores it. It then calls
 * scheduleAlarms, which other code can also call to start or stop the repeating
 * NotificationService alarm.
 */
package ru.zentevex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;

import ru.zentevex.anybalanceproviderupdater.ActivitySettings;
import ru.zentevex.anybalanceproviderupdater.MainActivity;
import ru.zentevex.anybalanceproviderupdater.R;

/**
 * Получение системныx broadcast для запуска сервиса проверки версий
 *
 */

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(MainActivity.DEBUG) Log.d("BootReceiver", "onReceive ");
		// The status bar is collapsed through reflection. API 16 and below use "collapse", newer
		// versions use "collapsePanels". Any failure, such as a missing class or method or a
		// refused call, is only printed, so scheduling still goes on.
		Object statusBarService = context.getSystemService("statusbar");
	    try {
	        Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
	        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
	            Method collapse = statusbarManager.getMethod("collapse");
	            collapse.invoke(statusBarService);
	        } else {
	            Method collapsePanels = statusbarManager.getMethod("collapsePanels");
	            collapsePanels.invoke(statusBarService);
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }

		// получаем текущий период в настройках
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
	    String periodString = SP.getString("update_period", context.getString(R.string.never));
	    if(MainActivity.DEBUG) Log.d("BootReceiver", "periodString "+periodString);

	    // переводим период в millis
	    Resources r = context.getResources();
	    // Test mode reads a different array of period labels, so the same saved label can map to a
	    // different duration.
	    long period = ActivitySettings.getPeriodMillis(r.getStringArray(MainActivity.TEST_MODE?R.array.periods_test:R.array.periods), periodString);
	    if(MainActivity.DEBUG) Log.d("BootReceiver", "period "+period);
	    
	    // A zero period here only skips scheduling. Any existing alarm is not cancelled by this
	    // receiver.
	    if(period != 0){
	    	// получаем время старта
	    	long currentTime = System.currentTimeMillis();
	    	// An unset "start" defaults to now, which always takes the catch-up branch below.
	    	long start = SP.getLong("start", currentTime);
	    	if(MainActivity.DEBUG) Log.d("BootReceiver", "System.currentTimeMillis(): "+currentTime);
	    	if(MainActivity.DEBUG) Log.d("BootReceiver", "start: "+start);	    	
	    	
	    	// если время проверки старта уже прошло
	    	if(currentTime >= start){
	    		if(MainActivity.DEBUG) Log.d("BootReceiver", "\u0412\u0440\u0435\u043c\u044f \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0448\u043b\u043e: " + currentTime + " >= "+start);
	    		// определяем ближайшее время для старта обновления
	    		for (int i = 0; i < 365; i++) {
					// Each pass adds one day (86,400,000 ms, which still fits in int arithmetic),
					// whatever the period is, so the time of day is kept. Example: a start 3 days
					// and 2 hours in the past becomes 22 hours ahead after 4 passes, and that
					// value is saved. After 365 passes the loop ends even if start is still past,
					// and then the value goes on unsaved.
					start += 24*3600*1000;
					if(MainActivity.DEBUG) Log.d("BootReceiver", "\u0443\u0432\u0435\u043b\u0438\u0447\u0438\u0442\u044c start \u043d\u0430 24 \u0447 "+start);
					if(currentTime < start){
						if(MainActivity.DEBUG) Log.d("BootReceiver", "\u0437\u0430\u043f\u0438\u0441\u044c \u0432 prefs: "+start);
						SP.edit().putLong("start", start).apply();
						break;
					}
				}
	    	}
	    	// устанавливаем таймер
	    	scheduleAlarms(context, start, period);
	    }
	}
	
	// устанавливаем таймер с сервисом на периодическое выполнение
	public static void scheduleAlarms(Context ct, long start, long period) {
		if(MainActivity.DEBUG) Log.d("BootReceiver", "scheduleAlarms, start: "+start+"; period: "+period);

		Intent in = new Intent(ct, NotificationService.class);
		in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
		// service intent. An equal intent is also what lets am.cancel below remove an alarm set by
		// an earlier call.
		PendingIntent pendingIntent = PendingIntent.getService(ct, 0, in, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
		// A zero period means stop: the alarm is removed and the user is told with a toast.
		if(period==0){
			am.cancel(pendingIntent);
			Toast.makeText(ct, ct.getString(R.string.toast_service_stop), Toast.LENGTH_SHORT).show();
		}
		else{
			// повторение сервиса по периоду и с указанием старта
			am.setRepeating(AlarmManager.RTC_WAKEUP, start, period, pendingIntent);
		}
	}
}
