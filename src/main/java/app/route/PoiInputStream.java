/*
 * Decodes a byte stream as UTF-8 text while counting the bytes pulled through it, and broadcasts
 * the import progress of category type over the app's local broadcasts. Reads go through reader,
 * whose filter calls counted for every byte or block it takes from the stream.
 */
package app.route;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads an unpacked POI category download as UTF-8 text and tells the POI service's listeners how
 * far the import has got: each whole percent of size read is broadcast as the category update
 * progress of type, below 100 (the service itself sends 100 when the category is done).
 */
public final class PoiInputStream extends Reader {
    public final Reader reader;
    public final LocalBroadcastManager broadcasts;
    public final int type;
    public final long size;
    /**
     * Bytes counted so far, and the last percent broadcast; percent starts at 0, so 0 itself is
     * never sent.
     */
    public long read;
    public int percent;

    public PoiInputStream(final Context context, final InputStream stream, final int type, final long size) {
        this.broadcasts = LocalBroadcastManager.getInstance(context.getApplicationContext());
        this.type = type;
        this.size = size;
        // The InputStreamReader reads bytes ahead in blocks, so counted tracks bytes fetched,
        // which can run ahead of the characters returned.
        this.reader = new InputStreamReader(new FilterInputStream(stream) {
            @Override
            public int read() throws IOException {
                final int value = super.read();
                // -1 marks end of stream and is not counted.
                if (value != -1) counted(1);
                return value;
            }

            @Override
            public int read(final byte[] buffer, final int offset, final int length) throws IOException {
                final int count = super.read(buffer, offset, length);
                // A block read returns -1 at end of stream or 0 for a zero length; only positive
                // counts add up.
                if (count > 0) counted(count);
                return count;
            }
        }, StandardCharsets.UTF_8);
    }

    public final void counted(final int bytes) {
        read += bytes;
        // Without a known size nothing is broadcast, and there is no division by zero.
        if (size <= 0) return;
        // Size 1000 and read 505 give 50; a cap of 99 keeps 100 from being sent here.
        final int now = (int) Math.min(99, read * 100 / size);
        // Only a rise is sent, and only once: a jump from 10 to 25 sends 25 alone.
        if (now > percent) {
            percent = now;
            broadcasts.sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service")
                    .putExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_category_update", type)
                    .putExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_category_update_progress", now));
        }
    }

    @Override
    public final int read(final char[] buffer, final int offset, final int length) throws IOException {
        return reader.read(buffer, offset, length);
    }

    @Override
    public final void close() throws IOException {
        // Closing the reader also closes the filter and the wrapped stream.
        reader.close();
    }
}
