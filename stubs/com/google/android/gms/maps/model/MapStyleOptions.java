// Stand-in for the Maps SDK's com.google.android.gms.maps.model.MapStyleOptions (Play services
// can't run here): a map style; nothing draws it here.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    public MapStyleOptions(String json) {
        if (json == null) {
            throw new NullPointerException("json must not be null");
        }
    }

    /** Reads the style from a raw resource; Resources.NotFoundException when it can't be read. */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new MapStyleOptions(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Resources.NotFoundException("failed to read resource " + resourceId + ": " + e);
        }
    }
}
