// Stand-in for Cloud Firestore's DocumentReference (not served here): one document of the
// in-memory database; writes apply at once, their tasks complete through Tasks.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, firestore.read(collectionPath, id)));
    }

    public Task<Void> set(Object data) {
        firestore.write(collectionPath, id, FirebaseFirestore.toFields(data), false);
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        if (options == null) {
            throw new NullPointerException("Provided options must not be null.");
        }
        // Any non-null options merge the whole map, so mergeFields limits nothing here, unlike
        // Firestore, which writes only the named fields.
        firestore.write(collectionPath, id, FirebaseFirestore.toFields(data), true);
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        return apply(FirebaseFirestore.toFields(data));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an"
                    + " even number of arguments that alternate between field names and values");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            data.put(String.valueOf(moreFieldsAndValues[i]), moreFieldsAndValues[i + 1]);
        }
        return apply(FirebaseFirestore.toFields(data));
    }

    public Task<Void> delete() {
        firestore.delete(collectionPath, id);
        return Tasks.forResult(null);
    }

    private Task<Void> apply(Map<String, Object> fields) {
        if (!firestore.update(collectionPath, id, fields)) {
            // A plain Exception, where Firestore fails with a FirebaseFirestoreException whose
            // code is NOT_FOUND.
            return Tasks.forException(new Exception(
                    "NOT_FOUND: No document to update: " + collectionPath + "/" + id));
        }
        return Tasks.forResult(null);
    }
}
