/*
 * Downloads provider archives into the public Downloads folder, one per row of a table indexed by
 * the MainActivity.COL_ columns, and records each row's new version in the database. The
 * constructor flag picks the front end: false shows a cancellable progress dialog, and true drives
 * an ongoing notification whose tap opens NotificationDialog. onPreExecute resets the shared
 * cancel flag and the downloaded list, and doInBackground fills that list. onPostExecute reports
 * the count and closes the database; onCancelled closes it instead when the run is cancelled.
 */
package ru.zentevex.internet;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import ru.zentevex.anybalanceproviderupdater.DbFunctions;
import ru.zentevex.anybalanceproviderupdater.MainActivity;
import ru.zentevex.anybalanceproviderupdater.R;
import ru.zentevex.service.NotificationDialog;

@SuppressLint("NewApi")
public class ProvidersDownloadTask extends AsyncTask<String[][], Integer, File> {
	String[][] prov;
	private Context context = null;
	private ProgressDialog progressDialog;
	DbFunctions db;
	NotificationManager notificationManager;
	Notification.Builder notificationBuilder; 
	private boolean fromService = false;
	/**
	 * Static and fixed, so each run posts and cancels its notification under the same id and
	 * replaces any earlier one.
	 */
	public static Integer notificationId = 120;
	/**
	 * Names of rows that completed; its size is the count reported at the end.
	 */
	private ArrayList<String> downloaded;
	
