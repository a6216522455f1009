package ru.zentevex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import ru.zentevex.anybalanceproviderupdater.MainActivity;
import ru.zentevex.anybalanceproviderupdater.NetworkChecker;
import ru.zentevex.internet.ProvidersDownloadTask;

/**
 * Получение файлов с актуальными версиями провайдеров
 *
 */

public class GetFilesProvidersService extends Service {

	void log(String s){if(MainActivity.DEBUG) Log.d(GetFilesProvidersService.class.getSimpleName(), s);}

	@Override
	public IBinder onBind(Intent intent) {return null;}

	/**
	 * Rebuilds provider rows from four parallel list extras and hands them to
	 * ProvidersDownloadTask.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand, flags/startId: "+flags+"/"+startId);

		// When offline, it stops itself without downloading; NetworkChecker's toast tells the user.
		if (!MainActivity.skipConnectionCheck) { // если не включена настройка отключения проверки сети
			// проверяем активное подключение к интернету
			if (!new NetworkChecker().isOnline(this)) {
				stopSelf();
				return START_STICKY_COMPATIBILITY;
			}
		}

        // All four lists must be present and at least as long as names. Otherwise the exception is
        // swallowed, and neither the task nor stopSelf runs.
        ArrayList<String> names = intent.getStringArrayListExtra("names");
        ArrayList<String> vers = intent.getStringArrayListExtra("vers");
        ArrayList<String> dats = intent.getStringArrayListExtra("dats");
        ArrayList<String> links = intent.getStringArrayListExtra("links");
        
        try{
        
        log(names.size()+"; "+vers.size()+"; "+links.size());
	    // Column layout matches NotificationService: name, version, date and link at
	    // MainActivity's COL_ indexes.
	    String prov[][] = new String[names.size()][MainActivity.COL_COUNT];
		for (int i = 0; i < prov.length; i++) {
			prov[i][MainActivity.COL_NAME] = names.get(i);
			prov[i][MainActivity.COL_VERSION] = vers.get(i);
			prov[i][MainActivity.COL_DATE] = dats.get(i);
			prov[i][MainActivity.COL_LINK] = links.get(i);
			log(prov[i][MainActivity.COL_NAME]+"; "+prov[i][MainActivity.COL_VERSION]+"; "+prov[i][MainActivity.COL_DATE]);
		}
		// запускаем поток с актуальными файлами провайдеров
		new ProvidersDownloadTask(this, true).execute(prov);
		
		// The service stops right after execute, and the task carries on by itself.
		stopSelf();
        }catch(Exception e){}
		
		return START_NOT_STICKY;
	}
	
}
