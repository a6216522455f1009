/*
 * Opens a time picker when the update-time row is clicked. It holds the context and the preference
 * that TimeSetListener later reads back to store the picked time.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.app.TimePickerDialog;
import android.content.Context;
import android.preference.Preference;

import java.util.Calendar;

final class TimePickerListener implements Preference.OnPreferenceClickListener {
    final Context context;
    final Preference preference;
    TimePickerListener(Context context, Preference preference) {
        this.context = context;
        this.preference = preference;
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // true selects the 24-hour view; the dialog starts at the current clock time, not at the
        // stored start.
        TimePickerDialog mTimePicker = new TimePickerDialog(context,  new TimeSetListener(this), hour, minute, true);
        mTimePicker.setTitle(R.string.update_time);
        mTimePicker.show();
        return true;
    }
}
