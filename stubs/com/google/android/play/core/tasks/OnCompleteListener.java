// Stand-in for Play Core tasks (store service). Told once a Task has completed.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
