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
    Task localTask;
    try
    {
      // Any exception from the continuation, including IOException, fails the chained task instead
      // of escaping the executor.
      localTask = ContinuationTaskImpl.getContinuation(owner).then(task.getResult());
    }
    catch (RuntimeExecutionException localTaskExecutionException)
    {
      // Unwraps the cause so the chained task fails with the original exception rather than the
      // wrapper.
      if ((localTaskExecutionException.getCause() instanceof Exception))
      {
        owner.onFailure((Exception)localTaskExecutionException.getCause());
        return;
      }
      owner.onFailure(localTaskExecutionException);
      return;
    }
    catch (CancellationException localCancellationException)
    {
      owner.onCanceled();
      return;
    }
    catch (Exception localException)
    {
      owner.onFailure(localException);
      return;
    }
    // A null returned task fails the chained task, so it never stays unsettled.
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
