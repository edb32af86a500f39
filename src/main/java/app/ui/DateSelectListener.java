/*
 * Stores a picked date as one bound of the EldActivity's time range and then refreshes the log for
 * that range. Kind 0 sets hourEnd and any other kind sets hourStart. If the new bound crosses the
 * other one, the two are swapped, so hourStart is at most hourEnd afterwards. Each pick first
 * enqueues an ELD insert stamped with the current time and stored status. If the position spinner
 * is on its first item, it then queries the range directly. Otherwise it resets the spinner to
 * item 0 and simulates a click on it.
 */
package app.ui;

import android.widget.Spinner;

import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import app.settings.SettingsPrefs;

import java.util.Date;

public final class DateSelectListener implements SingleDateAndTimePickerDialog.Listener {
    public final int kind;
    public final EldActivity activity;

    public DateSelectListener(EldActivity eldActivity, int i) {
        this.kind = i;
        this.activity = eldActivity;
    }

    @Override
    public final void onDateSelected(Date selectedDate) {
        EldActivity eldActivity;
        switch (this.kind) {
            case 0:
                int i = EldActivity.defaultPosition;
                eldActivity = this.activity;
                eldActivity.getClass();
                long selectedTime = selectedDate.getTime();
                eldActivity.hourEnd = selectedTime;
                long currentHourStart = eldActivity.hourStart;

                // Ensure start date doesn't end up after end date
                if (currentHourStart > selectedTime) {
                    eldActivity.hourEnd = currentHourStart;
                    eldActivity.hourStart = selectedTime;
                }

                // Enqueued ahead of the range query below, with null for the two middle arguments.
                TripStatsJobIntentService.enqueueInsertEld(eldActivity, null, null,
                        System.currentTimeMillis(), SettingsPrefs.getEldStatus(eldActivity));

                // On item 0 the range is queried here. Otherwise the spinner is moved to item 0
                // and a click is simulated, and this branch enqueues no query itself.
                if (eldActivity.positionSpinner.getSelectedItemPosition() == 0) {
                    TripStatsJobIntentService.enqueueQueryEld(eldActivity, eldActivity.hourStart, eldActivity.hourEnd);
                } else {
                    eldActivity.positionSpinner.setSelection(0, true);
                    Spinner spinner = eldActivity.positionSpinner;
                    // getChildAt(0) is the first child view the spinner holds. It is passed as the
                    // clicked view for position 0, along with the adapter's id for that item.
                    spinner.performItemClick(spinner.getChildAt(0), 0, eldActivity.positionSpinner.getAdapter().getItemId(0));
                }
                return;
            default:
                int j = EldActivity.defaultPosition;
                eldActivity = this.activity;
                eldActivity.getClass();
                selectedTime = selectedDate.getTime();
                eldActivity.hourStart = selectedTime;
                currentHourStart = eldActivity.hourEnd;

                // Ensure end date doesn't end up before start date
                if (selectedTime > currentHourStart) {
                    eldActivity.hourEnd = selectedTime;
                    eldActivity.hourStart = currentHourStart;
                }

                TripStatsJobIntentService.enqueueInsertEld(eldActivity, null, null,
                        System.currentTimeMillis(), SettingsPrefs.getEldStatus(eldActivity));

                if (eldActivity.positionSpinner.getSelectedItemPosition() == 0) {
                    TripStatsJobIntentService.enqueueQueryEld(eldActivity, eldActivity.hourStart, eldActivity.hourEnd);
                } else {
                    eldActivity.positionSpinner.setSelection(0, true);
                    Spinner spinner1 = eldActivity.positionSpinner;
                    spinner1.performItemClick(spinner1.getChildAt(0), 0, eldActivity.positionSpinner.getAdapter().getItemId(0));
                }
                return;
        }
    }
}
