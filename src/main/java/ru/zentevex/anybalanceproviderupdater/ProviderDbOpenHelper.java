/*
 * Creates and upgrades the providers.db schema, now at version 2. It holds a providers table and a
 * categoryes table, with check flags and dates stored as text. A new database is seeded with
 * fifteen unchecked categories whose display names come from string resources.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class ProviderDbOpenHelper extends SQLiteOpenHelper implements BaseColumns {

    private Context context;

    public ProviderDbOpenHelper(Context context) {
        // Raising this version number makes SQLiteOpenHelper run onUpgrade on existing databases.
        super(context, "providers.db", null, 2);
        this.context = context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE providers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(250), version VARCHAR(50), version_new VARCHAR(50), checked VARCHAR(50), url VARCHAR(250), link VARCHAR(500), category VARCHAR(100), version_date VARCHAR(50), update_date VARCHAR(50), icon VARCHAR(300));");
        db.execSQL("CREATE TABLE categoryes (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(250), checked VARCHAR(50), category VARCHAR(100));");
        String[][] rus = {{"cell", context.getString(R.string.cell)}, {"internet", context.getString(R.string.internet)}, {"tv", context.getString(R.string.tv)}, {"telephony", context.getString(R.string.telephony)}, {"fines", context.getString(R.string.fines)}, {"bonus", context.getString(R.string.bonus)}, {"finance", context.getString(R.string.finance)}, {"exchange", context.getString(R.string.exchange)}, {"municipal", context.getString(R.string.municipal)}, {"game", context.getString(R.string.game)}, {"weather", context.getString(R.string.weather)}, {"tracking", context.getString(R.string.tracking)}, {"affiliate", context.getString(R.string.affiliate)}, {"sites", context.getString(R.string.sites)}, {"other", context.getString(R.string.other)}};
        // Reused for each row; all three keys are put on every pass, so no value carries over
        // between categories.
        ContentValues cv = new ContentValues();
        for (int it = 0; it < rus.length; it++) {
            cv.put("name", rus[it][1]);
            cv.put("checked", "0");
            cv.put("category", rus[it][0]);
            db.insert("categoryes", null, cv);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade to version 2 adds the two date columns, and existing rows get the fixed
        // default text date. Any other target version drops both tables and recreates them, which
        // loses every stored provider and check.
        if (newVersion == 2) {
            Log.d("DB", "onUpgrade: " + oldVersion + " - " + newVersion);
            db.execSQL("ALTER TABLE providers ADD COLUMN version_date VARCHAR DEFAULT '01.01.2016';");
            db.execSQL("ALTER TABLE providers ADD COLUMN update_date VARCHAR DEFAULT '01.01.2016';");
        } else {
            db.execSQL("DROP TABLE IF EXISTS providers");
            db.execSQL("DROP TABLE IF EXISTS categoryes");
            onCreate(db);
        }
    }
}
