/*
 * Runs a continuation once a watched task completes, and settles taskSource with the value it
 * returns. onComplete does no work itself: it wraps this listener and the finished task in a
 * TaskRunnable and hands that to the stored executor. The two static accessors give out the
 * continuation and the task to settle from a listener passed in.
 */
package tasks.core;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Applies a continuation to the completed task and settles taskSource with the value it returns.
 */
final class ResultContinuationTask<TResult, TContinuationResult>
  implements OnCompleteListener<TResult>
{
  private final Executor executor;
  private final Continuation<TResult, TContinuationResult> continuation;
  private final InternalTask<TContinuationResult> taskSource;
  
  public ResultContinuationTask(Executor executor, Continuation<TResult, TContinuationResult> continuation, InternalTask<TContinuationResult> taskSource)
  {
    this.executor = executor;
    this.continuation = continuation;
    this.taskSource = taskSource;
  }
  
  static Continuation getContinuation(ResultContinuationTask owner)
  {
    return owner.continuation;
  }
  
  static InternalTask getTaskSource(ResultContinuationTask owner)
  {
    return owner.taskSource;
  }
  
  public final void onComplete(Task<TResult> task)
  {
    // Completion only schedules the work, so the thread that runs the continuation depends on the
    // executor; with LISTENER_EXECUTOR it runs at once on the completing thread.
    executor.execute(new TaskRunnable(this, task));
  }
}
