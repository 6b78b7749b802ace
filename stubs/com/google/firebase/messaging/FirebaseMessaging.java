// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (needs Google's servers): the
// install's token, and topic subscriptions recorded in memory.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static Application process;
    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        // A new process (here, a new Application) starts with a fresh project.
        if (instance == null || process != ActivityThread.currentApplication()) {
            instance = new FirebaseMessaging();
            process = ActivityThread.currentApplication();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(FirebaseInstanceId.getInstance().getToken());
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        synchronized (topics) {
            topics.remove(topic);
        }
        return Tasks.forResult(null);
    }
}
