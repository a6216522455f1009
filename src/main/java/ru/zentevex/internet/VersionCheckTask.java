/*
 * Reads a forum topic's printable pages, either from the network or from bundled asset files, and
 * turns the pipe-separated provider lines posted there into name, version, date and link rows.
 * doInBackground fetches the pages, parsePageLines picks out posts that contain a pipe, and each
 * line is checked and reduced to four fields. Each provider passed in is then compared with the
 * last posted line that carries its name. onPostExecute saves the matches, then hands them to a
 * download task, refreshes the main list, or in service mode passes them to the VersionsListener.
 */
package ru.zentevex.internet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.zentevex.anybalanceproviderupdater.DbFunctions;
import ru.zentevex.anybalanceproviderupdater.MainActivity;
import ru.zentevex.anybalanceproviderupdater.R;
import ru.zentevex.anybalanceproviderupdater.VersionsListener;

public class VersionCheckTask extends AsyncTask<String[][], String, String[][]> {
	/**
	 * When true, the last posted line for each provider is taken whatever its version and date,
	 * and the rows go to ProvidersDownloadTask instead of refreshing the list.
	 */
	boolean checkFileMode = false;
	/**
	 * Set in doInBackground once any row is added; onPostExecute writes rows to the database only
	 * when it is true.
	 */
	boolean foundUpdates = false;
	ProgressDialog progressDialog;
	TextView progressText;
	Context appContext;
	/**
	 * Reset to empty at the start of doInBackground and set before most null returns, so that
	 * onPostExecute can show the reason; an empty value falls back to a generic string resource.
	 */
	String errorMessage;
	
	/**
	 * Service mode has no dialog and reports through callback; the background cancellation checks
	 * are skipped in it, so a cancelled service task runs to its end.
	 */
	private boolean serviceMode;
	private VersionsListener callback;	

	// serviceMode
	public VersionCheckTask(Context appContext, VersionsListener callback) {
		this.appContext = appContext;
		this.callback = callback;		
		this.checkFileMode = false;
		this.serviceMode = true;
		
		log("service: " + serviceMode);
	}

	public VersionCheckTask(Context appContext, boolean checkFileMode) {
		this.appContext = appContext;
		this.checkFileMode = checkFileMode;
		this.serviceMode = false;
		
		log("service " + serviceMode);
	}

	/**
	 * The text of the div.no-print elements must match the pattern as a whole, e.g. "Страницы: 7"
	 * gives 7; any other text gives 0, which doInBackground treats as an error.
	 */
	int parsePageCount(Document pagedoc) {		
		Elements el = pagedoc.select("div.no-print");
		if (el != null) {
			String str = el.text();
			log("str " + str);
			Matcher m = Pattern.compile("Страницы:\\s+(\\d+)").matcher(str);
			if (m.matches()) {
				log("m.group(1) " + m.group(1));
				return Integer.parseInt(m.group(1));				
			}						
		}
		return 0;
	}

    /**
     * Keeps the inner HTML of div.emoticons rather than its text, so line breaks survive as <br>
     * for splitting later. Returns null when cancelled in UI mode or when no post qualifies, never
     * an empty list.
     */
    ArrayList<String> parsePageLines(int pageN, Document pagedoc) {
		
		log("----------------------- Страница "+(pageN+1)+" ------------------");
			
		Elements subjectDivs = null;

		if (isCancelled() && !serviceMode) return null;
		
		subjectDivs = pagedoc.select("div.printpost");
		
		if (subjectDivs != null && subjectDivs.size() > 0) {
			
			log("el.size() " + subjectDivs.size());

			ArrayList<String> lines = new ArrayList<>();

			for (int i = 0; i < subjectDivs.size(); i++) {
				Element e = subjectDivs.get(i);

				String text = e.text();
				if (text.contains("|"))
					lines.add(e.select("div.emoticons").html());

			}

			if (lines.size() > 0) {
                return lines;
			}
		}

        return null;
	}

