package route;

import app.billing.ResponseReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves an HttpFetcher's response body into a file, replacing what the file held: the weather
 * radar image (kind 1) or the snowfall image (kind 2) of the weather service.
 */
public final class HazmatPrefs implements ResponseReader {
    public final File file;
    public final int kind;

    public HazmatPrefs(File file, int kind) {
        this.file = file;
        this.kind = kind;
    }

    @Override
    public final void readResponse(InputStream inputStream) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
