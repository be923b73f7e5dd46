/*
 * Runs a continuation that receives the whole finished task and returns another task. It then
 * subscribes the owner to that task so its outcome is copied into the owner's result task. Any
 * failure inside the continuation fails the result task.
 */
package tasks.core;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class ChainedContinuationRunnable
  implements Runnable
{
  final ContinuationTask owner;
  final Task task;
  
  ChainedContinuationRunnable(ContinuationTask owner, Task task)
  {
    this.owner = owner;
    this.task = task;
  }
  
  public final void run()
  {
    Task nextTask;
    try
    {
      // The continuation gets the task itself, so it can inspect failure or cancellation before
      // asking for a result.
      nextTask = (Task)ContinuationTask.getContinuation(owner).then(task);
    }
    catch (RuntimeExecutionException executionException)
    {
      // Unwraps RuntimeExecutionException so the result task fails with the underlying exception
      // rather than the wrapper. A CancellationException falls to the general catch below and
      // fails the task rather than cancelling it.
      if ((executionException.getCause() instanceof Exception))
      {
        ContinuationTask.getTaskSource(owner).setException((Exception)executionException.getCause());
        return;
      }
      ContinuationTask.getTaskSource(owner).setException(executionException);
      return;
    }
    catch (Exception exception)
    {
      ContinuationTask.getTaskSource(owner).setException(exception);
      return;
    }
    if (nextTask == null)
    {
      // A null task could never complete, so it is turned into a failure immediately.
      owner.onFailure(new NullPointerException("Continuation returned null"));
      return;
    }
    // All three outcomes of the returned task are delivered back to the owner on the listener
    // executor.
    Executor executor = TaskExecutors.LISTENER_EXECUTOR;
    nextTask.addOnSuccessListener(executor, owner);
    nextTask.addOnFailureListener(executor, owner);
    nextTask.addOnCanceledListener(executor, owner);
  }
}
