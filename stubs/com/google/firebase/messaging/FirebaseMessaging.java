package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for Firebase Cloud Messaging, whose push server and Google Play services can't be had
 * here. It keeps the app's topic subscriptions in memory; each call completes at once, and fails
 * for a topic name that breaks the FCM rule or while a test has made the service unreachable.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private final Set<String> subscribedTopics = new LinkedHashSet<>();
    private boolean reachable = true;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic, false);
    }

    private synchronized Task<Void> change(String topic, boolean subscribe) {
        if (!reachable) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        if (subscribe) {
            subscribedTopics.add(topic);
        } else {
            subscribedTopics.remove(topic);
        }
        return Tasks.forResult(null);
    }

    /** The topics this app is subscribed to, as the push server would know them. */
    public synchronized Set<String> getSubscribedTopics() {
        return subscribedTopics;
    }

    /** For tests: false makes every following call fail as with no connection. */
    public synchronized void setServiceReachable(boolean reachable) {
        this.reachable = reachable;
    }
}
