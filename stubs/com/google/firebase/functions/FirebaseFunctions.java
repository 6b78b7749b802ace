// Stand-in for Cloud Functions for Firebase's FirebaseFunctions (not served here): the callables
// the app names, answered in process from the in-memory project.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    /**
     * Failures come back as plain Exceptions whose message carries the error name, unlike the
     * library, which fails with a FirebaseFunctionsException holding a code; each task is already
     * complete when returned.
     */
    Task<HttpsCallableResult> run(String name, Object data) {
        switch (name) {
            case "currentTime": {
                Map<String, Object> answer = new HashMap<>();
                answer.put("timestamp", System.currentTimeMillis());
                return Tasks.forResult(new HttpsCallableResult(answer));
            }
            case "resendVerificationMail": {
                Object email = data instanceof Map ? ((Map<?, ?>) data).get("email") : null;
                FirebaseUser user = FirebaseAuth.lookUpAccount(email == null ? null : email.toString());
                if (user == null) {
                    // the function's account lookup throws; callers see an INTERNAL error
                    return Tasks.forException(new Exception("INTERNAL"));
                }
                if (user.isEmailVerified()) {
                    return Tasks.forException(new Exception("email is already verified"));
                }
                user.sendEmailVerification();
                return Tasks.forResult(new HttpsCallableResult("success"));
            }
            default:
                return Tasks.forException(new Exception("NOT_FOUND"));
        }
    }
}
