/*
 * Shows eld status records for a chosen time range as charts in a WebView. writeTimelineHtml
 * writes a self-contained HTML page into the app's files directory and then loads it. The page
 * holds a Google Charts timeline of the records, a bar chart of minutes per status, and a bar
 * chart of status-2 distance split by region. onCreate sets up the views and reads the saved range
 * from preferences. It also registers the receiver for trip-stats broadcasts, which onDestroy
 * removes. The update menu item enqueues insert and query jobs on TripStatsJobIntentService, using
 * either the saved range or a spinner-chosen number of hours ending now.
 */
package com.albetia.smarttruckroute4;

import androidx.core.content.ContextCompat;

import app.layout.LayoutListener;

import app.receivers.DelegatingReceiver;

import app.billing.BaseActivity;

import app.chatbot.MapUtils;

import app.settings.SettingsPrefs;

import app.ui.ClickDispatcher;
import app.ui.ColoredSpinnerAdapter;
import app.ui.DatePickerClickListener;
import app.ui.EldServiceConnection;
import app.ui.ItemSelectionListener;
import app.ui.LabeledValue;
import app.ui.SortComparator;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.albetia.route_lib.model.EldStatusInfo;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class EldActivity extends BaseActivity
{
    /**
     * Fallback spinner position when PREFS_ELD_HOUR_POSITION is not stored; position 0 makes the
     * update action query the saved hourStart..hourEnd range instead of a window ending now.
     */
    public static final int defaultPosition = 0;

    /**
     * Custom query range in epoch milliseconds, read from preferences in onCreate and used by the
     * update action when the spinner position is 0.
     */
    public long hourStart;
    public long hourEnd;
    /**
     * Status indices 0 to 3, iterated to emit one minutes bar per status in this fixed order.
     */
    public final int[] statusIndices = new int[] {0, 1, 2, 3};
    /**
     * Chart colors indexed by status, so index 2 also colors the total-distance bar; the array is
     * passed whole to the timeline colors option, which expects exactly four entries.
     */
    public final String[] statusColors = new String[] {"#6666FF", "#FF6666", "#DAA520", "#00BB00"};
    /**
     * Hour counts parallel to the spinner entries; index N gives the window length used when
     * position N is selected.
     */
    public int[] hourOffsets;
    public Spinner positionSpinner;
    public WebView chartWebView;
    public TextView startTimeView;
    public TextView endTimeView;
    /**
     * Four upper-cased labels indexed by status 0 to 3, shared by timeline rows, minutes bars and
     * the total-distance label.
     */
    public String[] rowLabels;

    /**
     * Builds the page in one pass: JavaScript that defines drawCharts, then the body with the
     * three container divs. Status rows outside 0 to 3 or with a null status are ignored, and only
     * status-2 records feed the region distances. Any I/O failure returns before loadUrl, so the
     * WebView keeps whatever it showed before.
     */
    public final void writeTimelineHtml(ArrayList<EldStatusInfo> list, long rangeStart, long rangeEnd)
    {
        FileOutputStream fos;
        File outFile;
        String[] colors = statusColors;

        try
        {
            // The file name is fixed, so each call overwrites the previous page.
            outFile = new File(getFilesDir(), "eld_timeline.html");
            fos = new FileOutputStream(outFile);
        }
        catch (IOException e)
        {
            // If the file cannot be opened, nothing is written and no reload happens.
            return;
        }

        try
        {
            // Only an explicit MODE_NIGHT_YES default counts as night, so follow-system or
            // unspecified modes get the light colors.
            boolean nightModeEnabled = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;

            // write html
            fos.write("<html><head>\n".getBytes());

            fos.write("<script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n".getBytes());
            fos.write("<script type=\"text/javascript\">\n".getBytes());

            fos.write("google.charts.load('current', {'packages':['timeline', 'corechart', 'bar']});\n".getBytes());

            fos.write("google.charts.setOnLoadCallback(drawCharts);\n".getBytes());

            fos.write("function drawCharts() {\n".getBytes());

            // timeline
            fos.write("var container_timeline = document.getElementById('eld_timeline');\n".getBytes());
            fos.write("var chart_timeline = new google.visualization.Timeline(container_timeline);\n".getBytes());

            fos.write("var data_timeline = new google.visualization.DataTable();\n".getBytes());
            fos.write("data_timeline.addColumn({ type: 'string', id: 'Type' });\n".getBytes());
            fos.write("data_timeline.addColumn({ type: 'string', id: 'Name' });\n".getBytes());
            fos.write("data_timeline.addColumn({ type: 'string', role: 'style' });\n".getBytes());
            fos.write("data_timeline.addColumn({ type: 'date', id: 'Start' });\n".getBytes());
            fos.write("data_timeline.addColumn({ type: 'date', id: 'End' });\n".getBytes());
            fos.write("data_timeline.addRows([\n".getBytes());

            // make space for rows
            for (String i : rowLabels)
            {
                // One zero-length, invisible bar per label, written before any real data, puts
                // every status row on the timeline in label order even when it has no records.
                fos.write(String.format(Locale.US, "['%s', '', 'opacity:0', new Date(%d), new Date(%d)],\n", i, rangeStart, rangeStart).getBytes());
            }

            {
                // Per-status totals indexed by status: durations in milliseconds, distances in the
                // units carried by the records.
                long[] statusDurations = new long[]{0, 0, 0, 0};
                double[] statusDistances = new double[]{0, 0, 0, 0};
                // Keyed by country plus region name, so equal region names in different countries
                // are summed separately.
                final HashMap<String, LabeledValue> regionMap = new HashMap<>();

                // Tracks whether any real bar was written, so an empty list still gets a row
                // spanning the whole range.
                boolean appendedRow = false;

                for (EldStatusInfo i : list)
                {
                    Integer rowIndex = i.eld;
                    long itemStart = i.from;
                    long itemEnd = i.to;
                    String rowName = i.region;

                    // sanity check
                    if (rowIndex == null)
                        continue;

                    // Statuses 0 to 3 fall through to the row-writing code, and only status 2
                    // first adds its distance to the region map; any other value skips the record,
                    // which also keeps rowLabels[rowIndex] in bounds.
                    switch (rowIndex)
                    {
                        case 0:
                            break;

                        case 1:
                            break;

                        case 2:
                        {
                            // sum distance per region
                            String key = i.country + rowName;
                            if (regionMap.containsKey(key))
                            {
                                // The first record for a key creates the entry, and later ones add
                                // their distance to it; for example, 12.5 then 7.5 for the same
                                // key gives 20.0.
                                LabeledValue v = regionMap.get(key);
                                if (v != null)
                                    v.value += i.distance;
                            }
                            else
                            {
                                regionMap.put(key, new LabeledValue(rowName, i.distance));
                            }
                        }
                        break;

                        case 3:
                            break;

                        default:
                            continue;
                    }

                    // append a row
                    appendedRow = true;
                    // Each record becomes one timeline bar from its from to its to time, in the
                    // row of its status label.
                    fos.write(String.format(Locale.US, "['%s', '', null, new Date(%d), new Date(%d)],\n", rowLabels[rowIndex], itemStart, itemEnd).getBytes());
                    statusDurations[rowIndex] += (itemEnd - itemStart);
                    statusDistances[rowIndex] += i.distance;
                }

                if (!appendedRow)
                {
                    // With no real bars, an invisible bar from rangeStart to rangeEnd on the first
                    // row makes the axis span the requested range instead of a single instant.
                    fos.write(String.format(Locale.US, "['%s', '', 'opacity:0', new Date(%d), new Date(%d)],\n", rowLabels[0], rangeStart, rangeEnd).getBytes());
                }

                fos.write("]);\n".getBytes());

                // setup chart
                fos.write("var options_timeline = {\n".getBytes());
                fos.write("tooltip: {trigger: 'none'},\n".getBytes());
                fos.write("avoidOverlappingGridLines: false,\n".getBytes());
                // Four colors, one per status in statusColors order.
                fos.write(String.format("colors: ['%s', '%s', '%s', '%s'],\n", (Object[]) colors).getBytes());

                // x axis label format
                long diffHours = TimeUnit.MILLISECONDS.toHours(rangeEnd - rangeStart);
                // Ranges of 24 hours or more get a date line above the time, while shorter ranges
                // show only the time; for example, a 36-hour range shows day and month, and an
                // 8-hour range does not.
                if (diffHours > 23)
                {
                    // localized date format order
                    String fmt = MapUtils.getDateFormatOrder(this);

                    // Day comes before month when the localized order string has 'd' earlier than
                    // 'M'; the doubled backslash writes a literal \n so the JavaScript format
                    // string breaks the label onto a second line.
                    if (fmt.indexOf('d') < fmt.indexOf('M'))
                    {
                        fos.write("hAxis: {format: 'd MMM".getBytes());
                    }
                    else
                    {
                        fos.write("hAxis: {format: 'MMM d".getBytes());
                    }

                    if (DateFormat.is24HourFormat(this))
                    {
                        fos.write("\\nHH:mm'},\n".getBytes());
                    }
                    else
                    {
                        fos.write("\\nh a'},\n".getBytes());
                    }
                }
                else
                {
                    if (DateFormat.is24HourFormat(this))
                    {
                        fos.write("hAxis: {format: 'HH:mm'},\n".getBytes());
                    }
                    else
                    {
                        fos.write("hAxis: {format: 'h:mm\\na'},\n".getBytes());
                    }
                }

                if (nightModeEnabled)
                {
                    fos.write("timeline: {rowLabelStyle: {color: '#ffffff'}, showRowLabels: false },\n".getBytes());
                    fos.write("backgroundColor: '#424242'\n".getBytes());
                }
                else
                {
                    fos.write("timeline: {rowLabelStyle: {color: '#000000'}, showRowLabels: false },\n".getBytes());
                    fos.write("backgroundColor: '#ffffff'\n".getBytes());
                }

                fos.write("};\n".getBytes());

                // label font color for the theme
                fos.write("google.visualization.events.addListener(chart_timeline, 'ready', function () {\n".getBytes());
                fos.write("var labels = container_timeline.getElementsByTagName('text');\n".getBytes());
                fos.write("Array.prototype.forEach.call(labels, function (label) {\n".getBytes());
                fos.write("if (label.getAttribute('text-anchor') === 'middle') {\n".getBytes());
                if (nightModeEnabled)
                    fos.write("label.setAttribute('fill', '#ffffff');\n".getBytes());
                else
                    fos.write("label.setAttribute('fill', '#000000');\n".getBytes());
                fos.write("}\n".getBytes());
                fos.write("});\n".getBytes());
                fos.write("});\n".getBytes());

                // The ready listener is added before draw so it is in place when the draw fires
                // the ready event.
                fos.write("chart_timeline.draw(data_timeline, options_timeline);\n".getBytes());

                // bar
                fos.write("var container_bar = document.getElementById('eld_bar');\n".getBytes());
                fos.write("var chart_bar = new google.visualization.BarChart(container_bar);\n".getBytes());

                fos.write("var data_bar = google.visualization.arrayToDataTable([\n".getBytes());
                // Header row for arrayToDataTable: label, numeric value, bar style and annotation
                // text.
                fos.write("['Service', 'Minutes', { role: 'style' }, { role: 'annotation' }],\n".getBytes());

                for (int i : statusIndices)
                {
                    // Whole minutes, truncated; a status under one minute shows a zero-length bar
                    // with an empty annotation.
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(statusDurations[i]);

                    String buf;
                    if (minutes > 0)
                        buf = MapUtils.formatDurationMinutes(this, minutes, false).toString();
                    else
                        buf = "";

                    // The US locale keeps %d free of grouping or locale digits inside the
                    // JavaScript array; no-break spaces in the formatted duration are swapped for
                    // plain spaces.
                    fos.write(String.format(Locale.US, "['%s', %d, '%s', '%s'],\n",
                                            rowLabels[i], minutes, colors[i], buf.replaceAll("\u00A0", " ")).getBytes());
                }

                fos.write("]);\n".getBytes());

                // bar options
                fos.write("var options_bar = {\n".getBytes());
                fos.write("tooltip: {trigger: 'none'},\n".getBytes());

                fos.write("chartArea: {width: '65%', height: '85%'},\n".getBytes());
                fos.write("legend: {position: 'none'},\n".getBytes());

                if (nightModeEnabled)
                {
                    fos.write("hAxis: {baselineColor: {color: '#ffffff'}, textPosition: 'none', minValue: 0, gridlines: {color: 'none'}},\n".getBytes());
                    fos.write("vAxis: {textStyle: {color: '#ffffff'}},\n".getBytes());
                    fos.write("backgroundColor: '#424242'\n".getBytes());
                }
                else
                {
                    fos.write("hAxis: {textPosition: 'none', minValue: 0, gridlines: {color: 'none'}},\n".getBytes());
                    fos.write("vAxis: {textStyle: {color: '#000000'}},\n".getBytes());
                    fos.write("backgroundColor: '#ffffff'\n".getBytes());
                }

                fos.write("};\n".getBytes());

                fos.write("chart_bar.draw(data_bar, options_bar);\n".getBytes());

                // bar 2
                fos.write("var container_bar2 = document.getElementById('eld_bar2');\n".getBytes());
                fos.write("var chart_bar = new google.visualization.BarChart(container_bar2);\n".getBytes());

                fos.write("var data_bar2 = google.visualization.arrayToDataTable([\n".getBytes());
                // First row is the status-2 total, followed by one row per region; each region row
                // carries its distance and share of that total.
                fos.write("['Region', 'Dist', { role: 'style' }, { role: 'annotation' }],\n".getBytes());

                // total distance of status 2, then per region
                {
                    boolean useMetric = SettingsPrefs.isUseMetric(this);
                    String na = getString(R.string.na);
                    // A formatted total starting with "<" is shown as the n/a string instead.
                    String buf = MapUtils.formatDistance(this, statusDistances[2], useMetric, true, false).toString();

                    if (buf.startsWith("<"))
                        buf = na;

                    // Locale.US keeps '.' as the decimal separator, so the numeric value stays a
                    // valid JavaScript number; for example, 1234.56 is written as 1234.6.
                    fos.write(String.format(Locale.US, "['%s', %01.1f, '%s', '%s'],\n",
                                            getString(R.string.total, rowLabels[2]), statusDistances[2],
                                            colors[2], buf.replaceAll("\u00A0", " ")).getBytes());

                    // regions
                    ArrayList<LabeledValue> regionList = new ArrayList<>(regionMap.values());
                    // Region order comes from SortComparator with argument 0.
                    Collections.sort(regionList, new SortComparator(0));

                    for (LabeledValue v : regionList)
                    {
                        buf = MapUtils.formatDistance(this, v.value, useMetric, true, false).toString();

                        String percent;
                        boolean buf_starts_with_less = buf.startsWith("<");

                        String label = v.label;

                        if (buf_starts_with_less)
                        {
                            // Regions whose formatted distance starts with "<" are dropped when
                            // unlabeled and shown with n/a when labeled.
                            if (TextUtils.isEmpty(label))
                                continue;

                            percent = na;
                        }
                        else
                        {
                            // The share uses the default locale because it is display text only;
                            // for example, a region of 50.0 out of a total of 200.0 gives "
                            // (25.0%)".
                            percent = buf + String.format(Locale.getDefault(), " (%01.1f%%)", (v.value / statusDistances[2]) * 100);
                        }

                        // Backslashes are escaped first so the backslashes added for quotes and
                        // '<' are not doubled; this keeps the label inside its single-quoted
                        // string and stops it from closing the script tag. An empty label becomes
                        // "Unknown".
                        fos.write(String.format(Locale.US, "['%s', %01.1f, '#e8c264', '%s'],\n",
                                                TextUtils.isEmpty(label) ? "Unknown" : label.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c"), v.value,
                                                percent.replaceAll("\u00A0", " ")).getBytes());
                    }

                    fos.write("]);\n".getBytes());
                }

                // horizontal bar options
                fos.write("var options_bar2 = {\n".getBytes());
                fos.write("tooltip: {trigger: 'none'},\n".getBytes());

                fos.write("chartArea: {width: '65%', height: '85%'},\n".getBytes());
                fos.write("legend: {position: 'none'},\n".getBytes());

                if (nightModeEnabled)
                {
                    fos.write("hAxis: {baselineColor: {color: '#ffffff'}, textPosition: 'none', minValue: 0, gridlines: {color: 'none'}},\n".getBytes());
                    fos.write("vAxis: {textStyle: {color: '#ffffff'}},\n".getBytes());
                    fos.write("backgroundColor: '#424242'\n".getBytes());
                }
                else
                {
                    fos.write("hAxis: {textPosition: 'none', minValue: 0, gridlines: {color: 'none'}},\n".getBytes());
                    fos.write("vAxis: {textStyle: {color: '#000000'}},\n".getBytes());
                    fos.write("backgroundColor: '#ffffff'\n".getBytes());
                }

                fos.write("};\n".getBytes());

                fos.write("chart_bar.draw(data_bar2, options_bar2);\n".getBytes());
            }

            // Closes drawCharts, which the loader calls through setOnLoadCallback once the chart
            // packages are loaded.
            fos.write("}\n".getBytes());

            fos.write("</script>\n".getBytes());
            fos.write("</head>\n".getBytes());

            if (nightModeEnabled)
                fos.write("<body style=\"background-color: #757575;\">\n".getBytes());
            else
                fos.write("<body style=\"background-color: #FFFFFF;\">\n".getBytes());
            // The div ids must match the getElementById calls in the script: eld_timeline, eld_bar
            // and eld_bar2.
            fos.write("<div id=\"eld_timeline\" style=\"height: 220px; width: 100%; border: 1px solid #ccc\">\n".getBytes());
            fos.write("</div>\n".getBytes());
            fos.write("<br/>\n".getBytes());
            fos.write("<div id=\"eld_bar\" style=\"height: 190px; width: 100%; border: 1px solid #ccc\">\n".getBytes());
            fos.write("</div>\n".getBytes());
            fos.write("<br/>\n".getBytes());
            fos.write("<div id=\"eld_bar2\" style=\"height: 190px; width: 100%; border: 1px solid #ccc\">\n".getBytes());
            fos.write("</div>\n".getBytes());
            fos.write("</body>\n".getBytes());

            fos.write("</html>\n".getBytes());
            // Flushed before the finally block closes the stream, and the file is loaded only
            // after a successful close.
            fos.flush();
        }
        catch (IOException e)
        {
            return;
        }
        finally
        {
            try
            {
                // A close failure also returns before loadUrl, so a possibly incomplete file is
                // not shown.
                fos.close();
            }
            catch (IOException e)
            {
                return;
            }
        }

        // load html
        chartWebView.loadUrl("file://" + outFile.getAbsolutePath());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before the findViewById calls below, which assume these views
        // exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eld);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // listen for trip stats service broadcasts
        IntentFilter localIf = new IntentFilter();
        localIf.addAction("com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service");
        // Registered on the local broadcast manager and paired with the unregister in onDestroy;
        // tripStatsReceiver is a field initializer, so it already exists at this point.
        LocalBroadcastManager.getInstance(this).registerReceiver(tripStatsReceiver, localIf);

        // read current start time from settings
        hourStart = MapUtils.getPreferences(this).getLong("PREFS_ELD_HOUR_START", System.currentTimeMillis());
        // On first launch the start defaults to now and the end to the start, so the custom range
        // is empty until one is picked.
        hourEnd = MapUtils.getPreferences(this).getLong("PREFS_ELD_HOUR_END", hourStart);

        // Chooses the tablet or phone label set by whether the inflated layout contains
        // linearOverlayList.
        boolean showRegion = findViewById(R.id.linearOverlayList) != null;

        rowLabels = new String[]{
            getString(showRegion ? R.string.VacMain_TV_LabelTablet00 : R.string.VacMain_TV_LabelPhone00).toUpperCase(),
            getString(showRegion ? R.string.VacMain_TV_LabelTablet01 : R.string.VacMain_TV_LabelPhone01).toUpperCase(),
            getString(showRegion ? R.string.VacMain_TV_LabelTablet02 : R.string.VacMain_TV_LabelPhone02).toUpperCase(),
            getString(showRegion ? R.string.VacMain_TV_LabelTablet03 : R.string.VacMain_TV_LabelPhone03).toUpperCase(),
        };

        startTimeView = findViewById(R.id.textStartTime);
        // Start and end views get the same listener type, told apart by index 0 and 1.
        startTimeView.setOnClickListener(new DatePickerClickListener(this, 0));

        endTimeView = findViewById(R.id.textEndTime);
        endTimeView.setOnClickListener(new DatePickerClickListener(this, 1));

        positionSpinner = findViewById(R.id.spinnerPosition);

        // Spinner entries come from eld_query_length, and their positions index hourOffsets below.
        ArrayAdapter adapter = new ColoredSpinnerAdapter(this, this, getResources().getStringArray(R.array.eld_query_length));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        positionSpinner.setAdapter(adapter);

        // Must stay the same length as eld_query_length, since the update action indexes it by the
        // stored spinner position.
        hourOffsets = getResources().getIntArray(R.array.eld_query_length_offsets);

        positionSpinner.setOnItemSelectedListener(new ItemSelectionListener(this, 0));

        chartWebView = findViewById(R.id.webViewChart);

        // allow zooming
        WebSettings webSettings = chartWebView.getSettings();
        // JavaScript is required for the chart loader, and file access is required to load the
        // page written into getFilesDir.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        chartWebView.setBackgroundColor(ContextCompat.getColor(this, R.color.grey700));
        chartWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // A global layout listener with index 2 watches the chart view's layout passes.
        chartWebView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this, 2));
    }

    @Override
    public final void onDestroy()
    {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tripStatsReceiver);
        super.onDestroy();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_eld_actions, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The toolbar up arrow goes through dispatchBack like a back press.
                dispatchBack();
                break;

            case R.id.menu_update:
            {
                // update eld
                long currentTime = System.currentTimeMillis();
                // The stored eld status is passed along as the insert job's last argument.
                int postToServer = SettingsPrefs.getEldStatus(this);

                // Records an entry at the current time, then requests the data to redraw.
                TripStatsJobIntentService.enqueueInsertEld(this, null, null, currentTime, postToServer);

                // read current position from settings
                int currentPosition = MapUtils.getPreferences(this).getInt("PREFS_ELD_HOUR_POSITION", defaultPosition);

                // query eld data
                if (currentPosition == 0)
                {
                    TripStatsJobIntentService.enqueueQueryEld(this, hourStart, hourEnd);
                }
                else
                {
                    long hourEnd = System.currentTimeMillis();
                    // The window ends now and starts hourOffsets[position] hours earlier; for
                    // example, an offset of 24 gives a start 86,400,000 ms before the end.
                    TripStatsJobIntentService.enqueueQueryEld(this, hourEnd - (hourOffsets[currentPosition] * DateUtils.HOUR_IN_MILLIS), hourEnd);
                }
            }
            break;

            case R.id.menu_remove:
            {
                // delete eld
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.eld_remove_record);
                builder.setMessage(R.string.eld_remove_record_confirmation);
                // Only OK acts on the removal through ClickDispatcher index 1; cancel has no
                // listener and just dismisses the dialog.
                builder.setPositiveButton(android.R.string.ok, new ClickDispatcher(this, 1));
                builder.setNegativeButton(android.R.string.cancel, null);
                MapUtils.showDialog(builder.create());
            }
            break;

            default:
                // Unhandled items go to the base class, and handled ones return true below.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Field initializers run at construction, before onCreate, so the receiver and service
     * connection exist as soon as the activity is created.
     */
    public final DelegatingReceiver tripStatsReceiver = new DelegatingReceiver(this, 2);
    public final EldServiceConnection eventListener = new EldServiceConnection(this);
}
