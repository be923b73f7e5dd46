/*
 * Runs a continuation on a finished task's result and makes the owner track the task it returns.
 * Failures from getResult or from the continuation fail the owner's result task. A
 * CancellationException cancels it instead.
 */
package tasks.core;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

final class ContinuationRunnable
  implements Runnable
{
  final ContinuationTaskImpl owner;
  final Task task;
  
  ContinuationRunnable(ContinuationTaskImpl owner, Task task)
  {
    this.owner = owner;
    this.task = task;
  }
  
  public final void run()
  {
    Task nextTask;
    try
    {
      // getResult is called before the continuation runs, so a failed or cancelled earlier task is
      // handled by the catches below and the continuation never runs.
      nextTask = ContinuationTaskImpl.getContinuation(owner).then(task.getResult());
    }
    catch (RuntimeExecutionException executionException)
    {
      // Unwraps the wrapper so the original exception reaches the result task.
      if ((executionException.getCause() instanceof Exception))
      {
        owner.onFailure((Exception)executionException.getCause());
        return;
      }
      owner.onFailure(executionException);
      return;
    }
    catch (CancellationException cancellationException)
    {
      owner.onCanceled();
      return;
    }
    catch (Exception exception)
    {
      owner.onFailure(exception);
      return;
    }
    // A null task is reported as a failure so the result task still completes.
    if (nextTask == null)
    {
      owner.onFailure(new NullPointerException("Continuation returned null"));
      return;
    }
    Executor executor = TaskExecutors.LISTENER_EXECUTOR;
    nextTask.addOnSuccessListener(executor, owner);
    nextTask.addOnFailureListener(executor, owner);
    nextTask.addOnCanceledListener(executor, owner);
  }
}
