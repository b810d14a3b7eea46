// Stand-in for Firebase Storage's UploadTask (firebase-storage is not served by any registry here).
// It wraps a finished Task from play-services-tasks, whose listeners run on the main thread.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class UploadTask {
    private final Task<TaskSnapshot> task;

    UploadTask(Task<TaskSnapshot> task) {
        this.task = task;
    }

    /**
     * Unlike Firebase, returns the wrapped Task rather than this UploadTask.
     */
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return task.addOnSuccessListener(listener);
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
