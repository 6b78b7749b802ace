// Stand-in for Cloud Storage for Firebase's FirebaseStorage (not served here): the bucket is a
// folder, named by the system property "firebase.storage.dir" (default <tmpdir>/firebase-storage).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final String DIR_PROPERTY = "firebase.storage.dir";
    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** The folder that holds the bucket's files, read each time so a test may set it late. */
    static File root() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
        }
        return new File(dir);
    }
}
