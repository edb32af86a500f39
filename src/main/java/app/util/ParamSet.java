package app.util;

import android.net.Uri;

import app.billing.NameValuePair;

import java.util.ArrayList;

/**
 * Request parameters or headers of an HttpFetcher, as name-value pairs in the order added.
 */
public final class ParamSet {
    public final ArrayList<NameValuePair> items = new ArrayList<>();

    /**
     * The pairs as a form-encoded query: {@code a=1&b=x%20y}.
     */
    public final String encode() {
        StringBuilder query = new StringBuilder();
        for (NameValuePair pair : items) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(Uri.encode(pair.name)).append('=').append(Uri.encode(pair.value));
        }
        return query.toString();
    }
}
