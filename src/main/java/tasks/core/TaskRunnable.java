/*
 * Runs a continuation that maps a finished task to a plain value and completes the owner's result
 * task with it. A cancelled earlier task cancels the result without running the continuation.
 * Exceptions fail the result, with RuntimeExecutionException unwrapped to its cause.
 */
package tasks.core;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

final class TaskRunnable
  implements Runnable
{
  final ResultContinuationTask owner;
  final Task task;
  
  TaskRunnable(ResultContinuationTask owner, Task task)
  {
    this.owner = owner;
    this.task = task;
  }
  
  public final void run()
  {
    // Checked first so the continuation never receives a cancelled task.
    if (task.isCanceled())
    {
      ResultContinuationTask.getTaskSource(owner).setCanceled();
      return;
    }
    Object result;
    try
    {
      result = ResultContinuationTask.getContinuation(owner).then(task);
    }
    catch (RuntimeExecutionException executionException)
    {
      if ((executionException.getCause() instanceof Exception))
      {
        ResultContinuationTask.getTaskSource(owner).setException((Exception)executionException.getCause());
        return;
      }
      ResultContinuationTask.getTaskSource(owner).setException(executionException);
      return;
    }
    catch (Exception exception)
    {
      ResultContinuationTask.getTaskSource(owner).setException(exception);
      return;
    }
    // The value is stored as returned, including null, whereas the task-returning runnables treat
    // null as a failure.
    ResultContinuationTask.getTaskSource(owner).setResult(result);
  }
}
