/*
 * Interpolates linearly between two LatLng values for an animator, latitude directly and longitude
 * along the shorter arc.
 */
package app.chatbot;

import android.animation.TypeEvaluator;

import com.google.android.gms.maps.model.LatLng;

public final class LatLngEvaluator implements TypeEvaluator {
    @Override
    public final Object evaluate(float fraction, Object startPos, Object endPos) {
		// Both values must be LatLng, or these casts throw ClassCastException.
		final LatLng aEndPos = ((LatLng)endPos);
        final LatLng aStartPos = ((LatLng)startPos);
        final double newLatitude = aStartPos.latitude + (aEndPos.latitude - aStartPos.latitude) * fraction;
        final double longitudeDelta = aEndPos.longitude - aStartPos.longitude;
        // Take the shorter way round when the delta crosses the antimeridian
        final double newLongitude = aStartPos.longitude + (Math.abs(longitudeDelta) > 180.0 ? longitudeDelta - 360.0 * Math.signum(longitudeDelta) : longitudeDelta) * fraction;
        return new LatLng(newLatitude, newLongitude);
    }
}
