/*
 * Wraps the app's SQLite database of providers and categories in queries and updates that the
 * activity and the list adapter call. open() must run first, because it creates the helper and the
 * writable database that every other method uses through the shared db field; close() releases it.
 * Reads come back either as a Cursor for list adapters or copied into String[][] tables whose
 * slots are picked by MainActivity's COL_ constants. Writes stamp dates with currentDate(), and
 * clearTable also resets category checks and pushes the change into MainActivity's static tab and
 * pager state.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbFunctions {


    /**
     * Used for preferences, string resources and toasts, and to build the helper in open().
     */
    private Context context;
    private ProviderDbOpenHelper dbHelper;
    /**
     * Null until open() runs; every query and update goes through it.
     */
    private SQLiteDatabase db;

    public DbFunctions(Context context) {
        this.context = context;
    }

    /**
     * Chooses the query by page. Page 0 lists all categories. Page 1 lists favourites, meaning
     * checked providers whose category is also checked. Any other page lists the providers of the
     * category key cPath, which is bound only on that branch. The caller owns the returned Cursor
     * and must close it.
     */
    public Cursor getProvidersPage(int page, String cPath) {
        logDebug("getProvidersPage(page " + page + ", key " + cPath + ")");
        String SQL = "";
        String[] args = null;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        switch (page) {
            case 0:
                SQL = "SELECT * FROM categoryes";
                break;
            case 1:
                SQL = "SELECT providers._id, providers.name, version, version_date, version_new, icon, url, link, providers.checked " +
                        "FROM providers " +
                        "INNER JOIN categoryes ON providers.category = categoryes.category " +
                        "WHERE categoryes.checked = '1' " +
                        "AND providers.checked = '1'" + ((settings.getBoolean("favorite_sort", false)) ? " ORDER BY providers.name" : "");
                break;
            default:
                // provider_sort alone gives ORDER BY name. provider_sort_my_up puts checked
                // providers first and, when provider_sort is also on, sorts by name within each
                // group. With both off the rows come back unordered.
                String CL = (settings.getBoolean("provider_sort", true)) ? " ORDER BY name" : "";
                SQL = "SELECT * FROM providers WHERE category = ?" + ((settings.getBoolean("provider_sort_my_up", false)) ? " ORDER BY providers.checked DESC " + ((CL.length() > 0 ) ? ", providers.name" : ""): CL);
                args = new String[]{String.valueOf(cPath)};
        }
        return db.rawQuery(SQL, args);
    }

    /**
     * Writes a fixed version and date into each favourite by name: the provider at index i gets
     * version i.11, so index 2 gets 2.11, and the provider at index 1 is left unchanged.
     */
    public void setDummyVersions() {
        String[][] ProvArr = getMyProviders(false);
        for (int i = 0; i < ProvArr.length; i++) {
            if (i == 1) continue;
            String SQL = "UPDATE providers SET version = " + i + ".11, version_date = '01.01.2016' WHERE name = ?;";
            db.execSQL(SQL, new Object[]{ProvArr[i][MainActivity.COL_NAME]});
        }
    }

    /**
     * listType 0 updates categoryes and any other value updates providers; the flag is stored as 1
     * or 0 on the row with that _id.
     */
    public void setChecked(int listType, long pId, boolean checked) {
        logDebug("setCheck (id: " + pId + ", checked: " + checked + ")");
        String table = (listType == 0) ? "categoryes" : "providers";
        String query = String.format("UPDATE " + table + " SET " + "checked" + " = " + (checked ? 1 : 0) + " WHERE " + "_id" + " = " + pId + ";");
        db.execSQL(query);
    }

    /**
     * Deletes every row of the given table, then unchecks all categories. categoryCount is set to
     * the length of getCheckedCategories, which counts its two label rows, so it becomes 2. It
     * then refreshes the category list, moves the pager to its first page and shows a toast, so it
     * must be called on the UI thread.
     */
    public void clearTable(String table) {
        logDebug("deleteRowsInTable " + table);
        db.delete(table, null, null);
        db.execSQL(String.format("UPDATE categoryes SET checked = 0"));
        MainActivity.categoryCount = getCheckedCategories().length;
        MainActivity.categories.notifyDataSetChanged();
        MainActivity.pager.setCurrentItem(0);
        Toast.makeText(context, R.string.toast_all_data_is_deleted, Toast.LENGTH_SHORT).show();
    }

    /**
     * Records an installed version and clears the pending version_new and link, so the provider no
     * longer shows a pending update.
     */
    public void setProviderVersion(String Prov, String Vers, String date) {
        logDebug("setProviderVersion, prov: " + Prov + "; vers: " + Vers +"; date: " + date);
        String SQL = String.format("UPDATE providers SET version = ?, version_date = ?, version_new = null, link = null WHERE name = ?");
        db.execSQL(SQL, new Object[]{Vers, date, Prov});
    }

    /**
     * Skips any row that lacks a name, version, date or link instead of writing a partial update.
     * Rows are matched by name, and update_date is set to today.
     */
    public void setNewVersions(String[][] versNew) {
        logDebug("setNewVersionDB, versNew.length: " + versNew.length);
        for (int i = 0; i < versNew.length; i++) {
            if (versNew[i][MainActivity.COL_NAME] == null || versNew[i][MainActivity.COL_NAME].length() == 0) continue;
            if (versNew[i][MainActivity.COL_VERSION] == null || versNew[i][MainActivity.COL_VERSION].length() == 0) continue;
            if (versNew[i][MainActivity.COL_DATE] == null || versNew[i][MainActivity.COL_DATE].length() == 0) continue;
            if (versNew[i][MainActivity.COL_LINK] == null || versNew[i][MainActivity.COL_LINK].length() == 0) continue;
            String query = "UPDATE providers SET version_new = ?, version_date = ?, update_date = ?, link = ? WHERE name = ?;";
            db.execSQL(query, new Object[]{versNew[i][MainActivity.COL_VERSION],
                    versNew[i][MainActivity.COL_DATE],
                    currentDate(),
                    versNew[i][MainActivity.COL_LINK],
                    versNew[i][MainActivity.COL_NAME]});
            logDebug(query);
        }
    }



    /**
     * An unknown id gives an empty array. The version slot holds version_new when that is set, and
     * otherwise holds the installed version.
     */
    public String[][] getProviderById(long id) {
        logDebug("getProviderToLoad, id " + id);
        String SQL = "SELECT * FROM providers WHERE _id = " + id;
        Cursor curs = db.rawQuery(SQL, null);
        String[][] result = new String[curs.getCount()][MainActivity.COL_COUNT];
        if (curs.getCount() > 0) {
            while (curs.moveToNext()) {
                int pos = curs.getPosition();
                result[pos][MainActivity.COL_NAME] = curs.getString(curs.getColumnIndex("name"));
                result[pos][MainActivity.COL_VERSION] = (curs.getString(curs.getColumnIndex("version_new")) != null) ? curs.getString(curs.getColumnIndex("version_new")) : curs.getString(curs.getColumnIndex("version"));
                result[pos][MainActivity.COL_DATE] = curs.getString(curs.getColumnIndex("version_date"));
                result[pos][MainActivity.COL_LINK] = curs.getString(curs.getColumnIndex("link"));
            }
        }
        curs.close();
        return result;
    }

    /**
     * The literal "all" selects every checked category; any other value is matched against the
     * display name. Each row holds the category key at [0] and the name at [1].
     */
    public String[][] getCategoriesFiltered(CharSequence provCat) {
        logDebug("getCategoryChecked, all_prov " + provCat);
        boolean all = provCat.equals("all");
        String SQL = all ? "SELECT * FROM categoryes WHERE checked = 1" : "SELECT * FROM categoryes WHERE name = ?";
        Cursor curs = db.rawQuery(SQL, all ? null : new String[]{provCat.toString()});
        String[][] result = new String[curs.getCount()][2];
        while (curs.moveToNext()) {
            result[curs.getPosition()][0] = curs.getString(curs.getColumnIndex("category"));
            result[curs.getPosition()][1] = curs.getString(curs.getColumnIndex("name"));
        }
        curs.close();
        return result;
    }


    /**
     * Copies the favourites from page 1 into rows of name, version, date and link. When inner is
     * set, the stored version and date are replaced by "_" and the fixed literal date.
     */
    public String[][] getMyProviders(boolean inner) {
        logDebug("getMyProviders(" + inner + ")");
        Cursor curs = getProvidersPage(1, "");
        String[][] result = new String[curs.getCount()][5];
        while (curs.moveToNext()) {
            int pos = curs.getPosition();
            result[pos][MainActivity.COL_NAME] = curs.getString(curs.getColumnIndex("name"));
            if (!inner) { //  для установки прочерков
                result[pos][MainActivity.COL_VERSION] = curs.getString(curs.getColumnIndex("version"));
                result[pos][MainActivity.COL_DATE] = curs.getString(curs.getColumnIndex("version_date"));
            } else {
                result[pos][MainActivity.COL_VERSION] = "_";
                result[pos][MainActivity.COL_DATE] = "06.06.1966";
            }
            result[pos][MainActivity.COL_LINK] = curs.getString(curs.getColumnIndex("link"));
            logDebug(result[pos][MainActivity.COL_NAME] + "; " + result[pos][MainActivity.COL_VERSION] + "; " + result[pos][MainActivity.COL_DATE]);
        }
        curs.close();
        logDebug("return " + result.length + " items");
        return result;
    }

    /**
     * When the url contains both "key" and "download", the id is the text between "id=" and
     * "&key=". Otherwise the greedy pattern takes the last path segment before a trailing slash,
     * so "a/b/c/" gives "c". No match, or no such provider, gives an empty string, and with
     * several rows the last match wins.
     */
    public String getProviderUrl(String prov) {
        logDebug("name " + prov);
        String SQL = "SELECT url FROM providers WHERE name = ?";
        Cursor curs = db.rawQuery(SQL, new String[]{String.valueOf(prov)});
        String result = "";
        if (curs.getCount() > 0) {
            while (curs.moveToNext()) {
                String url = curs.getString(curs.getColumnIndex("url"));
                Pattern p = Pattern.compile((url.contains("key") && url.contains("download")) ? ".*id=(.*)&key=.*" : ".*/(.*)/");
                Matcher m = p.matcher(url);
                if (m.matches()) {
                    logDebug(m.group(1));
                    result = m.group(1);
                }
            }
        }
        curs.close();
        return result;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Each row is read as name, version, checked, icon, url and category at indexes 0 to 5. A row
     * is inserted when no provider has that category and name. Otherwise the existing provider is
     * updated by name without touching checked, so its favourite flag survives a reload. Both
     * paths set version_date and update_date to today.
     */
    public void saveProviders(String[][] newProviders) {
        logDebug("setProviders, list.length " + newProviders.length);
        // Reused across rows; each insert puts the same keys, so the previous row's values are
        // overwritten.
        ContentValues cv = new ContentValues();
        String date = currentDate();
        for(int i = 0; i < newProviders.length; i++)
        {
            String SQL = "SELECT _id FROM providers WHERE category = ? AND name = ?";
            Cursor curs = db.rawQuery(SQL, new String[]{String.valueOf(newProviders[i][5]), newProviders[i][0]});
            if (curs.getCount() == 0) {
                cv.put("name", newProviders[i][0]);
                cv.put("version", newProviders[i][1]);
                cv.put("checked", newProviders[i][2]);
                cv.put("icon", newProviders[i][3]);
                cv.put("url", newProviders[i][4]);
                cv.put("category", newProviders[i][5]);
                cv.put("version_date", date);
                cv.put("update_date", date);
                db.insert("providers", null, cv);
                curs.close();
            } else {
                SQL = String.format("UPDATE providers SET version = ?, icon = ?, url = ?, category = ?, version_date = ?, update_date = ? WHERE name = ?;");
                logDebug(SQL);
                db.execSQL(SQL, new Object[]{newProviders[i][1],
                        newProviders[i][3],
                        newProviders[i][4],
                        newProviders[i][5],
                        date,
                        date,
                        newProviders[i][0]});
                curs.close();
            }
        }
    }

    void logDebug(String text) {
        if (MainActivity.DEBUG) Log.d("DBFunction", text);
    }


    /**
     * Rows 0 and 1 hold the category and favourite tab labels with no key, and checked categories
     * follow from row 2. For example, three checked categories give an array of five rows.
     */
    public String[][] getCheckedCategories() {
        String SQL = "SELECT * FROM categoryes WHERE checked = 1";
        Cursor curs = db.rawQuery(SQL, null);
        String[][] result = new String[curs.getCount() + 2][2];
        result[0][1] = context.getString(R.string.category);
        result[1][1] = context.getString(R.string.favorite);
        while (curs.moveToNext()) {
            int pos = curs.getPosition() + 2;
            result[pos][0] = curs.getString(curs.getColumnIndex("category"));
            result[pos][1] = curs.getString(curs.getColumnIndex("name"));
        }
        curs.close();
        return result;
    }

    /**
     * Wraps the text in double quotes when it contains an apostrophe, and in single quotes
     * otherwise.
     */
    public String quote(String in) {
        return in.contains("'") ? "\"" + in + "\"" : "'" + in + "'";
    }

    public String[] getCategoryNames() {
        Cursor cur = db.rawQuery("SELECT name FROM categoryes", null);
        String[] result =  new String[cur.getCount()];
        while (cur.moveToNext()) {
            result[cur.getPosition()] = cur.getString(cur.getColumnIndex("name"));
        }
        cur.close();
        return result;
    }

    /**
     * Formats today as a two-digit day and month and a four-digit year, separated by dots, in the
     * default time zone.
     */
    String currentDate() {
        SimpleDateFormat s = new SimpleDateFormat("dd.MM.yyyy");
        return s.format(Calendar.getInstance().getTime());
    }

    /**
     * Drops the pending version and link and leaves the installed version as it is.
     */
    public void clearNewVersion(String prov) {
        logDebug("setNewVersionNull, name " + prov);
        String SQL = "UPDATE providers SET version_new = null, link = null WHERE name = ?;";
        db.execSQL(SQL, new Object[]{prov});
    }

    /**
     * Returns null rather than an empty array when no favourite in a checked category has both a
     * pending version and a link. A row whose name or version_new is an empty string stays all
     * null.
     */
    public String[][] getProvidersWithNewVersion() {
        logDebug("getProvidersToLoadFiles");
        String SQL =   "SELECT providers.name, version_new, version_date, link FROM " +
                "providers INNER JOIN " +
                "categoryes ON providers.category = categoryes.category " +
                "WHERE categoryes.checked = 1 AND " +
                "providers.checked = 1 AND " +
                "version_new NOT NULL  AND "   +
                "link NOT NULL;";
        Cursor cursor = db.rawQuery(SQL, null);
        logDebug("getProvidersToLoadFiles, cursor.getCount() " + cursor.getCount());
        String[][] result = null;
        if  (cursor.getCount() > 0) {
            result = new String[cursor.getCount()][MainActivity.COL_COUNT];
            while (cursor.moveToNext()) {
                String NAM = cursor.getString(cursor.getColumnIndex("name"));
                String NVS = cursor.getString(cursor.getColumnIndex("version_new"));
                String NDT = cursor.getString(cursor.getColumnIndex("version_date"));
                if ((NAM != null && NAM.length() > 0) && (NVS != null && NVS.length() > 0)) {
                    result[cursor.getPosition()][MainActivity.COL_NAME] = NAM;
                    result[cursor.getPosition()][MainActivity.COL_VERSION] = NVS;
                    result[cursor.getPosition()][MainActivity.COL_DATE] = NDT;
                    result[cursor.getPosition()][MainActivity.COL_LINK] = cursor.getString(cursor.getColumnIndex("link"));
                }
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Returns this, so the call can be chained after the constructor.
     */
    public DbFunctions open() {
        dbHelper = new ProviderDbOpenHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }


    /**
     * Inserts the tracking and fines categories, unchecked, only when no row has that key, so
     * repeated calls add nothing.
     */
    public void addMissingCategories() {
        String[][] mCat = {{"tracking", context.getString(R.string.tracking)},
                {"fines", context.getString(R.string.fines)}};
        for (int i = 0; i < mCat.length; i++) {
            String query = "SELECT category FROM categoryes WHERE category='" + mCat[i][0] + "'";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("name", mCat[i][1]);
                values.put("checked", "0");
                values.put("category", mCat[i][0]);
                logDebug("добавляю " + mCat[i][1]);
                db.insert("categoryes", null, values);
            }
            cursor.close();
        }
    }
}
