package app.ui;

import android.view.View;

import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.R;
import app.chatbot.AppUtils;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Kind 0 edits the value in hourStart and hands the result to DateSelectListener kind 1. Any other
 * kind edits hourEnd and uses listener kind 0.
 */
public final class DatePickerClickListener implements View.OnClickListener {
    public final int kind;
    public final EldActivity activity;

    public DatePickerClickListener(EldActivity eldActivity, int i) {
        this.kind = i;
        this.activity = eldActivity;
    }

    @Override
    public final void onClick(View view) {
        EldActivity eldActivity = this.activity;
        switch (this.kind) {
            case 0:
                int i = EldActivity.defaultPosition;
                eldActivity.getClass();
                String order = AppUtils.getDateFormatOrder(eldActivity);
                // The position of two characters in the locale's date order picks the day-first or
                // month-first pattern. A missing character gives indexOf -1, and the comparison
                // still picks one of the two.
                SimpleDateFormat myDateFormat = order.indexOf(100) < order.indexOf(77) ?
                        new SimpleDateFormat("EEE, d MMM", Locale.getDefault()) :
                        new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
                // Dates are capped at the moment the picker opens, so neither bound can be set in
                // the future.
                new SingleDateAndTimePickerDialog.Builder(eldActivity)
                        .defaultDate(new Date(eldActivity.hourStart))
                        .maxDateRange(new Date(System.currentTimeMillis())) // today is max
                        .setDayFormatter(myDateFormat)
                        .mainColor(ContextCompat.getColor(eldActivity, R.color.colorAccent))
                        .backgroundColor(-657931)
                        .titleTextColor(ContextCompat.getColor(eldActivity, R.color.colorText))
                        .title(eldActivity.getString(R.string.txtjustEndDate))
                        .listener(new DateSelectListener(eldActivity, 1)).display();
                return;
            default:
                int j = EldActivity.defaultPosition;
                eldActivity.getClass();
                String order1 = AppUtils.getDateFormatOrder(eldActivity);
                // Same pattern choice as kind 0. Keep both branches in step so the two pickers
                // format days alike.
                SimpleDateFormat dateTimeFormat = order1.indexOf(100) < order1.indexOf(77) ?
                        new SimpleDateFormat("EEE, d MMM", Locale.getDefault()) :
                        new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
                new SingleDateAndTimePickerDialog.Builder(eldActivity)
                        .defaultDate(new Date(eldActivity.hourEnd))
                        .maxDateRange(new Date(System.currentTimeMillis())) // today is max
                        .setDayFormatter(dateTimeFormat)
                        .mainColor(ContextCompat.getColor(eldActivity, R.color.colorAccent))
                        .backgroundColor(-657931)
                        .titleTextColor(ContextCompat.getColor(eldActivity, R.color.colorText))
                        .title(eldActivity.getString(R.string.txtjustStartDate))
                        .listener(new DateSelectListener(eldActivity, 0))
                        .display();
                return;
        }
    }
}
