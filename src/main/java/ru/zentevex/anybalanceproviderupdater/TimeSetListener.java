/*
 * Passes the picked hour and minute, with the owning TimePickerListener's context and preference,
 * to ActivitySettings.scheduleUpdateAt.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final TimePickerListener timePickerListener;
    TimeSetListener(TimePickerListener timePickerListener) {
        this.timePickerListener = timePickerListener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ActivitySettings.scheduleUpdateAt(timePickerListener.context, timePickerListener.preference, hourOfDay, minute);
    }
}
