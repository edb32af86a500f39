/*
 * Sends an HTTP GET or POST to a list of candidate URLs and reports whether one of them answered
 * acceptably. Callers set the public fields and lists first: URLs through addUrl, parameters
 * through addParam, headers, timeouts, validator and retry count. Then they call execute. It makes
 * up to max(retryCount, 1) passes over the URLs in order, with timeouts that grow on each pass,
 * and follows 301 and 302 redirects for each URL. The listener hears of each connection and each
 * sent request, and response streams go to streamCloser. The static toServer overloads rewrite
 * URLs and socket URIs to the address in the "server.address" system property.
 */
package app.billing;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import app.util.ParamSet;
import app.validation.ResponseValidator;
import calendar.style.CalendarItemStyle;

/**
 * Holds one request's settings in public mutable fields that execute reads when it is called, so
 * changes made between calls apply to the next run.
 */
public final class HttpFetcher {

    /**
     * Raw list holding java.net.URL objects, cast back in execute; each is tried in insertion
     * order on every pass, and an empty list makes execute return false without connecting.
     */
    public final ArrayList urls = new ArrayList();
    /**
     * Encoded once per URL: appended to the query for GET, or written as the UTF-8 body for POST,
     * where they take precedence over postBody.
     */
    public final ParamSet params = new ParamSet();
    /**
     * Applied after the fixed User-Agent, so an entry named User-Agent replaces it.
     */
    public final ParamSet headers = new ParamSet();
    public boolean usePost = false;
    /**
     * Base timeouts in milliseconds; pass n adds n times the base to the running value, so 1000
     * gives 1000, 2000, 4000 and 7000 over four passes, while 0 stays 0, which HttpURLConnection
     * treats as no timeout.
     */
    public int connectTimeout;
    public int readTimeout;
    /**
     * Written as the UTF-8 POST body only when usePost is set and params is empty.
     */
    public String postBody;
    /**
     * When set, the response stream is opened and handed to streamCloser, and execute returns true
     * once that is done.
     */
    public boolean doInput;
    public StringBuilder responseBuffer;
    /**
     * When present, the status code decides the result: a rejected code makes execute return false
     * at once, with no other URL tried.
     */
    public ResponseValidator validator;
    /**
     * Number of passes over urls; zero or a negative value still gives one pass.
     */
    public int retryCount;
    /**
     * Gets onConnecting before each connection, including a repeat after a redirect, and
     * onRequestSent once a request for that URL index has gone out.
     */
    public FetchListener listener = new CalendarItemStyle(5);
    /**
     * Receives this fetcher and is given each response stream read when doInput is set; execute
     * closes the stream afterwards.
     */
    public ResponseReader streamCloser = new SearchBarHolder(this);

    /**
     * The URL goes through toServer before it is stored, so the server.address override is applied
     * when the URL is added; a malformed string or malformed rewrite is dropped without error and
     * the list is unchanged.
     */
    public final void addUrl(String urlString) {
        try {
            URL url = toServer(new URL(urlString));
            this.urls.add(url);
        } catch (MalformedURLException _ex) {
        }
    }

    /**
     * The setting "server.address" (a system property such as http://127.0.0.1:8080) sends every
     * server request to that address, keeping the URL's path and query; without it, the URL stays.
     */
    public static URL toServer(URL url) throws MalformedURLException {
        String server = System.getProperty("server.address");
        return server == null ? url : new URL(server + url.getFile());
    }