	public ProvidersDownloadTask (Context c, boolean s){
		context = c;
		fromService = s;
		log("GetFilesProviders, service "+fromService);
	}
	@Override
	protected File doInBackground(String[][]... params) {		
		if (params[0] == null) return null ;
		prov = params[0];
		log("doInBackground, prov.length: "+prov.length);
		db = new DbFunctions(context);
		db.open();
		
		try { Thread.sleep(1500); } catch (InterruptedException e1) {}
		for(int i=0; i< prov.length; i++){
			InputStream in = null;
			FileOutputStream out = null;
			try {				
				// In service mode AsyncTask cancellation is ignored, and only
				// NotificationDialog.cancelled, checked per chunk, stops the run.
				if (isCancelled() && !fromService) return null;
				
				URL url = new URL(prov[i][MainActivity.COL_LINK]);
				// The archive name is looked up by provider name. Opening the output stream
				// truncates any existing file of that name.
				String filename = db.getProviderUrl(prov[i][MainActivity.COL_NAME]);
				log("---------------- "+prov[i][MainActivity.COL_NAME]);
				log("ссылка: "+url);
				log(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + filename + ".zip");
				if (!MainActivity.skipConnectionCheck){
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setRequestMethod("GET");
					c.setConnectTimeout(5 * 1000);
					c.connect();
					
					in = c.getInputStream();			
					File provF = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + filename + ".zip");
					provF.createNewFile();
					out = new FileOutputStream(provF);
					int fileLength = c.getContentLength();
					byte[] buffer = new byte[1024];			
					
					int len1 = 0;
					long total = 0;
					log("totalSize: "+fileLength);
					while ((len1 = in.read(buffer)) > 0) {			
						out.write(buffer, 0, len1);
						total += len1;		
						// Outside test mode each chunk read waits 100 ms, so a 10 KB archive in
						// full 1024-byte chunks takes at least about a second.
						if (!MainActivity.TEST_MODE) try { Thread.sleep(100); } catch (InterruptedException e) {}
						
						// Values are bytes so far, total length and row index; onProgressUpdate
						// reads only the index.
						publishProgress(new Integer[] {(int)total,fileLength, i});
						
						if (isCancelled() && !fromService) return null;		
						if (NotificationDialog.cancelled) return null;
					}
					out.close();
					in.close();
				}else{
					// With the connection check skipped nothing is fetched. The row waits 20 times
					// 100 ms, checking for cancellation, and is then counted and given its new
					// version.
					for (int t = 0; t < 20 ; t++){
						try {Thread.sleep(100);} catch (InterruptedException e) {}	
						if (isCancelled() && !fromService) return null;		
						if (NotificationDialog.cancelled) return null;
					}
				}
				// Reached only when the row raised no IOException. A failing row misses both the
				// list and the version update, and the loop moves on to the next row.
				downloaded.add(prov[i][MainActivity.COL_NAME]);
				log("db.setProviderVersion ");
				db.setProviderVersion(prov[i][MainActivity.COL_NAME], prov[i][MainActivity.COL_VERSION],prov[i][MainActivity.COL_DATE]);
			} catch (IOException e) {
			} finally {
				// A cancelled or failed download closes its streams too.
				try { if (out != null) out.close(); if (in != null) in.close(); } catch (IOException e) {}
			}
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(File f) {		
		log("onPostExecute ");
		if (!fromService) {
			progressDialog.hide();
			MainActivity.categories.notifyDataSetChanged();
			String toast = context.getString(R.string.files_downloaded)+": "+downloaded.size();
			// The file check runs only when every provider succeeded and there was at least one,
			// and it looks only at the first downloaded one. A missing table counts no files.
			if (!downloaded.isEmpty() && prov.length == downloaded.size()){
				File file = new File(Environment.getExternalStorageDirectory() + 
					File.separator + Environment.DIRECTORY_DOWNLOADS + 
					File.separator + db.getProviderUrl(downloaded.get(0))+".zip");
				if (!file.exists()){
					log("file "+file.getName()+" not found");
					Toast.makeText(context , "file "+file.getName()+" not found", Toast.LENGTH_SHORT).show();
				} else {					
					log(file.getName()+" downloaded");
				}
			}else if (prov != null && prov.length != downloaded.size()) {
				// For example, 3 of 5 rows downloaded shows the count 3 followed by this note.
				toast += "\n" + context.getString(R.string.toast_some_files_download_hadled);
			}
			Toast.makeText(context , toast, Toast.LENGTH_SHORT).show();
		}else { 
			try { Thread.sleep(1000); } catch (InterruptedException e1) {}			
			notificationBuilder.setContentTitle(context.getString(R.string.download_complete))
							.setContentText(context.getString(R.string.files_downloaded)+": "+downloaded.size())
							.setOngoing(false)
							.setProgress(0, 0, false);
			notificationManager.notify(notificationId, notificationBuilder.build());
			// The handler is created in onPostExecute on the main thread, and it removes the
			// finished notification 2 s after posting.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					log("handler");
					notificationManager.cancel(notificationId);
				}
			}, 2000 );			
		}
		// A null table ends doInBackground before the database is opened.
		if (db != null) db.close();
	}
	
	void log (String s){
		if (MainActivity.DEBUG) Log.d( ProvidersDownloadTask.class.getSimpleName(), s);
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// Service mode shows which row is running: the third of five is titled (3/5) with that
		// provider's name.
		if (!fromService) {progressDialog.setProgress(100);}
		else {
			notificationBuilder.setProgress(0, 0, true).
					setContentTitle(context.getString(R.string.download)+" ("+(progress[2]+1)+"/"+prov.length+")")
					.setContentText(prov[progress[2]][MainActivity.COL_NAME]);
			notificationManager.notify(notificationId, notificationBuilder.build());
		}		 
	}
	@Override
	protected void onCancelled() {		
		// onPostExecute is skipped for a cancelled run, so the database is closed here.
		if (db != null) db.close();
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		// The flag is static and checked in both modes, so a cancel left from an earlier run must
		// be cleared here.
		NotificationDialog.cancelled = false;
		prov = null;
		downloaded = new ArrayList<String>();
		if (!fromService) {
			progressDialog = ProgressDialog.show(context, null, null, true, false);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			
			progressDialog.setContentView(R.layout.progress_layout);
			TextView progressText = (TextView) progressDialog.findViewById(R.id.tv1);
			progressText.setText(R.string.loading);
			progressDialog.show();
			// Backing out of the dialog cancels the task, which doInBackground notices at the next
			// row or chunk.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			
		}else {			
			
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent intent = new Intent(context, NotificationDialog.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// CLEAR_TOP with SINGLE_TOP reuses a running NotificationDialog rather than stacking
			// another, and FLAG_UPDATE_CURRENT refreshes the pending intent for request code 0.
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						
			notificationBuilder = new Notification.Builder(context).
					setOngoing(true).			
					setContentTitle(context.getString(R.string.loading)) 
					.setContentIntent(pIntent)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.notification_l))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setProgress(0, 0, true);					
			Notification notification = notificationBuilder.build();
			notificationManager.notify(notificationId, notification);
			notificationManager.cancel(101);
			
		}		
	}
			
}
