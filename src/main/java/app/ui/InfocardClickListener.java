package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import app.chatbot.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.layout.LayoutListener;
import com.albetia.smarttruckroute4.InfocardFragment;

import java.util.Date;
import androidx.recyclerview.widget.RecyclerView;

public final class InfocardClickListener implements View.OnClickListener {
    public final int action;
    public final InfocardFragment fragment;

    /**
     * The action number picks the onClick branch: 0 opens the date dialog, 1 moves to the next
     * day, and any other value moves to the previous day.
     */
    public InfocardClickListener(InfocardFragment infocardFragment, int i) {
        this.action = i;
        this.fragment = infocardFragment;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                final InfocardFragment infocardFragment = this.fragment;
                infocardFragment.getClass();
                Context context = v.getContext();
                final DatePicker datePicker = new DatePicker(context);
                // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. Calendar months are
                // zero-based, as DatePicker expects, so no offset is needed.
                if (infocardFragment.occurrenceDate != null) {
                    datePicker.updateDate(infocardFragment.occurrenceDate.get(1), infocardFragment.occurrenceDate.get(2), infocardFragment.occurrenceDate.get(5));
                }
                // Dates later than today cannot be picked.
                datePicker.setMaxDate(new Date().getTime());
                MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(context);
                alertBuilder.setTitle(2131952174);
                alertBuilder.setView(datePicker);
                alertBuilder.setNegativeButton(android.R.string.cancel, null);
                alertBuilder.setPositiveButton(2131951833, new DialogClickHandler2(2, infocardFragment, datePicker));
                alertBuilder.show();
                return;
            case 1:
                InfocardFragment infocardFragment2 = this.fragment;
                RecyclerView.Adapter adapter = infocardFragment2.hoursList.getAdapter();
                // These steps only run when the list's adapter is a DayHoursAdapter; otherwise the
                // click does nothing.
                if (adapter instanceof DayHoursAdapter) {
                    DayHoursAdapter dayHoursAdapter = (DayHoursAdapter) adapter;
                    int i2 = dayHoursAdapter.dayIndex;
                    // Next day, wrapping from the last day back to the first
                    dayHoursAdapter.dayIndex = i2 == 6 ? 0 : i2 + 1;
                    // The current hour is refreshed so the re-bound rows are measured against the
                    // time of this click.
                    dayHoursAdapter.currentHour = AppUtils.getHourOfDay(System.currentTimeMillis());
                    dayHoursAdapter.notifyDataSetChanged();
                    infocardFragment2.parkingDateText.setText("Available Parking Spaces\n-- " + dayHoursAdapter.dayLabel() + " --");
                    // The listener is added after notifyDataSetChanged so it runs once the new
                    // day's rows have been laid out.
                    infocardFragment2.parkingAvailabilitySection.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(infocardFragment2, 4));
                    return;
                }
                return;
            default:
                InfocardFragment infocardFragment3 = this.fragment;
                RecyclerView.Adapter adapter2 = infocardFragment3.hoursList.getAdapter();
                if (adapter2 instanceof DayHoursAdapter) {
                    DayHoursAdapter dayHoursAdapter2 = (DayHoursAdapter) adapter2;
                    int i4 = dayHoursAdapter2.dayIndex;
                    // Previous day, wrapping from the first day to the last
                    dayHoursAdapter2.dayIndex = i4 == 0 ? 6 : i4 - 1;
                    dayHoursAdapter2.currentHour = AppUtils.getHourOfDay(System.currentTimeMillis());
                    dayHoursAdapter2.notifyDataSetChanged();
                    infocardFragment3.parkingDateText.setText("Available Parking Spaces\n-- " + dayHoursAdapter2.dayLabel() + " --");
                    infocardFragment3.parkingAvailabilitySection.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(infocardFragment3, 4));
                    return;
                }
                return;
        }
    }
}
