/*
 * Forwards only successful task results to a success listener on a chosen executor; failed or
 * cancelled tasks are ignored. The listener is read under a lock before anything is scheduled, and
 * OnCompleteRunnable checks it again under the same lock when it runs.
 */
package tasks.core;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class CompletionListener<TResult>
  implements OnCompleteListener<TResult>
{
  private final Executor executor;
  private final Object lock = new Object();
  private OnSuccessListener<? super TResult> listener;
  
  public CompletionListener(Executor executor, OnSuccessListener<? super TResult> listener)
  {
    this.executor = executor;
    this.listener = listener;
  }
  
  /**
   * The static accessors let OnCompleteRunnable reach the private listener and lock.
   */
  static OnSuccessListener getListener(CompletionListener owner)
  {
    return owner.listener;
  }
  
  static Object getLock(CompletionListener owner)
  {
    return owner.lock;
  }
  
  public final void onComplete(Task<TResult> task)
  {
    if (!task.isSuccessful()) {
      return;
    }
    synchronized (lock)
    {
      // The lock is released before execute, so the executor never runs while this lock is held.
      if (listener == null) {
        return;
      }
    }
    executor.execute(new OnCompleteRunnable(this, task));
  }
}
