/*
 * Same chaining as ContinuationTask, but it uses this package's Continuation, which receives the
 * earlier task's result instead of the task. onComplete hands work to ContinuationRunnable on the
 * executor. That runnable registers this object on the returned task, and each outcome callback
 * copies into taskSource.
 */
package tasks.core;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class ContinuationTaskImpl<TResult, TContinuationResult>
  implements OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener, OnCompleteListener
{
  private final Executor executor;
  private final Continuation<TResult, TContinuationResult> continuation;
  private final InternalTask<TContinuationResult> taskSource;
  
  public ContinuationTaskImpl(Executor executor, Continuation<TResult, TContinuationResult> continuation, InternalTask<TContinuationResult> taskSource)
  {
    this.executor = executor;
    this.continuation = continuation;
    this.taskSource = taskSource;
  }
  
  static Continuation getContinuation(ContinuationTaskImpl owner)
  {
    return owner.continuation;
  }
  
  public final void onFailure(Exception exception)
  {
    taskSource.setException(exception);
  }
  
  public final void onSuccess(TContinuationResult result)
  {
    taskSource.setResult(result);
  }
  
  /**
   * A cancelled returned task, or a CancellationException caught by the runnable, cancels the
   * result task rather than failing it.
   */
  public final void onCanceled()
  {
    taskSource.setCanceled();
  }
  
  public final void onComplete(Task task)
  {
    // Runs the continuation on the supplied executor, not on the thread that completed the earlier
    // task.
    executor.execute(new ContinuationRunnable(this, task));
  }
}
