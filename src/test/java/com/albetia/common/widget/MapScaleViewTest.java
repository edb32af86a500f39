/*
 * Hosts a real map fragment in a Robolectric activity and feeds its projection to a 200 px
 * MapScaleView. The view is drawn onto a recording canvas at two zoom levels. The canvas keeps
 * only label strings and the x of vertical lines, so the asserts check which round distance the
 * view picks in each unit system and how many pixels it spans. The map arrives through getMapAsync
 * only after the main looper is idled, and the listener reads it from then on.
 */
package com.albetia.common.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scale bar over the map: its labels and bar lengths follow the zoom, in both unit systems. */
@RunWith(RobolectricTestRunner.class)
public class MapScaleViewTest {
    /**
     * formatLabel receives a unit index, and this array maps each index to a suffix, giving labels
     * such as "10 mi" and "20 km".
     */
    private static final String[] UNITS = {"ft", "mi", "m", "km"};

    /** What the view draws: its labels and the x of its ticks' ends. */
    private static final class Drawing extends Canvas {
        final List<String> labels = new ArrayList<>();
        final List<Float> ticks = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            labels.add(text);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            // Only vertical lines are recorded; their shared x marks where a tick ends a bar.
            if (startX == stopX) {
                ticks.add(startX);
            }
        }
    }

    @Test
    public void scaleShowsRoundDistancesAndTheirLengthsAtEachZoom() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FrameLayout root = new FrameLayout(activity);
        root.setId(View.generateViewId());
        activity.setContentView(root);
        SupportMapFragment mapFragment = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(root.getId(), mapFragment).commitNow();
        // A one-element array lets the callback lambda store the map.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        // Idling runs the pending map callback; until then map[0] is null.
        shadowOf(Looper.getMainLooper()).idle();

        MapScaleView scale = new MapScaleView(activity, null);
        scale.setOnMapScaleViewListener(new MapScaleView.OnMapScaleViewListener() {
            @Override
            public Projection getProjection() {
                return map[0].getProjection();
            }

            @Override
            public String formatLabel(int value, int unit) {
                return value + " " + UNITS[unit];
            }
        });
        // The view is 200 px wide inside a 400 × 600 root, and layout must run before draw so the
        // view has its width.
        root.addView(scale, new FrameLayout.LayoutParams(200, FrameLayout.LayoutParams.WRAP_CONTENT));
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 600);

        // Zoom 10 on the equator: about 153 m a pixel, 30.6 km across the 200 px view.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 10));
        Drawing drawing = new Drawing();
        scale.draw(drawing);
        assertEquals(List.of("10 mi", "20 km"), drawing.labels);
        // At about 153 m a pixel: 10 mi is 16093 m, or about 105 px, and 20 km is about 131 px.
        // These are the x values of the second and third ticks.
        assertEquals(105.3, drawing.ticks.get(1), 0.5);
        assertEquals(130.8, drawing.ticks.get(2), 0.5);

        // Zoom 15: about 4.8 m a pixel, 955 m across.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 15));
        drawing = new Drawing();
        scale.draw(drawing);
        assertEquals(List.of("2000 ft", "500 m"), drawing.labels);
        // At about 4.78 m a pixel: 2000 ft is 609.6 m, or about 127.5 px, and 500 m is about 104.6
        // px, so here the imperial bar is the longer one.
        assertEquals(127.6, drawing.ticks.get(1), 0.5);
        assertEquals(104.7, drawing.ticks.get(2), 0.5);
    }
}
