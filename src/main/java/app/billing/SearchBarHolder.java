package app.billing;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads an HttpFetcher's response body, as UTF-8 text, into the fetcher's responseBuffer.
 */
public final class SearchBarHolder implements ResponseReader {
    public final HttpFetcher fetcher;

    public SearchBarHolder(HttpFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Replaces any earlier body. The caller closes the stream.
     */
    @Override
    public final void readResponse(InputStream inputStream) throws IOException {
        StringBuilder body = new StringBuilder();
        Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        char[] buffer = new char[8192];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            body.append(buffer, 0, count);
        }
        fetcher.responseBuffer = body;
    }
}
