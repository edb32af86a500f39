/*
 * RecyclerView adapter that draws one bar per hour for a single weekday. The data list holds one
 * int array per day, indexed by dayIndex (Sunday 0, Monday 1 ... Saturday 6 as refreshDay sets
 * it), and each element is a level code shown as bar progress. refreshDay reads the clock once,
 * sets dayIndex and currentHour, and rebinds the list; the row at currentHour shows the secondary
 * bar instead of the primary one. dayLabel turns dayIndex back into a 1..7 number for
 * MapUtils.getDayName.
 */
package app.ui;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chatbot.MapUtils;

import java.time.Instant;
import java.time.ZoneId;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class DayHoursAdapter extends RecyclerView.Adapter {
    /**
     * data.get(dayIndex) must exist, so the list needs at least dayIndex + 1 arrays, which is
     * seven to cover every index refreshDay can set.
     */
    public final List data;
    public int dayIndex;
    public int currentHour;

    public DayHoursAdapter(ArrayList data) {
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(2131558445, parent, false);
        return new HourViewHolder(v);
    }

    @Override // RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        HourViewHolder holder = (HourViewHolder) viewHolder;
        // Exactly one bar is visible per row; both bars are set each time because RecyclerView
        // reuses holders that may still show the other state.
        if(position == currentHour) {
            holder.primaryBar.setVisibility(View.GONE);
            holder.secondaryBar.setVisibility(View.VISIBLE);
        } else {
            holder.secondaryBar.setVisibility(View.GONE);
            holder.primaryBar.setVisibility(View.VISIBLE);
        }
        int value = ((int[])data.get(dayIndex))[position];
        // Codes 0 and 1 map straight to progress 0 and 1, code 2 jumps to 3, and any other value,
        // such as 5 or -1, shows an empty bar.
        switch (value) {
            case 0:
            case 1:
                holder.primaryBar.setProgress(value);
                holder.secondaryBar.setProgress(value);
                break;
            case 2:
                holder.primaryBar.setProgress(3);
                holder.secondaryBar.setProgress(3);
                break;
            default:
                holder.primaryBar.setProgress(0);
                holder.secondaryBar.setProgress(0);
        }
        // Labels appear only every third hour, e.g. position 15 reads "15" on a 24-hour device and
        // "3p" otherwise; other positions are cleared so a reused holder drops its old label.
        boolean is24H = android.text.format.DateFormat.is24HourFormat(holder.hourLabel.getContext());
        switch (position) {
            case 3:
                holder.hourLabel.setText(is24H ? "03" : "3a");
                break;
            case 6:
                holder.hourLabel.setText(is24H ? "06" : "6a");
                break;
            case 9:
                holder.hourLabel.setText(is24H ? "09" : "9a");
                break;
            case 12:
                holder.hourLabel.setText(is24H ? "12" : "12p");
                break;
            case 15:
                holder.hourLabel.setText(is24H ? "15" : "3p");
                break;
            case 18:
                holder.hourLabel.setText(is24H ? "18" : "6p");
                break;
            case 21:
                holder.hourLabel.setText(is24H ? "21" : "9p");
                break;
            default:
                holder.hourLabel.setText("");
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the current day's array length, so it can differ from day to day.
        return ((int[])data.get(dayIndex)).length;
    }

    /**
     * Sunday is stored as 0 but passed as 7; for English a plural s is appended, e.g. index 2
     * gives getDayName(2) followed by "s".
     */
    public String dayLabel() {
        if(Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            return MapUtils.getDayName(dayIndex != 0 ? dayIndex : 7) + "s";
        } else {
            return MapUtils.getDayName(dayIndex != 0 ? dayIndex : 7);
        }
    }

    /**
     * Until this runs, dayIndex and currentHour keep their default of 0.
     */
    public void refreshDay() {
        long initialMillis = System.currentTimeMillis();
        int sdkInt = Build.VERSION.SDK_INT;
        // Day of the week with Monday = 1 ... Sunday = 7
        int dayOfTheWeek;
        // All three branches give Monday 1 ... Sunday 7 in the default time zone; API 26 and up
        // use java.time, 24 and 25 format the ISO day-number pattern "u".
        if (sdkInt >= 26) {
            dayOfTheWeek = Instant.ofEpochMilli(initialMillis).atZone(ZoneId.systemDefault()).getDayOfWeek().getValue();
        } else if (sdkInt >= 24) {
            DateFormat format = new SimpleDateFormat("u", Locale.US);
            Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
            calendar.setTimeInMillis(initialMillis);
            dayOfTheWeek = Integer.parseInt(format.format(calendar.getTime()));
        } else {
            // the "u" pattern is not available here, so map the short day name
            DateFormat format = new SimpleDateFormat("EEE", Locale.US);
            Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
            calendar.setTimeInMillis(initialMillis);
            String dayName = format.format(calendar.getTime());
            switch (dayName) {
                case "Mon":
                    dayOfTheWeek = 1;
                    break;
                case "Tue":
                    dayOfTheWeek = 2;
                    break;
                case "Wed":
                    dayOfTheWeek = 3;
                    break;
                case "Thu":
                    dayOfTheWeek = 4;
                    break;
                case "Fri":
                    dayOfTheWeek = 5;
                    break;
                case "Sat":
                    dayOfTheWeek = 6;
                    break;
                // Any name not matched above, including "Sun", falls through to 7.
                default:
                    dayOfTheWeek = 7;
                    break;
            }
        }
        // Sunday becomes index 0, e.g. Wednesday 3 stays 3 while Sunday 7 becomes 0.
        dayIndex = dayOfTheWeek != 7 ? dayOfTheWeek : 0;
        // The same timestamp feeds both the day and the hour, so they describe one instant even
        // across midnight.
        currentHour = MapUtils.getHourOfDay(initialMillis);
        // Rebinds every row so both bar values and the highlighted hour refresh.
        notifyDataSetChanged();
    }
}
