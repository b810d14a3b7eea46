// Stand-in for Firebase Storage's StorageReference (firebase-storage is not served by any registry
// here): a path under the folder named by the system property stubs.storage.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * Writes the bytes at once; an earlier file at the same path is replaced.
     */
    public UploadTask putBytes(byte[] bytes) {
        File file = new File(System.getProperty("stubs.storage", "target/storage"), path);
        try {
            file.getParentFile().mkdirs();
            // The bytes are written before the method returns, so the task is already complete;
            // Firebase uploads in the background and completes the task later.
            Files.write(file.toPath(), bytes);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }
}
