/*
 * Lets the user choose how often provider updates run and at what time of day. It turns those
 * choices into a stored start time in the "start" preference and into alarms set through
 * BootReceiver.scheduleAlarms. getPeriodMillis maps a period label to milliseconds.
 * updatePeriodSummaries must run first on each screen, because it fills the list entries and the
 * shared static selectedPeriod. After that, onPeriodChanged moves the start to now plus the
 * period, and scheduleUpdateAt moves it to a picked hour and minute. Both write the same
 * preference and pass selectedPeriod as the repeat interval.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.zentevex.service.BootReceiver;

/**
 * Settings screen for the update period and update time. Below Honeycomb the preferences are
 * attached straight to the activity in attachPreferences(). From Honeycomb on they are attached
 * in SettingsFragment. Both paths share the static helpers below.
 */
public class ActivitySettings extends ThemedPreferenceActivity {
    static String TAG = ActivitySettings.class.getSimpleName();
    /**
     * Millisecond period of the last label read or picked, shared by both screens.
     * scheduleUpdateAt passes it as the repeat interval, so it must be set before a time is
     * picked. Being static, it outlives the activity within the process.
     */
    static long selectedPeriod = 0;

    /**
     * Maps a label to milliseconds by its index in values. Index 0 is never compared, so it and
     * any unknown label give 0. Outside test mode, index 1 gives 86_400_000 (one day), 2 gives
     * three days and 3 gives seven days. In test mode, indexes 1 to 9 run from one minute to seven
     * days; a label missing there also misses indexes 1 to 3 below, so it ends at 0 too. When a
     * label is not found earlier, values needs at least 10 entries in test mode and 4 otherwise,
     * or indexing throws.
     */
    public static long getPeriodMillis(CharSequence[] values, String period) {
        if (MainActivity.DEBUG) {Log.d(TAG, "getPeriod " + values + "; period " + period);}
        if (MainActivity.TEST_MODE) {
            // минуту  60_000
            // пять минут 60_000 * 5 = 300_000
            // 1 час 60_000 * 60 = 3_600_000
            // 2 часа 60_000 * 120 = 7_200_000
            if(period.equals(values[1])) return 60_000;
            if(period.equals(values[2])) return 300_000;
            if(period.equals(values[3])) return 1_800_000;
            if(period.equals(values[4])) return 3_600_000;
            if(period.equals(values[5])) return 7_200_000;
            if(period.equals(values[6])) return 10_800_000;
            // These int products stay in range: seven days is 604_800_000, widened to long on
            // return.
            if(period.equals(values[7])) return 60_000 * 60 * 24;
            if(period.equals(values[8])) return 60_000 * 60 * 24 * 3;
            if(period.equals(values[9])) return 60_000 * 60 * 24 * 7;
        }
        if(period.equals(values[1])) return 60_000 * 60 * 24;
        if(period.equals(values[2])) return 60_000 * 60 * 24 * 3;
        if(period.equals(values[3])) return 60_000 * 60 * 24 * 7;
        return 0;
    }

