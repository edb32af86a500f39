/*
 * Builds an HTML page that draws the route's elevation as an area chart, writes it to the app's
 * private files directory, and shows it in the WebView. writeChartHtml reads the elevation
 * profiles from the RouteManager singleton, averages consecutive samples that round to the same
 * whole mile, converts the averages to feet, and writes one JavaScript data row per mile. Street
 * changes add an 'Entering' annotation, and a 'You are here' marker is placed from navInfo.
 * onCreate must run first, because it sets up the WebView (JavaScript and file access on) and
 * reads navInfo from the launching intent.
 */
package com.albetia.smarttruckroute4;

import androidx.core.content.ContextCompat;

import app.layout.LayoutListener;

import app.billing.BaseActivity;

import app.route.RouteManager;
import app.route.RouteSegment;

import app.ui.ElevationZoomClick;

import android.graphics.Point;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.albetia.common.NoVerticalScrollWebView;
import com.albetia.route_lib.model.ElevationProfile;

import androidx.appcompat.app.ActionBar;

import app.chatbot.MapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ElevationsActivity extends BaseActivity {

    public double elevationScale = 1.0;

    public Point screenSize;
    public float density;

    /**
     * Set in onCreate; writeChartHtml loads the generated page into it, so it must be non-null
     * before that call.
     */
    public NoVerticalScrollWebView webView;
    /**
     * Read from the launching intent in onCreate and may be null; when it is null, or its
     * stepIndex is not 0, the chart gets no position marker.
     */
    public RouteSegment navInfo;

    /**
     * The width and height in pixels size both the Google Charts chartArea and the chart div. Each
     * call overwrites the same file and then reloads it.
     */
    public final void writeChartHtml(int width, int height) {
        FileOutputStream os;
        double latestElevation;

        File file = new File(getFilesDir(), "elevation_profile.html");

        try {
            // If the file cannot be opened, the method returns without writing anything and
            // without touching the WebView.
            os = new FileOutputStream( file );
        }
        catch ( IOException ignore) { return; }

        try {
            try {
                // Dark colours are used only when the default night mode is exactly
                // MODE_NIGHT_YES; the follow-system and unspecified modes give the light palette.
                boolean darkTheme = ( AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES );

                // page header
                os.write( "<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n".getBytes() );
                // The chart library is fetched from the web at page load, so the chart only
                // renders when the device can reach it.
                os.write( "<script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n".getBytes() );
                os.write( "<script type=\"text/javascript\">\n".getBytes() );
                os.write( "google.charts.load('current', {'packages':['corechart']});\n".getBytes() );
                os.write( "google.charts.setOnLoadCallback(drawCharts);\n".getBytes() );
                os.write( "function drawCharts() {\n".getBytes() );

                os.write( "var data = new google.visualization.DataTable();\n".getBytes() );
                os.write( "data.addColumn('number', 'X');\n".getBytes() );
                os.write( "data.addColumn('number', 'Y');\n".getBytes() );
                // The four annotation columns are filled per row as 'here', 'You are', the escaped
                // street name and 'Entering', or null where a row has none of them.
                os.write( "data.addColumn({type:'string', role:'annotation'});\n".getBytes() );
                os.write( "data.addColumn({type:'string', role:'annotation'});\n".getBytes() );
                os.write( "data.addColumn({type:'string', role:'annotation'});\n".getBytes() );
                os.write( "data.addColumn({type:'string', role:'annotation'});\n".getBytes() );
                os.write( "data.addRows([\n".getBytes() );

                // prevStreet holds the last street seen, with null stored as the empty string.
                // streetLabel is the label still waiting for the next row written. strMileage is
                // the key of the current mile bucket, and count is the number of samples in that
                // bucket.
                String prevStreet = null;
                String streetLabel = null;
                String strMileage = null;
                String hereMile = null;
                double totalElevation = 0.0;
                int count = 0;
                double maxElevation = 0.0;

                List<ElevationProfile> list = RouteManager.getInstance2().getElevationProfiles();

                // calculate "You are here" marker location
                if (!list.isEmpty() && 
                        navInfo != null && navInfo.stepIndex == 0) {
                    // The last profile's distance minus navInfo.timeToDest is taken as metres and
                    // converted to miles. For example, 160934 minus 80467 gives 80467, times
                    // 0.000621371 is about 50.0, so hereMile becomes "50".
                    latestElevation = list.get( list.size()-1 ).distance - navInfo.timeToDest;
                    // A negative result leaves hereMile null, so no bucket key can match it and no
                    // marker is drawn.
                    if (!(latestElevation < 0))
                        hereMile = String.format( Locale.US, "%.0f", latestElevation * 0.000621371);
                }

                for ( ElevationProfile profile : list ) {
                    // street changed; the first street gets no label
                    if (prevStreet == null || ! prevStreet.equals( profile.street )) {
                        String tmpStreet = "";
                        if ( profile.street != null )
                            tmpStreet = profile.street;
                        // The first street change (prevStreet still null) sets no label. Later
                        // changes set a quoted, escaped literal, or the JavaScript token null when
                        // the new street is null.
                        if ( prevStreet != null ) {
                            if (profile.street == null)
                                streetLabel = "null";
                            else
                                streetLabel = toJsStringLiteral( profile.street );
                        }
                        prevStreet = tmpStreet;
                    }
                    // Street tracking runs before this skip, so a street change on a sample
                    // without elevation still labels the next row written.
                    if ( profile.elevation == null )
                        continue;

                    double latestMile = profile.distance * 0.000621371;

                    Double latestElevation_2 = profile.elevation;
                    // elevations are averaged per whole mile
                    String latestMiles = String.format(Locale.US, "%.0f", latestMile );
                    if ( strMileage == null ) {
                        totalElevation = latestElevation_2;
                        strMileage = latestMiles;
                    } else {
                        // The sample is added to the open bucket, and continue skips the count
                        // reset below.
                        if ( strMileage.equals( latestMiles )) {
                            totalElevation += latestElevation_2;
                            count++;
                            continue;
                        }

                        // 'Entering' is shown only when a real street literal is pending; the text
                        // null or a null label suppresses it.
                        String hereLabel = "'Entering'";
                        if ( "null".equals( streetLabel ) || streetLabel == null )
                            hereLabel = "null";

                        // The average in metres is converted to feet. For example, samples of 100
                        // and 110 m give 105 m, or about 344.5 ft, which %.0f prints as 344.
                        double averageElevationFt = totalElevation / count * 3.28084;
                        if (averageElevationFt > maxElevation) maxElevation = averageElevationFt;

                        // The marker goes on the bucket whose key string equals hereMile exactly.
                        if ( strMileage.equals( hereMile )) {
                            // The mile is written unquoted, so it becomes a number in JavaScript.
                            // The trailing comma after each row is accepted inside a JavaScript
                            // array literal.
                            os.write( String.format( Locale.US, "[%s, %.0f, 'here', 'You are', %s, %s], ",
                                    strMileage, averageElevationFt, streetLabel, hereLabel ).getBytes() );
                        } else {
                            os.write( String.format( Locale.US, "[%s, %.0f, null, null, %s, %s], ",
                                    strMileage, averageElevationFt, streetLabel, hereLabel ).getBytes() );
                        }

                        // The current sample opens the next bucket, and the label is reset so it
                        // appears on only one row.
                        totalElevation = latestElevation_2;
                        strMileage = latestMiles;
                        streetLabel = "null";
                    }
                    count = 1;
                }

                // Flushes the last open bucket. count is 0 here only when no sample had an
                // elevation, in which case no rows are written.
                if ( count != 0 ) {
                    String hereLabel = "null";
                    if ( !"null".equals( streetLabel ) && streetLabel != null )
                        hereLabel = "'Entering'";

                    double averageElevationFt = totalElevation / count * 3.28084;
                    if ( averageElevationFt > maxElevation ) maxElevation = averageElevationFt;

                    if ( strMileage.equals( hereMile )) {
                        os.write( String.format( Locale.US, "[%s, %.0f, 'here', 'You are', %s, %s], ",
                                strMileage, averageElevationFt, streetLabel, hereLabel ).getBytes() );
                    } else {
                        os.write( String.format( Locale.US, "[%s, %.0f, null, null, %s, %s], ",
                                strMileage, averageElevationFt, streetLabel, hereLabel ).getBytes() );
                    }
                }

                // leave headroom above the highest average elevation
                double yAxisMax;
                // Sets the top of the y axis. A maximum of 500 ft gives a margin of 50 and a top
                // of 550. A maximum of 150 ft gives a margin of 15, raised to 20, so the top is
                // 170. A maximum of 60 ft gives 100, and with no positive average the top is 20.
                if ( maxElevation > 0.0 ) {
                    if ( maxElevation < 80 ) { yAxisMax = 100; }
                    else {
                        double margin = maxElevation * 0.1;
                        if ( margin < 20 )
                            margin = 20;
                        yAxisMax = maxElevation + margin;
                    }
                } else
                    yAxisMax = 20;

                os.write( "]);\n".getBytes() );
                os.write( "var options = {\n".getBytes() );
                // %% is written as a literal percent sign, so the left edge becomes '10%'.
                os.write( String.format( Locale.US,
                        "chartArea: {left: '10%%', top: 15, right: 15, bottom: 70, width: %d, height: %d},\n",
                        width, height ).getBytes() );
                os.write( "tooltip: {trigger: 'none'},\n".getBytes() );
                if ( darkTheme ) {
                    os.write( "backgroundColor: '#424242',\n".getBytes() );
                    os.write(("hAxis: {title: 'Miles', titleTextStyle: { color: '#FFFFFF' }, " +
                                    "textStyle: {color: '#FFFFFF'}, " +
                                    "gridLines: {color: '#E0E0E0'}, " +
                                    "baselineColor: '#E0E0E0'},\n").getBytes());
                    os.write( String.format( Locale.US,
                            "vAxis: {title: 'Elevation (ft)', titleTextStyle: { color: '#FFFFFF' }, " +
                                    "viewWindow:{max: %.1f}, " +
                                    "textStyle: {color: '#FFFFFF'}, " +
                                    "gridLines: {color: '#E0E0E0'}, " +
                                    "baselineColor: '#E0E0E0'},\n", yAxisMax ).getBytes() );
                } else {
                    os.write( "backgroundColor: '#FFFFFF',\n".getBytes() );
                    os.write(("hAxis: {title: 'Miles', titleTextStyle: { color: '#000000' }, " +
                                    "textStyle: {color: '#000000'}, " +
                                    "gridLines: {color: '#AAAAAA'}, " +
                                    "baselineColor: '#AAAAAA'},\n").getBytes() );
                    os.write( String.format( Locale.US,
                            "vAxis: {title: 'Elevation (ft)', titleTextStyle: { color: '#000000' }, " +
                                    "viewWindow:{max: %.1f}, " +
                                    "textStyle: {color: '#000000'}, " +
                                    "gridLines: {color: '#AAAAAA'}, " +
                                    "baselineColor: '#AAAAAA'},\n", yAxisMax ).getBytes() );
                }
                os.write( "curveType: 'function',\n".getBytes() );
                if ( darkTheme )
                    os.write( "annotations: {textStyle: {color: '#4FC3F7'}, stem: {color: '#4FC3F7'}},\n".getBytes() );
                else
                    os.write( "annotations: {textStyle: {color: '#039BE5'}, stem: {color: '#039BE5'}},\n".getBytes() );
                os.write( "colors: ['brown'],\n".getBytes() );
                os.write( "areaOpacity: 0.5,\n".getBytes() );
                os.write( "legend: {position: 'none'},\n".getBytes() );
                os.write( "};\n".getBytes() );
                // The chart is drawn into the div whose id is chart_div, which is written in the
                // page body below.
                os.write( "var chart = new google.visualization.AreaChart(document.getElementById('chart_div'));\n".getBytes() );
                os.write( "chart.draw(data, options);\n".getBytes() );
                os.write( "}\n".getBytes() );
                os.write( "</script>\n".getBytes() );
                os.write( "</head>\n".getBytes() );

                // page body
                if ( darkTheme )
                    os.write( "<body style=\"background-color: #424242;\">\n".getBytes() );
                else
                    os.write( "<body style=\"background-color: #FFFFFF;\">\n".getBytes() );
                os.write( String.format( Locale.US, "<div id=\"chart_div\" style=\"width: %dpx; height: %dpx;\">\n", width, height ).getBytes() );
                os.write( "</div>\n".getBytes() );
                os.write( "</body>\n".getBytes() );
                os.write( "</html>\n".getBytes() );
                os.flush();
            }
            finally {
                // Closing in finally releases the file even when a write fails. Any IOException
                // from writing or closing returns before the page is loaded, so the WebView keeps
                // its previous content.
                os.close();
            }
        } catch ( IOException ignore) { return; }

        // load and display page in webview
        String src_path = "file://" + file.getAbsolutePath();
        webView.loadUrl( src_path );
    }

    private static String toJsStringLiteral( String value ) {
        StringBuilder sb = new StringBuilder( value.length() + 2 );
        sb.append( '\'' );
        for ( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            if ( c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
                    || c == '&' || c == '\u2028' || c == '\u2029' )
                sb.append( String.format( Locale.US, "\\u%04x", (int) c ));
            else
                sb.append( c );
        }
        sb.append( '\'' );
        return sb.toString();
    }

    @Override
    public final void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( 2131558429 );
        Toolbar tb = findViewById( R.id.toolbar );
        setSupportActionBar( tb );
        ActionBar ab = getSupportActionBar();
        if ( ab != null ) ab.setDisplayHomeAsUpEnabled( true );

        density = getResources().getDisplayMetrics().density;
        webView = findViewById( R.id.web_view );
        WebSettings settings = webView.getSettings();
        // JavaScript is required for the chart code that writeChartHtml embeds in the page.
        settings.setJavaScriptEnabled( true );
        settings.setBuiltInZoomControls( false );
        // Lets the WebView open the generated page from the app's files directory.
        settings.setAllowFileAccess( true );
        settings.setCacheMode( WebSettings.LOAD_DEFAULT );
        webView.setBackgroundColor( ContextCompat.getColor( this, 2131099724 ));
        webView.setVerticalScrollBarEnabled( false );
        webView.getViewTreeObserver().addOnGlobalLayoutListener( new LayoutListener(
                        this, 3 ));
        ImageView icon = findViewById( R.id.icon_plus );
        // The plus and minus icons get the same click handler type, told apart by the codes 0 and
        // 1.
        icon.setOnClickListener( new ElevationZoomClick(this, 0) );
        icon = findViewById( R.id.icon_minus );
        icon.setOnClickListener( new ElevationZoomClick(this, 1) );

        // The extra key is the route details screen's key, so navInfo is whatever that screen put
        // into the intent, or null if it put nothing there.
        navInfo = (RouteSegment) MapUtils.getParcelableExtraCompat( getIntent(),
                "com.albetia.smarttruckroute4.RouteDetailsActivity.extra_nav_info", RouteSegment.class );
    }

    @Override
    public final boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId() == android.R.id.home ) {
            // The toolbar Up arrow takes the same path as the back action.
            dispatchBack();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }
}