    /**
     * The same setting for a web socket address: with "server.address" set, the socket goes to
     * that address (ws for http, wss for https), keeping the path and query.
     */
    public static URI toServer(URI uri) throws URISyntaxException {
        String server = System.getProperty("server.address");
        if (server == null) {
            return uri;
        }
        URI address = new URI(server);
        return new URI(("https".equals(address.getScheme()) ? "wss" : "ws") + "://" + address.getRawAuthority()
                + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
    }

    public final void addParam(String name, String value) {
        // Appends without checking for an existing name, so repeated names are all sent, in
        // insertion order.
        this.params.items.add(new NameValuePair(name, value));
    }

    /**
     * Returns true for the first URL that completes its steps. Returns false when a validator
     * rejects a status, when an I/O error other than a timeout follows a seen response, or when
     * every pass over every URL fails.
     */
    public final boolean execute() {
        int connectTimeout = this.connectTimeout;
        int readTimeout = this.readTimeout;
        int maxAttempts = Math.max(this.retryCount, 1);

        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            // The running sum makes the timeout on pass n equal to the base times 1 + n(n+1)/2.
            connectTimeout += attempt * this.connectTimeout;
            readTimeout += attempt * this.readTimeout;

            for (int urlIndex = 0; urlIndex < this.urls.size(); urlIndex++) {
                URL requestUrl = (URL) this.urls.get(urlIndex);

                if (!this.usePost && this.params.items.size() > 0) {
                    try {
                        // Uses & when the URL already has a query, else ?; if the result is
                        // malformed the URL is used without parameters. The list entry is not
                        // changed, so each pass starts again from the stored URL.
                        requestUrl = new URL(requestUrl.toExternalForm() + (requestUrl.getQuery() != null ? "&" : "?") + this.params.encode());
                    } catch (MalformedURLException _ex) {
                    }
                }

                // Once a response has been seen, any I/O error other than a timeout ends the whole run.
                boolean responseSeen = false;
                // The loop repeats only through continue after a 301 or 302; success returns, and
                // an I/O error clears retry so the next URL is tried.
                boolean retry = true;
                while (retry) {
                    HttpURLConnection connection = null;

                    try {
                        // Called on every turn of this loop, so one URL index can be reported
                        // again after a redirect.
                        this.listener.onConnecting(urlIndex);
                        connection = (HttpURLConnection) requestUrl.openConnection();
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
                        connection.setConnectTimeout(connectTimeout);
                        connection.setReadTimeout(readTimeout);

                        for (int headerIndex = 0; headerIndex < this.headers.items.size(); headerIndex++) {
                            ArrayList headersList = this.headers.items;
                            connection.setRequestProperty(((NameValuePair) headersList.get(headerIndex)).name, ((NameValuePair) headersList.get(headerIndex)).value);
                        }

                        // The method has to be set before getOutputStream or a status read, since
                        // those connect.
                        if (this.usePost) {
                            connection.setRequestMethod("POST");
                        } else {
                            connection.setRequestMethod("GET");
                        }

                        if (this.doInput) {
                            connection.setDoInput(true);
                        }

                        // whether the listener has been told that the request went out
                        boolean requestSent = false;
                        // whether the response code has already been validated
                        boolean responseChecked = false;
                        // Params win over postBody; with usePost but neither, no body is written
                        // and control falls through to the reading steps below.
                        if (this.usePost) {
                            if (this.params.items.size() > 0) {
                                connection.setDoOutput(true);
                                OutputStream postOut = connection.getOutputStream();
                                try {
                                    BufferedWriter outputWriter = new BufferedWriter(new OutputStreamWriter(postOut, StandardCharsets.UTF_8));
                                    try {
                                        outputWriter.write(this.params.encode());
                                    } finally {
                                        try {
                                            // Closing the writer flushes the buffered text and
                                            // closes postOut through it; the outer close also
                                            // covers the case where the writer could not be built.
                                            outputWriter.close();
                                        } catch (IOException _ex) {
                                        }
                                    }
                                } finally {
                                    try {
                                        postOut.close();
                                    } catch (IOException _ex) {
                                    }
                                }

                                // Reading the status sends the request and waits for the reply. On
                                // 301 or 302 the Location is resolved against the current URL, so
                                // relative values work, and the finally below disconnects this
                                // connection before the loop reopens.
                                int responseCode = connection.getResponseCode();
                                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                                    requestUrl = new URL(requestUrl, connection.getHeaderField("Location"));
                                    continue;
                                }
                                if (this.validator != null) {
                                    connection.getResponseMessage();
                                    this.listener.onRequestSent(urlIndex);
                                    responseSeen = true;
                                    if (!this.validator.accept(responseCode)) {
                                        return false;
                                    }
                                    // Marks both steps as done, so the input step below neither
                                    // reports the request again nor rechecks the status.
                                    requestSent = true;
                                    responseChecked = true;
                                }
                            } else if (this.postBody != null) {
                                // Same sequence as the params branch, with postBody as the text.
                                connection.setDoOutput(true);
                                OutputStream postOut = connection.getOutputStream();
                                try {
                                    BufferedWriter outputWriter = new BufferedWriter(new OutputStreamWriter(postOut, StandardCharsets.UTF_8));
                                    try {
                                        outputWriter.write(this.postBody);
                                    } finally {
                                        try {
                                            outputWriter.close();
                                        } catch (IOException _ex) {
                                        }
                                    }
                                } finally {
                                    try {
                                        postOut.close();
                                    } catch (IOException _ex) {
                                    }
                                }

                                int responseCode = connection.getResponseCode();
                                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                                    requestUrl = new URL(requestUrl, connection.getHeaderField("Location"));
                                    continue;
                                }
                                if (this.validator != null) {
                                    connection.getResponseMessage();
                                    this.listener.onRequestSent(urlIndex);
                                    responseSeen = true;
                                    if (!this.validator.accept(responseCode)) {
                                        return false;
                                    }
                                    requestSent = true;
                                    responseChecked = true;
                                }
                            }
                        }

                        if (this.doInput) {
                            // For a status of 400 or above getInputStream throws, so the catch
                            // sees responseSeen still false unless a POST validator already set
                            // it, and the next URL is tried.
                            InputStream inputStream = connection.getInputStream();
                            try {
                                if (!requestSent) {
                                    this.listener.onRequestSent(urlIndex);
                                }
                                // Set before the redirect check and not reset by the loop, so
                                // after a redirect a non-timeout I/O error ends the run.
                                responseSeen = true;

                                if (!responseChecked) {
                                    int responseCode = connection.getResponseCode();
                                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                                        requestUrl = new URL(requestUrl, connection.getHeaderField("Location"));
                                        // continue leaves through both finally blocks, closing
                                        // this stream and disconnecting, and skips reading the
                                        // body.
                                        continue;
                                    }
                                    if (this.validator != null) {
                                        connection.getResponseMessage();
                                        if (!this.validator.accept(responseCode)) {
                                            return false;
                                        }
                                    }
                                }

                                // The stream is handed over but closed here afterwards, whether or
                                // not readResponse throws.
                                streamCloser.readResponse(inputStream);
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException _ex) {
                                    }
                                }
                            }
                            return true;
                        }

