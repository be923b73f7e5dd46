package tasks.core;

import java.util.concurrent.Executor;

/**
 * Chains a function that returns a task. The outcome of that returned task is copied into
 * taskSource.
 */
final class ContinuationTask<TResult, TContinuationResult>
  implements SuccessListener<TContinuationResult>, FailureListener, CancelListener, OnCompleteListener
{
  private final Executor executor;
  private final ContinuationFunction<TResult, Task<TContinuationResult>> continuation;
  private final InternalTask<TContinuationResult> taskSource;
  
  public ContinuationTask(Executor executor, ContinuationFunction<TResult, Task<TContinuationResult>> continuation, InternalTask<TContinuationResult> taskSource)
  {
    this.executor = executor;
    this.continuation = continuation;
    this.taskSource = taskSource;
  }
  
  static ContinuationFunction getContinuation(ContinuationTask owner)
  {
    return owner.continuation;
  }
  
  static InternalTask getTaskSource(ContinuationTask owner)
  {
    return owner.taskSource;
  }
  
  public final void onFailure(Exception paramException)
  {
    taskSource.setException(paramException);
  }
  
  public final void onSuccess(TContinuationResult paramObject)
  {
    taskSource.setResult(paramObject);
  }
  
  public final void onCanceled()
  {
    taskSource.setCanceled();
  }
  
  /**
   * The continuation runs on the given executor with the completed task, whether it succeeded,
   * failed or was canceled.
   */
  public final void onComplete(Task paramTask)
  {
    executor.execute(new ChainedContinuationRunnable(this, paramTask));
  }
}
