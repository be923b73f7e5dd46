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
    Task localTask;
    try
    {
      // The continuation receives the completed task itself, whatever its outcome, and must return
      // the next task.
      localTask = (Task)ContinuationTask.getContinuation(owner).then(task);
    }
    catch (RuntimeExecutionException localTaskExecutionException)
    {
      // Unwraps the cause so taskSource fails with the original exception rather than the wrapper.
      if ((localTaskExecutionException.getCause() instanceof Exception))
      {
        ContinuationTask.getTaskSource(owner).setException((Exception)localTaskExecutionException.getCause());
        return;
      }
      ContinuationTask.getTaskSource(owner).setException(localTaskExecutionException);
      return;
    }
    catch (Exception localException)
    {
      ContinuationTask.getTaskSource(owner).setException(localException);
      return;
    }
    // A null returned task fails the chained task instead of leaving it unsettled.
    if (localTask == null)
    {
      owner.onFailure(new NullPointerException("Continuation returned null"));
      return;
    }
    // The owner listens on the returned task, so that task's outcome becomes the outcome of
    // taskSource.
    Executor localExecutor = TaskExecutors.LISTENER_EXECUTOR;
    localTask.addOnSuccessListener(localExecutor, owner);
    localTask.addOnFailureListener(localExecutor, owner);
    localTask.addOnCanceledListener(localExecutor, owner);
  }
}
