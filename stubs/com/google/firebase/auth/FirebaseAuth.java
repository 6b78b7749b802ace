// Stand-in for Firebase Authentication's FirebaseAuth (not served here): email/password
// accounts held in memory, one project per process; tasks complete through Tasks.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.util.Patterns;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static Application process;
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, FirebaseUser> accounts = new HashMap<>(); // by lower-case email
    private final Random random = new SecureRandom();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        // A new process (here, a new Application) starts with a fresh project.
        if (instance == null || process != ActivityThread.currentApplication()) {
            instance = new FirebaseAuth();
            process = ActivityThread.currentApplication();
        }
        return instance;
    }

    /**
     * Not in the real SDK: the server side of these stand-ins (the FirebaseFunctions callables)
     * looks accounts up through it, as a Cloud Function would through the Admin SDK.
     */
    public static FirebaseUser lookUpAccount(String email) {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            return email == null ? null : auth.accounts.get(key(email));
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        requireText(email);
        requireText(password);
        Exception badEmail = checkFormat(email);
        if (badEmail != null) {
            // Errors come as plain Exception carrying the SDK's message text, where Firebase
            // Authentication raises FirebaseAuthException subclasses, so instanceof checks against
            // those never match here.
            return Tasks.forException(badEmail);
        }
        if (password.length() < 6) {
            return Tasks.forException(new Exception(
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        FirebaseUser user;
        synchronized (this) {
            if (accounts.containsKey(key(email))) {
                return Tasks.forException(
                        new Exception("The email address is already in use by another account."));
            }
            user = new FirebaseUser(newUid(), key(email), password);
            accounts.put(key(email), user);
            currentUser = user;
        }
        // Returned already complete, with the account stored and signed in, where Firebase
        // Authentication completes the task later after a server call.
        return Tasks.forResult(new AuthResult(user));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        requireText(email);
        requireText(password);
        Exception badEmail = checkFormat(email);
        if (badEmail != null) {
            return Tasks.forException(badEmail);
        }
        FirebaseUser user;
        synchronized (this) {
            user = accounts.get(key(email));
            if (user == null) {
                return Tasks.forException(noSuchUser());
            }
            if (!user.hasPassword(password)) {
                return Tasks.forException(new Exception(
                        "The password is invalid or the user does not have a password."));
            }
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult(user));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        requireText(email);
        Exception badEmail = checkFormat(email);
        if (badEmail != null) {
            return Tasks.forException(badEmail);
        }
        synchronized (this) {
            FirebaseUser user = accounts.get(key(email));
            if (user == null) {
                return Tasks.forException(noSuchUser());
            }
            user.passwordResetMailsSent++;
        }
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static void requireText(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }

    private static Exception checkFormat(String email) {
        if (Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return null;
        }
        return new Exception("The email address is badly formatted.");
    }

    private static Exception noSuchUser() {
        return new Exception("There is no user record corresponding to this identifier."
                + " The user may have been deleted.");
    }

    private String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return uid.toString();
    }
}