    /**
     * Appends the stored start to the next_update text as day.month.year with 24-hour time and
     * seconds. With no start stored, the current moment is shown instead.
     */
    @SuppressLint("SimpleDateFormat")
    static String getNextUpdateText (final Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long startTime = sharedPreferences.getLong("start", System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        if (MainActivity.DEBUG) {Log.d(TAG, "сл. запуск в " + sdf.format(calendar.getTime()) );}
        return context.getString(R.string.next_update) + " " +  sdf.format(calendar.getTime());
    }

    /**
     * Builds a cancelable About dialog from a layout and appends the version name to the tVersion
     * text the layout already holds. On success the name gets a leading space; if the package
     * lookup fails, "N/D" is appended with no space.
     */
    static void showAboutDialog(Activity activity) {
        AlertDialog.Builder aboutDialog = new AlertDialog.Builder(activity);
        aboutDialog.setTitle(R.string.app_name_full);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.activity_about_new, null);
        aboutDialog.setView(dialogView);
        aboutDialog.setCancelable(true);
        aboutDialog.setPositiveButton(R.string.close, null);
        TextView version = (TextView) dialogView.findViewById(R.id.tVersion);
        String versionName = "N/D";
        try {
            versionName = " " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        version.setText(version.getText() + versionName);
        aboutDialog.show();
    }

    /**
     * Uses the period labels (the test array in test mode) as both entries and values, so the
     * saved value is the label itself and getPeriodMillis can match it by text. getEntry is null
     * when no value is saved or the saved value is not in the array, and the summary then reads
     * never. The time row is enabled only for a nonzero period.
     */
    static void updatePeriodSummaries(Context context, ListPreference listPreferenceUpdatePeriod, Preference preferenceUpdateTime) {
        CharSequence[] values = context.getResources().getStringArray(MainActivity.TEST_MODE ? R.array.periods_test : R.array.periods);
        listPreferenceUpdatePeriod.setEntries(values);
        listPreferenceUpdatePeriod.setEntryValues(values);
        boolean timeEnabled = false;
        if (listPreferenceUpdatePeriod.getEntry() != null) {
            selectedPeriod = getPeriodMillis(values, listPreferenceUpdatePeriod.getEntry().toString());
            listPreferenceUpdatePeriod.setSummary(listPreferenceUpdatePeriod.getEntry());
            preferenceUpdateTime.setSummary(selectedPeriod != 0 ? getNextUpdateText(context) : "");
            timeEnabled = selectedPeriod != 0;
        } else {
            listPreferenceUpdatePeriod.setSummary(context.getString(R.string.never));
            preferenceUpdateTime.setSummary("");
            // selectedPeriod is not reset on this branch, so the time row's state follows the
            // value left by an earlier call in the process.
            timeEnabled = selectedPeriod != 0;
        }
        preferenceUpdateTime.setEnabled(timeEnabled);
    }

    /**
     * Runs from the list's change listener, before the new value is saved. The summary holds the
     * label last shown, so picking that same label again does nothing. Otherwise the start becomes
     * now plus the new period and is stored; for example, the three-day label outside test mode
     * gives now plus 259_200_000 ms. The summaries are then refreshed and alarms are set. A period
     * of 0 stores the current moment and disables the time row. getEntries must already be filled
     * by updatePeriodSummaries.
     */
    static void onPeriodChanged(Context context, ListPreference listPreferenceUpdatePeriod, Preference preferenceUpdateTime, Object newValue) {
        if (!listPreferenceUpdatePeriod.getSummary().equals(newValue.toString())) {
            selectedPeriod = getPeriodMillis(listPreferenceUpdatePeriod.getEntries(), newValue.toString());
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            long mStart = System.currentTimeMillis() + selectedPeriod;
            // apply updates the in-memory preferences at once, so getNextUpdateText below already
            // reads the new start.
            preferences.edit().putLong("start", mStart).apply();
            listPreferenceUpdatePeriod.setSummary(newValue.toString());
            String newTimeSummary = "";
            if (selectedPeriod != 0) {
                newTimeSummary = getNextUpdateText(context);
            }
            preferenceUpdateTime.setSummary(newTimeSummary);
            preferenceUpdateTime.setEnabled(selectedPeriod != 0);
            BootReceiver.scheduleAlarms(context, mStart, selectedPeriod);
        }
    }

    /**
     * Only the fragment screen calls this; the pre-Honeycomb screen gives the time row a toast
     * listener instead. The picked time reaches scheduleUpdateAt through TimeSetListener.
     */
    static void setupTimePicker(Context context, Preference preferenceUpdateTime) {
        preferenceUpdateTime.setOnPreferenceClickListener(new TimePickerListener(context, preferenceUpdateTime));
    }

    /**
     * Keeps the date of the stored start and replaces the hour and minute, with seconds set to
     * zero. Does nothing if no start was ever stored. Example: a stored start of 14:30:15 and a
     * pick of 08:00 give 08:00:00 on the same date, which is earlier than before. A moment that
     * has already passed moves on by whole days, as BootReceiver moves the start.
     */
    static void scheduleUpdateAt(Context context, Preference preferenceUpdateTime, int hour, int minute) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        long mStart = preferences.getLong("start", 0);
        if (mStart==0) return;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStart);
        if (MainActivity.DEBUG) {Log.d(TAG, " " + sdf.format(calendar.getTime()) );}
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        // MILLISECOND is left untouched, so the new start keeps the stored start's milliseconds.
        calendar.set(Calendar.MINUTE, minute);
        while (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
        if (MainActivity.DEBUG) {Log.d(TAG, " " + sdf.format(calendar.getTime()) );}
        preferenceUpdateTime.setSummary(context.getString(R.string.next_update) + " " +  sdf.format(calendar.getTime()));
        mStart = calendar.getTimeInMillis();
        preferences.edit().putLong("start", mStart).apply();
        // selectedPeriod must already hold the current period, set either by updatePeriodSummaries
        // when the screen opened or by a later onPeriodChanged.
        BootReceiver.scheduleAlarms(context, mStart, selectedPeriod);
    }

