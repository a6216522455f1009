/*
 * Shows a yes/no confirmation dialog on top of an otherwise empty activity. Yes removes the
 * download notification identified by ProvidersDownloadTask.notificationId and raises the shared
 * cancelled flag. Both buttons close the dialog and finish the activity.
 */
package ru.zentevex.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zentevex.anybalanceproviderupdater.R;
import ru.zentevex.internet.ProvidersDownloadTask;

/**
 * Активити для подтверждения отмены загрузки файлов
 *
 */
public class NotificationDialog extends Activity {
	
	/**
	 * Static, so it lasts for the life of the process and can be read without a reference to this
	 * activity. Only the positive button sets it.
	 */
	public static boolean cancelled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_attention);
        builder.setMessage(R.string.download_stop);
        builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// отключаем нотификацию
				((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(ProvidersDownloadTask.notificationId);
				// Set after the notification is removed, so the flag goes up only on an explicit
				// yes.
				cancelled = true;
				dialog.cancel();
				finish();
			}
		});
        builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		});
        builder.setIcon(R.drawable.ic_file_download_white_24dp);
        builder.show();
	}
}
