package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's push message: a data message and its key/value pairs.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
