// Stand-in for the Maps SDK's com.google.android.gms.maps.Projection (Play services can't run
// here): screen pixels to and from latitude/longitude, by Web Mercator around the camera target
// at the centre of the map view less its padding, turned by the camera bearing (tilt is not drawn).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    /** World width in pixels at zoom 0. */
    static final double TILE = 256.0;

    private final CameraPosition camera;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, double centerX, double centerY) {
        this.camera = camera;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = TILE * Math.pow(2, camera.zoom);
        double dx = point.x - centerX;
        double dy = point.y - centerY;
        double b = Math.toRadians(camera.bearing);
        double worldX = x(camera.target.longitude) + (dx * Math.cos(b) - dy * Math.sin(b)) / scale;
        double worldY = y(camera.target.latitude) + (dx * Math.sin(b) + dy * Math.cos(b)) / scale;
        return new LatLng(latitude(worldY), longitude(worldX));
    }

    public Point toScreenLocation(LatLng location) {
        double scale = TILE * Math.pow(2, camera.zoom);
        double worldDx = x(location.longitude) - x(camera.target.longitude);
        worldDx -= Math.rint(worldDx); // the shorter way round the world
        double worldDy = y(location.latitude) - y(camera.target.latitude);
        double b = Math.toRadians(camera.bearing);
        double dx = (worldDx * Math.cos(b) + worldDy * Math.sin(b)) * scale;
        double dy = (-worldDx * Math.sin(b) + worldDy * Math.cos(b)) * scale;
        return new Point((int) Math.round(centerX + dx), (int) Math.round(centerY + dy));
    }

    /** Longitude to the world's x in [0, 1). */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to the world's y, 0 at the top, 1 at the bottom. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
