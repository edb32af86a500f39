// Stand-in for com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
// (that date-time picker library is not served here): hands on to Android's DatePickerDialog,
// then TimePickerDialog, and gives the listener the date and time picked, no later than the
// maximum. The platform pickers draw their own day labels, so the day formatter is not used.
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The calendar starts at the default date, or at the current time when none is set. The date
 * dialog's maximum bounds only the day, so a later time on the last allowed day is replaced by the
 * maximum itself. For example, with a maximum of 18:00 on a given day, picking 20:30 that day
 * gives 18:00. Cancelling either dialog calls no listener.
 */
public class SingleDateAndTimePickerDialog {
    public interface Listener {
        void onDateSelected(Date date);
    }

    private final Builder builder;

    private SingleDateAndTimePickerDialog(Builder builder) {
        this.builder = builder;
    }

    private void display() {
        Calendar picked = Calendar.getInstance();
        if (builder.defaultDate != null) {
            picked.setTime(builder.defaultDate);
        }
        DatePickerDialog dateDialog = new DatePickerDialog(builder.context, (view, year, month, day) -> {
            picked.set(year, month, day);
            TimePickerDialog timeDialog = new TimePickerDialog(builder.context, (timeView, hour, minute) -> {
                picked.set(Calendar.HOUR_OF_DAY, hour);
                picked.set(Calendar.MINUTE, minute);
                picked.set(Calendar.SECOND, 0);
                picked.set(Calendar.MILLISECOND, 0);
                Date date = picked.getTime();
                if (builder.maxDate != null && date.after(builder.maxDate)) {
                    date = builder.maxDate;
                }
                if (builder.listener != null) {
                    builder.listener.onDateSelected(date);
                }
            }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(builder.context));
            show(timeDialog);
        }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        if (builder.maxDate != null) {
            dateDialog.getDatePicker().setMaxDate(builder.maxDate.getTime());
        }
        show(dateDialog);
    }

    private void show(AlertDialog dialog) {
        if (builder.title != null) {
            SpannableString title = new SpannableString(builder.title);
            if (builder.titleTextColor != null) {
                title.setSpan(new ForegroundColorSpan(builder.titleTextColor), 0, title.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            dialog.setTitle(title);
        }
        dialog.show();
        if (builder.backgroundColor != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        }
        if (builder.mainColor != null) {
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                if (dialog.getButton(which) != null) {
                    dialog.getButton(which).setTextColor(builder.mainColor);
                }
            }
        }
    }

    public static class Builder {
        private final Context context;
        private Date defaultDate;
        private Date maxDate;
        private Integer mainColor;
        private Integer backgroundColor;
        private Integer titleTextColor;
        private String title;
        private Listener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder defaultDate(Date date) {
            defaultDate = date;
            return this;
        }

        public Builder maxDateRange(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public Builder setDayFormatter(SimpleDateFormat dayFormatter) {
            return this;
        }

        public Builder mainColor(int color) {
            mainColor = color;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder titleTextColor(int color) {
            titleTextColor = color;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public void display() {
            new SingleDateAndTimePickerDialog(this).display();
        }
    }
}
