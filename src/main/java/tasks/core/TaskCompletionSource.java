package tasks.core;

import com.google.android.gms.tasks.Task;

/**
 * Producer side of a task: hand out getTask() to consumers and settle it through this object.
 */
public class TaskCompletionSource<TResult>
{
  private final InternalTask<TResult> task;
  
  public TaskCompletionSource()
  {
    InternalTask localInternalTask = new InternalTask();
    task = localInternalTask;
  }
  
  /**
   * Always returns the same task instance.
   */
  public Task<TResult> getTask()
  {
    return task;
  }
  
  public void setException(Exception paramException)
  {
    task.setException(paramException);
  }
  
  public void setResult(TResult paramObject)
  {
    task.setResult(paramObject);
  }
  
  public boolean trySetException(Exception paramException)
  {
    return task.trySetException(paramException);
  }
  
  public boolean trySetResult(TResult paramObject)
  {
    return task.trySetResult(paramObject);
  }
}
