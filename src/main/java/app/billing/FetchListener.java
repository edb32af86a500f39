package app.billing;

/**
 * Told of an HttpFetcher's progress; urlIndex is the position of the URL being tried.
 */
public interface FetchListener {

    void onConnecting(int urlIndex);

    void onRequestSent(int urlIndex);
}
