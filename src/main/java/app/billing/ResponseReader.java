package app.billing;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes the response body of an HttpFetcher request: the fetcher's own body reader, or a reader
 * that saves the download to a file.
 */
public interface ResponseReader {
    /**
     * The fetcher closes the stream afterwards.
     */
    void readResponse(InputStream inputStream) throws IOException;
}
