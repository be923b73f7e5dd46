/*
 * Links an earlier task to a continuation that returns a new task, feeding the new task's outcome
 * into taskSource. Registered as the earlier task's completion listener, onComplete hands the work
 * to the executor through ChainedContinuationRunnable. That runnable then registers this same
 * object as the success, failure and cancel listener of the returned task, so the three outcome
 * callbacks copy its result into taskSource. The static accessors expose the private fields to
 * that runnable.
 */
package tasks.core;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class ContinuationTask<TResult, TContinuationResult>
  implements OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener, OnCompleteListener
{
  private final Executor executor;
  /**
   * The platform Continuation type here receives the whole task, not just its result.
   */
  private final Continuation<TResult, Task<TContinuationResult>> continuation;
  private final InternalTask<TContinuationResult> taskSource;
  
  public ContinuationTask(Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation, InternalTask<TContinuationResult> taskSource)
  {
    this.executor = executor;
    this.continuation = continuation;
    this.taskSource = taskSource;
  }
  
  static Continuation getContinuation(ContinuationTask owner)
  {
    return owner.continuation;
  }
  
  static InternalTask getTaskSource(ContinuationTask owner)
  {
    return owner.taskSource;
  }
  
  public final void onFailure(Exception exception)
  {
    taskSource.setException(exception);
  }
  
  public final void onSuccess(TContinuationResult result)
  {
    taskSource.setResult(result);
  }
  
  public final void onCanceled()
  {
    taskSource.setCanceled();
  }
  
  public final void onComplete(Task task)
  {
    // Only the continuation's execution moves to the executor; outcome callbacks run on whatever
    // executor the runnable registered.
    executor.execute(new ChainedContinuationRunnable(this, task));
  }
}
