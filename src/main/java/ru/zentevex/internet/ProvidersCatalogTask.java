/*
 * Fills the local provider catalog in the background. For each category matched by the query, it
 * fetches that category's catalog page with Jsoup, parses the provider rows and saves them through
 * DbFunctions. The dialog made in onPreExecute shows the current category title through
 * onProgressUpdate. onPostExecute dismisses the dialog and refreshes MainActivity.categories. Each
 * parsed row starts GetIconsService to fetch its icon into the app's files directory, and a
 * cancelled run stops that service.
 */
package ru.zentevex.internet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import ru.zentevex.anybalanceproviderupdater.DbFunctions;
import ru.zentevex.anybalanceproviderupdater.MainActivity;
import ru.zentevex.anybalanceproviderupdater.R;

public class ProvidersCatalogTask extends AsyncTask<Void, String, String[][]> {
	private Context context = null;
	ProgressDialog progressDialog;
	CharSequence query;
	TextView statusView;
	DbFunctions db;
	
	public ProvidersCatalogTask (Context c, CharSequence query){		
		context = c;
		this.query = query;
	}

	@Override
	protected void onProgressUpdate(String... disp) {
		statusView.setText(disp[0]);
	}	
	
	@Override
	protected void onPostExecute(String[][] result) { 
		progressDialog.dismiss(); 
		MainActivity.categories.notifyDataSetChanged();
		Toast.makeText(context.getApplicationContext(), R.string.toast_wait_downloads_icons, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * For each category from db.getCategoriesFiltered(query), loads its catalog page and stores the
	 * provider rows whose text reads "name v.version". Any exception ends the whole run, and
	 * categories already inserted stay.
	 */
	@Override
	protected String[][] doInBackground(Void... params) {	
		String path = context.getFilesDir() + "/";
		try { Thread.sleep(1500); } catch (InterruptedException e1) {}
		try {

			db = new DbFunctions(context);
			db.open();
			String[][] cat = db.getCategoriesFiltered(query);
									
			for( int cat_i =0; cat_i< cat.length; cat_i++){
								
				Element doc = Jsoup.connect("https://anybalance.ru/catalog/"
				+ cat[cat_i][0]).get();
				if (isCancelled()) return null;
				// Only rows of class provider whose text holds v. plus digits are taken, and the
				// i-th img on the page is used as the i-th row's icon.
				ArrayList<Element> list = doc.select("tr.provider:matches(v\\.\\d+)");
				ArrayList<Element> logo = doc.select("img");
				String[][] providers = null;
				if (list.size() > 0) {
					// Columns: 0 name, 1 version, 2 the string 0, 3 icon file name, 4 page link, 5
					// category id.
					providers = new String[list.size()][6];
				
					for (int i = 0; i < list.size(); i++) {
						String v_prov = list.get(i).text() ;
						String onclick = list.get(i).attr("onclick");
						// The greedy first group runs up to the last space before v.digits. So A
						// v.2.1 gives name A and version 2.1, and A v.1 v.2 gives name A v.1 and
						// version 2.
						Pattern pattern = Pattern.compile("(.*)\\sv\\.(\\d+.*)");
						Matcher matcher = pattern.matcher(v_prov);
						if (matcher.matches()) {
							publishProgress(cat[cat_i][1] +"...");
							providers[i][0] = matcher.group(1);
							providers[i][1] = matcher.group(2);
							providers[i][2] = "0"; 
							// The site host replaces the location.href=' prefix, and the remaining
							// quotes are removed, which leaves an absolute link.
							providers[i][4] = onclick.replace("location.href='", "http://anybalance.ru").replace("'", "");
							providers[i][5] = cat[cat_i][0];
							pattern = Pattern.compile(".*providers/(.*)/icon.png");
							matcher = pattern.matcher(logo.get(i).attr("src"));
							// An icon src ending in providers/foo/icon.png gives foo.png. A src
							// that does not match, or a name resolving outside the files
							// directory, falls back to logo.png.
							if (matcher.matches() && isInside(path, matcher.group(1)+".png")) {
								providers[i][3] = matcher.group(1)+".png";
							}else {
								providers[i][3] = "logo.png";
							}

							// Rows that fell back to logo.png also queue a download; the service
							// keeps files that already exist.
							if (logo.get(i).attr("src") != null && logo.get(i).attr("src").length()>1){
								Intent service = new Intent(context, GetIconsService.class);
						        context.startService(service.putExtra("src", logo.get(i).attr("src")).putExtra("dir", path+providers[i][3]));
							}
							
						}
					}
				}
								
				// categories without providers are skipped
				if (providers != null && providers.length > 0 ){					
					db.saveProviders(providers);
				}				
			}			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		
		return null;
	}
	/**
	 * Compares canonical paths, with a separator appended to the base so that a sibling such as
	 * files2 does not count as inside files. For example, ../x.png resolves outside and returns
	 * false. An IOException here ends the whole run.
	 */
	private static boolean isInside(String base, String name) throws IOException {
		String basePath = new File(base).getCanonicalPath() + File.separator;
		return new File(base, name).getCanonicalPath().startsWith(basePath);
	}

	@Override
	protected void onCancelled() {
		context.stopService(new Intent(context, GetIconsService.class));
		super.onCancelled();
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(context, null, null, true, false);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		
		progressDialog.setContentView(R.layout.progress_layout);
		statusView = (TextView) progressDialog.findViewById(R.id.tv1);
		statusView.setText(R.string.connection);
		progressDialog.show();
	}

}
