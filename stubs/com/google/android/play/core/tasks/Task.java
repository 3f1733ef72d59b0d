// Stand-in for a Play Core task (store service): the result of an async store call. Listeners
// are called on the main Looper once the task is complete.
package com.google.android.play.core.tasks;

public abstract class Task<T> {

    public abstract boolean isSuccessful();

    public abstract T getResult();

    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);
}
