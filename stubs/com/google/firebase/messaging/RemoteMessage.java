// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (Firebase's services can't
// be reached here): a message read from a Bundle. Keys: "google.message_id", "message_type",
// "from", "google.sent_time" (ms), "google.ttl" (s); every other String value whose key does not
// start with "google." or "gcm." (nor is "collapse_key") is a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public long getSentTime() {
        return parseLong(bundle.get("google.sent_time"));
    }

    public int getTtl() {
        return (int) parseLong(bundle.get("google.ttl"));
    }

    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> entries = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    entries.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(entries);
        }
        return data;
    }

    private static long parseLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return 0L;
    }
}
