package app.route;

import app.billing.ResponseReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Saves a gzip download (a POI category, kind 0, or the traffic points, kind 1; both alike) to
 * gzipFile and unpacks it to outFile. result[0] becomes 1 once both are written and result[1]
 * the unpacked size in bytes; a failed download or unpacking leaves result[0] at 0.
 */
public final class GzipDownloadHandler implements ResponseReader {
    public final File gzipFile;
    public final File outFile;
    public final long[] result;

    public GzipDownloadHandler(final File gzipFile, final File outFile, final long[] result, final int kind) {
        this.gzipFile = gzipFile;
        this.outFile = outFile;
        this.result = result;
    }

    @Override
    public final void readResponse(final InputStream inputStream) throws IOException {
        result[0] = 0;
        copy(inputStream, gzipFile);
        final InputStream fileIn = new FileInputStream(gzipFile);
        final InputStream unpacked;
        try {
            unpacked = new GZIPInputStream(fileIn, 65536);
        } catch (final IOException e) {
            fileIn.close();
            throw e;
        }
        try {
            result[1] = copy(unpacked, outFile);
        } finally {
            unpacked.close();
        }
        result[0] = 1;
    }

    public static long copy(final InputStream in, final File file) throws IOException {
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buffer = new byte[65536];
            long total = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
            }
            return total;
        } finally {
            out.close();
        }
    }
}