    /**
     * Loads the same preference XML into the activity and wires each row by its key. The time row
     * is disabled first, and updatePeriodSummaries may enable it. On this path a click on it only
     * shows a toast, so a time can be picked only on the fragment screen.
     */
    private void attachPreferences() {
        addPreferencesFromResource(R.xml.preference);
        if (MainActivity.DEBUG) {Log.d(TAG, "onCreatePreferenceActivity");}
        final ListPreference listPreferenceUpdatePeriod = (ListPreference) findPreference("update_period");
        final Preference preferenceUpdateTime = findPreference("update_time");
        preferenceUpdateTime.setEnabled(false);
        updatePeriodSummaries(getApplicationContext(), listPreferenceUpdatePeriod, preferenceUpdateTime);
        final CheckBoxPreference preferenceUpdateStart = (CheckBoxPreference) findPreference("update_from_start");
        // The stored update_from_start value is read by MainActivity.onCreate to decide whether to
        // update providers on start.
        preferenceUpdateStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });
        listPreferenceUpdatePeriod.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ActivitySettings.onPeriodChanged(getApplicationContext(), listPreferenceUpdatePeriod, preferenceUpdateTime, newValue);
                // Returning true lets the ListPreference save newValue.
                return true;
            }
        });
        preferenceUpdateTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Toast.makeText(getApplicationContext(),R.string.toast_not_work_in_this_devise, Toast.LENGTH_LONG).show();
                return true;
            }
        });

        Preference deleteAllData = findPreference("delete_data");
        deleteAllData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ActivitySettings.this);
                dialog.setTitle(R.string.alert_attention);
                dialog.setMessage(R.string.alert_delete_all_data);
                dialog.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empties the providers table, starts a shell rm -r on the app's files
                        // directory, then closes settings. exec only starts the process, so finish
                        // does not wait for the deletion to end.
                        DbFunctions db = new DbFunctions(getApplicationContext());
                        db.open();
                        db.clearTable("providers");
                        db.close();
                        String path = getApplicationContext().getFilesDir() + "/";
                        File file = new File(path);
                        if (file.exists()) {
                            String deleteCmd = "rm -r " + path;
                            Runtime runtime = Runtime.getRuntime();
                            try {
                                runtime.exec(deleteCmd);
                            } catch (IOException e) { }
                        }
                        finish();
                    }
                });
                dialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.show();
                return true;
            }
        });
        Preference aboutProgram = findPreference("about_program");
        aboutProgram.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAboutDialog(ActivitySettings.this);
                return true;
            }
        });
    }

    /**
     * Puts SettingsFragment in place of the activity's content; replace drops any fragment already
     * there.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showSettingsFragment() {
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PreferenceFragment exists only from Honeycomb on, so older devices attach preferences to
        // the activity directly. On newer ones the up arrow is shown and handled in
        // onOptionsItemSelected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            attachPreferences();
        } else {
            getActionBarCompat().setDisplayHomeAsUpEnabled(true);
            showSettingsFragment();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen; the call still falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the same rows and handlers as attachPreferences, with getActivity() as the context,
     * except that the time row opens a picker through setupTimePicker. It does not disable the
     * time row first, since updatePeriodSummaries sets its enabled state anyway.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference);
            final ListPreference listPreferenceUpdatePeriod = (ListPreference) findPreference("update_period");
            final Preference preferenceUpdateTime = findPreference("update_time");
            updatePeriodSummaries(getActivity(), listPreferenceUpdatePeriod, preferenceUpdateTime);
            final CheckBoxPreference preferenceUpdateStart = (CheckBoxPreference) findPreference("update_from_start");
            preferenceUpdateStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return true;
                }
            });
            listPreferenceUpdatePeriod.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    onPeriodChanged(getActivity(), listPreferenceUpdatePeriod, preferenceUpdateTime, newValue);
                    return true;
                }
            });
            setupTimePicker(getActivity(), preferenceUpdateTime);
            Preference deleteAllData = findPreference("delete_data");
            deleteAllData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(R.string.alert_attention);
                    dialog.setMessage(R.string.alert_delete_all_data);
                    dialog.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same deletion as the activity path, after which the hosting activity
                            // is finished.
                            DbFunctions db = new DbFunctions(getActivity());
                            db.open();
                            db.clearTable("providers");
                            db.close();
                            String path = getActivity().getFilesDir() + "/";
                            File file = new File(path);
                            if (file.exists()) {
                                String deleteCmd = "rm -r " + path;
                                Runtime runtime = Runtime.getRuntime();
                                try {
                                    runtime.exec(deleteCmd);
                                } catch (IOException e) { }
                            }
                            getActivity().finish();
                        }
                    });
                    dialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                    return true;
                }
            });
            Preference aboutProgram = findPreference("about_program");
            aboutProgram.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ActivitySettings.showAboutDialog(getActivity());
                    return true;
                }
            });
        }
    }
}
