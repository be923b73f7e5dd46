/*
 * A callback that maps one task's result to a new task and may throw IOException.
 */
package tasks.core;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

public abstract interface Continuation<TResult, TContinuationResult>
{
  public abstract Task<TContinuationResult> then(TResult result)
    throws IOException;
}
