// Stand-in for Cloud Functions for Firebase's HttpsCallableResult (not served here): what a
// callable answered (a Map for an object, a String for a string).
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
