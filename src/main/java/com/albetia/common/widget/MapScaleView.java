package com.albetia.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

/**
 * The map's scale bar: a line with two ticks, the distance in feet or miles above it and in
 * metres or kilometres below it. The distance a pixel stands for is read from the map's projection
 * at the place of this view over the map, so it follows the zoom and the latitude; callers
 * invalidate the view when the camera moves.
 */
public class MapScaleView extends View {
    /** Unit codes handed to {@link OnMapScaleViewListener#formatLabel(int, int)}. */
    public static final int FEET = 0;
    public static final int MILES = 1;
    public static final int METERS = 2;
    public static final int KILOMETERS = 3;

    private static final double METERS_PER_FOOT = 0.3048;
    private static final double FEET_PER_MILE = 5280;

    /**
     * Gives the view the map's projection (null while there is no map) and words a label.
     */
    public interface OnMapScaleViewListener {
        Projection getProjection();

        /**
         * The label of a whole number of the given unit (FEET, MILES, METERS or KILOMETERS).
         */
        String formatLabel(int value, int unit);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float tickLength;
    private OnMapScaleViewListener listener;

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        tickLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        setColor(Color.BLACK);
    }

    public void setOnMapScaleViewListener(OnMapScaleViewListener listener) {
        this.listener = listener;
        invalidate();
    }

    /**
     * The colour of the line and the labels; black on a light map, white on a dark one.
     */
    public void setColor(int color) {
        linePaint.setColor(color);
        textPaint.setColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Paint.FontMetrics font = textPaint.getFontMetrics();
        final int height = (int) Math.ceil(2 * (font.descent - font.ascent + tickLength)) + getPaddingTop() + getPaddingBottom();
        final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Projection projection = listener == null ? null : listener.getProjection();
        final int maxLength = getWidth() - getPaddingLeft() - getPaddingRight();
        if (projection == null || maxLength <= 0) {
            return;
        }
        // The bar's longest extent, at this view's place over the map (the map fills the parent).
        final int y = getTop() + getHeight() / 2;
        final LatLng start = projection.fromScreenLocation(new Point(getLeft() + getPaddingLeft(), y));
        final LatLng end = projection.fromScreenLocation(new Point(getLeft() + getPaddingLeft() + maxLength, y));
        final float[] distance = new float[1];
        Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, distance);
        if (!(distance[0] > 0)) {
            return;
        }
        final double metersPerPixel = distance[0] / maxLength;
        final double maxMeters = distance[0];

        // Imperial: feet up to a mile, then whole miles.
        final double maxFeet = maxMeters / METERS_PER_FOOT;
        final int imperialValue;
        final int imperialUnit;
        final double imperialMeters;
        if (maxFeet >= FEET_PER_MILE) {
            imperialValue = roundDown(maxFeet / FEET_PER_MILE);
            imperialUnit = MILES;
            imperialMeters = imperialValue * FEET_PER_MILE * METERS_PER_FOOT;
        } else {
            imperialValue = roundDown(maxFeet);
            imperialUnit = FEET;
            imperialMeters = imperialValue * METERS_PER_FOOT;
        }
        // Metric: metres up to a kilometre, then whole kilometres.
        final int metricValue;
        final int metricUnit;
        final double metricMeters;
        if (maxMeters >= 1000) {
            metricValue = roundDown(maxMeters / 1000);
            metricUnit = KILOMETERS;
            metricMeters = metricValue * 1000.0;
        } else {
            metricValue = roundDown(maxMeters);
            metricUnit = METERS;
            metricMeters = metricValue;
        }
        final float imperialLength = (float) (imperialMeters / metersPerPixel);
        final float metricLength = (float) (metricMeters / metersPerPixel);

        final float left = getPaddingLeft();
        final float middle = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        final Paint.FontMetrics font = textPaint.getFontMetrics();
        canvas.drawLine(left, middle, left + Math.max(imperialLength, metricLength), middle, linePaint);
        canvas.drawLine(left, middle - tickLength, left, middle + tickLength, linePaint);
        canvas.drawLine(left + imperialLength, middle - tickLength, left + imperialLength, middle, linePaint);
        canvas.drawLine(left + metricLength, middle, left + metricLength, middle + tickLength, linePaint);
        canvas.drawText(listener.formatLabel(imperialValue, imperialUnit), left, middle - tickLength - font.descent, textPaint);
        canvas.drawText(listener.formatLabel(metricValue, metricUnit), left, middle + tickLength - font.ascent, textPaint);
    }

    /**
     * The largest 1, 2 or 5 times a power of ten that is not above the given value (at least 1).
     */
    private static int roundDown(double value) {
        if (value < 1) {
            return 1;
        }
        final double power = Math.pow(10, Math.floor(Math.log10(value)));
        final double leading = value / power;
        return (int) ((leading >= 5 ? 5 : leading >= 2 ? 2 : 1) * power);
    }
}