                        // Reached without doInput, or after a POST whose status was accepted; in
                        // that second case nothing more is sent and execute returns true below.
                        if (!requestSent) {
                            if (this.validator != null) {
                                // Opening the input stream is what sends the request here; the
                                // body is not read, only the status goes to the validator.
                                connection.setDoInput(true);
                                InputStream inputStream = connection.getInputStream();
                                this.listener.onRequestSent(urlIndex);
                                responseSeen = true;
                                boolean accepted;
                                try {
                                    int responseCode = connection.getResponseCode();
                                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                                        requestUrl = new URL(requestUrl, connection.getHeaderField("Location"));
                                        continue;
                                    }
                                    connection.getResponseMessage();
                                    accepted = this.validator.accept(responseCode);
                                } finally {
                                    try {
                                        inputStream.close();
                                    } catch (IOException _ex) {
                                    }
                                }
                                // The validator's verdict ends the run either way; no further URL
                                // is tried.
                                return accepted;
                            }

                            // Without a validator the status matters only for redirects, so any
                            // other code, including an error, counts as success.
                            connection.connect();
                            this.listener.onRequestSent(urlIndex);
                            int responseCode = connection.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                                requestUrl = new URL(requestUrl, connection.getHeaderField("Location"));
                                continue;
                            }
                        }
                        return true;
                    } catch (IOException ioException) {
                        // A timeout, or any failure before a response, moves on to the next URL; a
                        // later pass reaches this URL again with longer timeouts.
                        retry = false;
                        if (!(ioException instanceof SocketTimeoutException) && responseSeen) {
                            return false;
                        }
                    } finally {
                        if (connection != null) {
                            // Runs on return, on error and on each redirect continue, so each
                            // connection is disconnected before the next one is opened.
                            connection.disconnect();
                        }
                    }
                }
            }
        }

        // Reached only when every URL failed on every pass, or when urls is empty.
        return false;
    }

    public final String getResponseBody() {
        // Gives an empty string, never null, while no buffer has been set.
        return this.responseBuffer == null ? "" : this.responseBuffer.toString();
    }
}
