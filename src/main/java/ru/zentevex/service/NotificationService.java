/*
 * Runs when the alarm fires. It saves the next check time as now plus the configured period and,
 * unless the check is switched off, stops when there is no network. It reads the user's providers
 * from DbFunctions and hands them to VersionCheckTask with itself as the listener. In
 * onVersionsLoaded it keeps only rows with a name, version and date, and fills four parallel
 * lists. If any remain, it posts notification 101 with a download action for
 * GetFilesProvidersService and a close action for NotifyActivityHandler. Every path stops the
 * service after its work is handed off.
 */
package ru.zentevex.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.zentevex.anybalanceproviderupdater.ActivitySettings;
import ru.zentevex.anybalanceproviderupdater.DbFunctions;
import ru.zentevex.anybalanceproviderupdater.MainActivity;
import ru.zentevex.anybalanceproviderupdater.NetworkChecker;
import ru.zentevex.anybalanceproviderupdater.R;
import ru.zentevex.anybalanceproviderupdater.VersionsListener;
import ru.zentevex.internet.VersionCheckTask;

/**
 * Отображение нотификации после успешной проверки версий
 *
 */
@SuppressLint("SimpleDateFormat")
public class NotificationService extends Service implements VersionsListener{

	/**
	 * Started only through intents; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {return null;}

	// функция вывода сообщения в лог
	void log(String s){if(MainActivity.DEBUG) Log.d(NotificationService.class.getSimpleName(), s);}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand");
		
		// получаем текущий период в настройках
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
	    String periodString = SP.getString("update_period", getString(R.string.never));
	    
	    // переводим период в millis
	    Resources r = getResources();
	    long period = ActivitySettings.getPeriodMillis(r.getStringArray(MainActivity.TEST_MODE?R.array.periods_test:R.array.periods), periodString);
	    // время следующей проверки
	    if(MainActivity.DEBUG){
	    // Debug only: logs when the next check should happen, formatted from now plus the period.
	    DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis()+period);
		String date = df.format(c.getTime());
		log(date+" ("+period+")");
	    }
	    // создаём след период и записываем в prefs
	    SP.edit().putLong("start", System.currentTimeMillis()+period).apply();

		// The next start is saved before this check, so an offline run still moves the schedule on
		// by one period, and BootReceiver later reads that value.
		if (!MainActivity.skipConnectionCheck) { // если не включена настройка отключения проверки сети
			// проверяем активное подключение к интернету
			if (!new NetworkChecker().isOnline(this)) {
				stopSelf();
				return START_NOT_STICKY;
			}
		}

	    // The database is opened only long enough to read the provider rows. The false argument is
	    // passed as given.
	    DbFunctions db = new DbFunctions(this);
		db.open();
		String[][] provsToUpdate = db.getMyProviders(false);
		db.close();
		log("provsToUpdate.length: "+provsToUpdate.length);
		
		// запускаем поток с проверкой версий из приложения
		if(provsToUpdate.length>0) new VersionCheckTask(this, this).execute(provsToUpdate);
		else stopSelf();

		// Not sticky, so the system does not restart the service if it is killed mid-check.
		return START_NOT_STICKY;
	}

	// в зависимости от ответа показываем нотификацию
	// null means that the check found nothing.
	@Override
	public void onVersionsLoaded(String[][] versions) {
		log("newVersions, prov: "+(versions != null ? versions.length : null));
		// A null result skips straight to stopSelf with no notification.
		if(versions!=null){
		    ArrayList<String> links = new ArrayList<String>();
		    ArrayList<String> names = new ArrayList<String>();
		    ArrayList<String> vers = new ArrayList<String>();
		    ArrayList<String> dats = new ArrayList<String>();
			for (int i = 0; i < versions.length; i++) {
				// если не пришли данные какого-то провайдера то пропускаем
				if(versions[i][MainActivity.COL_NAME]==null || versions[i][MainActivity.COL_VERSION]==null || versions[i][MainActivity.COL_DATE]==null) continue;
				if(versions[i][MainActivity.COL_NAME].length()<=0 || versions[i][MainActivity.COL_VERSION].length()<=0 || versions[i][MainActivity.COL_DATE].length()<=0) continue;
			    	// Every accepted row adds to all four lists, so index i means the same
			    	// provider in each; GetFilesProvidersService relies on this.
			    	names.add(versions[i][MainActivity.COL_NAME]);
			    	vers.add(versions[i][MainActivity.COL_VERSION]);
			    	links.add(versions[i][MainActivity.COL_LINK]);
			    	dats.add(versions[i][MainActivity.COL_DATE]);
			    log(versions[i][MainActivity.COL_NAME]+"; "+versions[i][MainActivity.COL_VERSION]+"; "+versions[i][MainActivity.COL_DATE]);
		    }

			if(links.size()>0){
				// в зависимости от кол-ва устанавливаем номер из ресурсов для текста нотификации
				int updNum;
				// The text resource depends on the last digit of the count. 1 or 21 picks upd1; 2
				// to 4 (or 12, 23) picks upd2; 5, 10 or 11 picks upd0. The switch checks only the
				// last digit, so 11 gives 1 and picks upd1, and 12 picks upd2.
				switch (Math.abs(links.size()%10)) {
				case 1:
					updNum = R.string.upd1;
					break;
				case 2:
				case 3:
				case 4:
					updNum = R.string.upd2;
					break;
				default:
					updNum = R.string.upd0;
					break;
				}
				log("start notification(prov; link; name; ver)");
				log(versions.length+"; "+names.size()+"; "+vers.size()+"; "+links.size());
		        call_notification(updNum, versions, links, names, vers, dats);
			}
		}
		// The service stops whether or not a notification was posted.
		stopSelf();
	}
	
	// функция отображения нотификации без вызова диалога загрузки
	void call_notification(int updNum, String[][] prov, ArrayList<String> links, ArrayList<String> names, ArrayList<String> vers, ArrayList<String> dats){
		// общая активити приложения
		Intent resultIntent = new Intent(this, MainActivity.class);
		// активити в мод обновления с помощью сервиса
		resultIntent.putExtra("service", true);
		// Tapping the body opens MainActivity with the "service" extra. FLAG_UPDATE_CURRENT
		// refreshes the extras on an existing PendingIntent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// обноление файлов, которые указаны в ссылках
		Intent intentDownloadFiles = new Intent(this, GetFilesProvidersService.class);
		// The keys must match the ones GetFilesProvidersService reads: names, vers, dats and
		// links.
		intentDownloadFiles.putStringArrayListExtra("vers", vers)
			.putStringArrayListExtra("names", names)
			.putStringArrayListExtra("links", links)
			.putStringArrayListExtra("dats", dats);
		// FLAG_CANCEL_CURRENT makes the download button carry the current lists rather than ones
		// left from an earlier notification.
		PendingIntent piDownloadFiles = PendingIntent.getService(this, 0, intentDownloadFiles, PendingIntent.FLAG_CANCEL_CURRENT);
		log("intentDownloadFiles: "+prov.length+"; "+names.size()+"; "+vers.size()+dats.size()+"; ; "+links.size());
		// закрытие нотификации через активити
		Intent intentCloseNotify = new Intent(this, NotifyActivityHandler.class);
		intentCloseNotify.putExtra("action", "notify_close");
	    // The close button opens NotifyActivityHandler with "notify_close", which cancels id 101.
	    PendingIntent piCloseNotify = PendingIntent.getActivity(this, 0, intentCloseNotify, 0);
		// список провайдеров для нотификации
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (int i = 0; i < names.size(); i++) {
        	// One inbox line per provider: the name, then "v." and the version in coloured font,
        	// green above Lollipop and yellow otherwise.
        	inboxStyle.addLine(Html.fromHtml(names.get(i)+" <font color='"+(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP?"#31CC40":"#FFD500")+"'>v."+vers.get(i)+"</font>"));
		}
        // создание нотификации с кнопками обновления и закрытия
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.finded_new_version));
        // Example: three providers with updUpd2 give "3", then the upd2 text, then the
        // for_providers text.
        mBuilder.setContentText(links.size()+" "+getString(updNum)+" "+getString(R.string.for_providers));
        mBuilder.setSmallIcon(R.drawable.notification_b);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_l));
        mBuilder.setContentIntent(resultPendingIntent);
      mBuilder.addAction(R.drawable.ic_download_white, getString(R.string.load_files), piDownloadFiles);
      mBuilder.addAction(R.drawable.ic_close_red, getString(R.string.close), piCloseNotify);
        mBuilder.setTicker(getString(R.string.finded_new_version));
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(inboxStyle);
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Fixed id 101: a new post replaces the previous one, and NotifyActivityHandler cancels by
        // the same number.
        int notificationId = 101;
        Notification notification = mBuilder.build();
        // The assignment replaces the flags produced by build() with auto-cancel plus lights.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        mNotificationManager.notify(notificationId, notification);
	    
		stopSelf();
	}
}
