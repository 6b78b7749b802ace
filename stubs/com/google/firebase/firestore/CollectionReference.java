// Stand-in for Cloud Firestore's CollectionReference (not served here): a collection of the
// in-memory database; documents by id or with a new random id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath);
    }

    public DocumentReference document() {
        return new DocumentReference(firestore, collectionPath, firestore.newId());
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null) {
            throw new NullPointerException("Provided document path must not be null.");
        }
        List<String> path = new ArrayList<>(FirebaseFirestore.segments(collectionPath));
        path.addAll(FirebaseFirestore.segments(documentPath));
        if (path.size() % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references"
                    + " must have an even number of segments, but " + String.join("/", path)
                    + " has " + path.size());
        }
        String id = path.remove(path.size() - 1);
        return new DocumentReference(firestore, String.join("/", path), id);
    }

    /**
     * Writes at once and returns a finished task; Firestore completes it when the server confirms.
     */
    public Task<DocumentReference> add(Object data) {
        DocumentReference document = document();
        firestore.write(collectionPath, document.getId(), FirebaseFirestore.toFields(data), false);
        return Tasks.forResult(document);
    }
}
