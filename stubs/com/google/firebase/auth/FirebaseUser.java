// Stand-in for Firebase Authentication's FirebaseUser (not served here): one email/password
// account of the in-memory project. Mails are recorded, not delivered.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String password;
    private boolean emailVerified;
    private int verificationMailsSent;
    int passwordResetMailsSent;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /**
     * Nothing here sets emailVerified, so isEmailVerified stays false; in Firebase, following the
     * mailed link verifies the user.
     */
    public Task<Void> sendEmailVerification() {
        synchronized (this) {
            verificationMailsSent++;
        }
        return Tasks.forResult(null);
    }

    boolean hasPassword(String candidate) {
        return password.equals(candidate);
    }
}
