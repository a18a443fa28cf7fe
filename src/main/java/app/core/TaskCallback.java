/*
 * Callback that is handed a Task, with its result type, through onComplete.
 */
package app.core;

import com.google.android.gms.tasks.Task;

public interface TaskCallback<TResult> {
    void onComplete(Task<TResult> task);
}
