/*
 * Producer-side handle for one InternalTask. Consumers receive it as a Task through getTask, while
 * the producer completes it with a result or an exception. The try variants return InternalTask's
 * boolean instead of calling the plain setters.
 */
package tasks.core;

import com.google.android.gms.tasks.Task;

public class TaskCompletionSource<TResult>
{
  private final InternalTask<TResult> task;
  
  public TaskCompletionSource()
  {
    task = new InternalTask<>();
  }
  
  public Task<TResult> getTask()
  {
    return task;
  }
  
  public void setException(Exception exception)
  {
    task.setException(exception);
  }
  
  public void setResult(TResult result)
  {
    task.setResult(result);
  }
  
  public boolean trySetException(Exception exception)
  {
    return task.trySetException(exception);
  }
  
  public boolean trySetResult(TResult result)
  {
    return task.trySetResult(result);
  }
}
