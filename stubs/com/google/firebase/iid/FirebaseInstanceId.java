// Stand-in for Firebase Instance ID's FirebaseInstanceId (needs Google's servers): a token made
// once per install (here, per process) and kept.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private static Application process;
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        // A new process (here, a new Application) starts with a fresh project.
        if (instance == null || process != ActivityThread.currentApplication()) {
            instance = new FirebaseInstanceId();
            process = ActivityThread.currentApplication();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
