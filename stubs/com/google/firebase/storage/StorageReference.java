// Stand-in for Cloud Storage for Firebase's StorageReference (not served here): a path under the
// FirebaseStorage folder; the download URL is the file's Uri, getFile copies it.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path; // without leading or trailing slashes; "" is the root

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) {
            throw new IllegalArgumentException("childName cannot be null or empty");
        }
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(joined.toString());
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) {
            return Tasks.forException(missing());
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    /** Copies the object into destinationFile; the result is the number of bytes copied. */
    public Task<Long> getFile(File destinationFile) {
        File file = file();
        if (!file.isFile()) {
            return Tasks.forException(missing());
        }
        try {
            Files.copy(file.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(destinationFile.length());
    }

    private File file() {
        return path.isEmpty() ? FirebaseStorage.root() : new File(FirebaseStorage.root(), path);
    }

    private static Exception missing() {
        return new Exception("Object does not exist at location.");
    }
}