	void log(String str) {
		if (MainActivity.DEBUG)
			Log.d(VersionCheckTask.class.getSimpleName(), str);
	} 

	@Override
	protected void onProgressUpdate(String... values) {
		progressText.setText(values[0]);
	}

	@Override
	protected void onPostExecute(String[][] result) {

		// Only UI mode created the dialog in onPreExecute.
		if (!serviceMode) {
			progressDialog.dismiss();
		}

		if (result != null && !isCancelled()) {
			
			// Rows are saved before they are handed on, in both modes.
			if (foundUpdates) {
				DbFunctions dbh = new DbFunctions(appContext);
				dbh.open();
				dbh.setNewVersions(result);
				dbh.close();
			} 
			else {
				log(errorMessage);
				if (serviceMode) 
					return;
				else 
					Toast.makeText(appContext, (this.checkFileMode) ? "Файл отсутствует на сервере." : errorMessage, Toast.LENGTH_SHORT).show();
				
				return;
			}			
		} 
		else {
			if (isCancelled() || serviceMode) {
				// The service is told that nothing was found, so that it can stop.
				if (serviceMode) callback.onVersionsLoaded(null);
				return;
			}
	
			// Reached only for a null result in an uncancelled UI task.
			if (errorMessage.length()==0) {
				Toast.makeText(appContext, R.string.toast_problem_from_updating, Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(appContext, errorMessage, Toast.LENGTH_SHORT).show();
			}
			
			return;
		}
		
		// Reached only with a non-null result that has just been saved.
		if (!serviceMode) {
			if (checkFileMode) {
				// In check-file mode the matched rows become the download list.
				ProvidersDownloadTask ldt = new ProvidersDownloadTask(appContext, false);
				ldt.execute(result);					
				
			}
			else {
				log("Готово");
				MainActivity.categories.notifyDataSetChanged();				
			}
		} 
		else {
			if (MainActivity.DEBUG)
				log("onPostExecute, callbackS.newVersions: " + result.length);
					
			callback.onVersionsLoaded(result);		
		}		
	}
	
	/**
	 * True when date1 is the same as or earlier than date2 in dd.MM.yyyy form; identical strings
	 * return true without parsing, and an unparsable date gives false, so that provider is not
	 * taken.
	 */
	boolean isDateBefore(String date1, String date2) {
		
		if (date1.equals(date2)) {
			return true;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		Date d1;
		try {
			d1 = sdf.parse(date1);
			Date d2 = sdf.parse(date2);
			return d1.before(d2);						
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	protected String[][] doInBackground(String[][]... params) {

		errorMessage = "";
		
		if (isCancelled() && !serviceMode) {
			return null;
		}

		String[][] provs = params[0];
		log("provs " + provs.length);
		ArrayList<String> lines_str = new ArrayList<String>();
	    boolean match_date;
	    // The split divider is how jsoup writes a line break back, "<br>", whether the source wrote
	    // "<br />" (asset pages) or "<br>" (live pages).
	    String tagDivider = "<br>"; 
	        
		String[] nls;

		log("соединяюсь с сайтом, получаю страницы");
		// The st parameter is a post offset, requested in steps of 500, so the second page is
		// st=500 and the third is st=1000.
		String url="https://4pda.to/forum/index.php?act=Print&client=printer&f=315&t=580200&st=";

		Document doc = null; 

		int pageCount = 0;
		// At most 50 pages; the real bound is pageCount, read from the first page. With pageCount
		// 3 the offsets 0, 500 and 1000 are fetched, then the loop breaks.
		for (int pageN = 0; pageN < 50; pageN++) {
			if (isCancelled() && !serviceMode) {
				return null;
			}

			if (pageN >= pageCount && pageCount > 0) 
				break;

			
			log("получаю страницу " + url + (pageN*500));
			
			doc = null;
			if (MainActivity.skipConnectionCheck) {
				// Offline mode reads an asset named by the same offset, e.g. 4PDA_print_500.html
				// for the second page.
				String page = "4PDA_print_" + (pageN*500) + ".html";
				String str_page = readAsset(page);
				if (str_page != null)
					doc = Jsoup.parse(str_page);
			}
			else {
				try {
					Connection con = Jsoup.connect(url + (pageN*500));

					con.timeout(5000);
					con.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
					con.method(Connection.Method.POST);
					doc = con.get();

				} catch (IOException e1) {				
					e1.printStackTrace();
				}
			}
			// A page that could not be read, from the network or from the assets, ends the check.
			if (doc == null) {
				errorMessage = "Проблема с чтением страницы!";
				return null;
			}
			
			// An empty document stops paging but keeps the lines already gathered.
			if (doc.html().length() > 0) {

				ArrayList<String> lines = null;

				// Only the first page read sets pageCount; a count of 0, or of 50 and above, which
				// the loop could not reach, ends the check.
				if (pageCount == 0) {
					pageCount = parsePageCount(doc);
					log("страниц темы " + pageCount);

					if (pageCount == 0) {
						errorMessage = "Не могу определить кол-во страниц!";
						return null;
					}
					if (pageCount >= 50) {
						errorMessage = "Превышено кол-во страниц!";
						return null;
					}
				}

                lines = parsePageLines(pageN, doc);
                if (lines == null || lines.size() == 0) {
                    errorMessage = "Не могу получить строки со страницы!";
                    return null;
                }
                for (String line : lines) {
					if (isCancelled() && !serviceMode) return null;
	
	                if (line.contains("|")) {
						nls = line.split(tagDivider);
						log("сообщение содержит строк " + nls.length);
						
						for (int l = 0; l < nls.length; l++) {
							if (isCancelled() && !serviceMode) return null;
	
							String ln = nls[l];
							if (ln.contains("|")) {
								// Leftover div tags are removed before splitting on the pipe.
								ln = ln.replace("<div>", "").trim();
								String[] line_segs = ln.split("\\|");	
								// A row is kept only with exactly COL_COUNT fields, a
								// ten-character date field and a link field containing http.
								if (line_segs.length==MainActivity.COL_COUNT && line_segs[MainActivity.COL_DATE].length()==10 && line_segs[MainActivity.COL_LINK].contains("http")) {									
									// For <a href="X" target="_blank">, the dot after href= takes
									// the opening quote, the two dots before target take the
									// closing quote and the space, and X is left; no match gives
									// null.
									String ubb_url = matchGroup(line_segs[MainActivity.COL_LINK], ".+href=.(.+)..target.+");
																
									// The rebuilt line is split on the pipe again below and read
									// with the same COL_* indexes.
									lines_str.add(line_segs[MainActivity.COL_NAME] + "|"
														+ line_segs[MainActivity.COL_VERSION] + "|"
														+ line_segs[MainActivity.COL_DATE] + "|" 
														+ ubb_url);
																
									log("добавляю в коллекцию " + line_segs[MainActivity.COL_NAME] + "|"
														+ line_segs[MainActivity.COL_VERSION] + "|"
														+ line_segs[MainActivity.COL_DATE]);									
									
									log("url: " + ubb_url);
								}
								else log("не соответствие параметрам строки ");
								
							}
							else log("строка не содержит '|'");
						}

					}
				}
			}
			else break;
		}

	    log("------ строки провайдеров, кол-во " + lines_str.size());

		if (lines_str.size() > 0) {
			
			ArrayList<String> newListStr = new ArrayList<>();

			for (int p = 0; p < provs.length; p++) {

				if (isCancelled() && !serviceMode)
					return null;

				String pName = provs[p][MainActivity.COL_NAME];
				String pPostversion = provs[p][MainActivity.COL_VERSION];
				String pPostdate = provs[p][MainActivity.COL_DATE];

				log("поиск " + pName + " v." + pPostversion);
				// Scanned from the end, so the last posted line for the name is found first; the
				// break below means only that one line is ever compared for each provider.
				for (int l = lines_str.size() - 1; l >= 0; l--) {

					String line = lines_str.get(l);
					String[] ln = line.split("\\|");
					if (!pName.equals(ln[MainActivity.COL_NAME]))
						continue;

					// Outside check-file mode a row is taken when the version string differs and
					// the stored date is on or before the posted one; equal versions are never
					// taken.
					if (!pPostversion.equals(ln[MainActivity.COL_VERSION]) || checkFileMode) {
						match_date = isDateBefore(pPostdate, ln[MainActivity.COL_DATE]);
						if (match_date || checkFileMode) {
							log("добавляю " + ln[MainActivity.COL_NAME] + "; " + ln[MainActivity.COL_VERSION] + "; " + ln[MainActivity.COL_DATE]);
							newListStr.add(line);
							
							foundUpdates = true;
							
							break;
						}
						else {
							log("дата версии " + match_date + "; " + pPostdate + "-" + ln[MainActivity.COL_DATE]);
						}
					}
					else {
						log("версии совпадают " + pPostversion + " - " + ln[MainActivity.COL_VERSION]);
					}
					
					break;
				}
			
			}
			
			log("-------- список совпавших провайдеров, кол-во " + newListStr.size());
			if (newListStr.size() > 0) {				
				
				// Each row is sized COL_COUNT and filled at the four COL_* positions from the
				// stored line.
				String[][] newVersions = new String[newListStr.size()][MainActivity.COL_COUNT];

				for (int v = 0; v < newListStr.size(); v++) {
					if (isCancelled() && !serviceMode) {
						return null;
					}
					String[] verline = newListStr.get(v).split("\\|");
					newVersions[v][MainActivity.COL_NAME] = verline[MainActivity.COL_NAME];
					newVersions[v][MainActivity.COL_VERSION] = verline[MainActivity.COL_VERSION];
					newVersions[v][MainActivity.COL_DATE] = verline[MainActivity.COL_DATE];
					newVersions[v][MainActivity.COL_LINK] = verline[MainActivity.COL_LINK];
					
					log(newVersions[v][MainActivity.COL_NAME] + " v." + newVersions[v][MainActivity.COL_VERSION]);
				}

				return newVersions;
			} 
			else {
                // Lines were read, but none matched a provider.
                errorMessage = (checkFileMode) ? appContext.getString(R.string.toast_file_not_server) : appContext.getString(R.string.toast_not_new_version);
			}
		} else {
			// No valid provider line was found on any page.
			errorMessage = appContext.getString(R.string.toast_files_not_readed);
		}

		return null;
	} 

	/**
	 * Sizes a buffer with available(), fills it with a single read and decodes it with the
	 * platform default charset; returns null if the asset cannot be opened.
	 */
	public String readAsset(String page) {

		byte[] buffer = null;
		InputStream is;
		try {
			is = appContext.getAssets().open(page);
			int size = is.available();
			buffer = new byte[size];
			is.read(buffer);
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		String str = null;
		if (buffer != null) {
			str = new String(buffer);
		}
		return str;
	}

	/**
	 * Returns group 1 only when the whole string matches; DOTALL lets the dots cross line breaks
	 * inside the link HTML.
	 */
	String matchGroup(String str, String pattern) {		
		Pattern p = Pattern.compile(pattern, Pattern.DOTALL + Pattern.UNICODE_CASE);
		Matcher m = p.matcher(str);		
		if (m.matches()) 
			return m.group(1);
		
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		if (!serviceMode) {
			// An indeterminate dialog with a transparent window and a custom layout; the back key
			// cancels it, a touch outside does not.
			progressDialog = ProgressDialog.show(appContext, null, null, true, false);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setContentView(R.layout.progress_layout);
			progressText = (TextView) progressDialog.findViewById(R.id.tv1);
			progressText.setText(R.string.connection);
	
			progressDialog.show();
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancels with interruption; the isCancelled checks in doInBackground then
					// return null.
					VersionCheckTask.this.cancel(true);
				}
			});
		}
	}

}
