/*
 * Completion listener that ignores tasks ending in success or failure. For a canceled task it
 * schedules an OnCancelRunnable on the executor. The static accessors expose the listener and its
 * lock to other classes in the package.
 */
package tasks.core;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Forwards only cancellations to the listener, on the given executor.
 */
final class CancelCompletionListener<TResult>
  implements OnCompleteListener<TResult>
{
  private final Executor executor;
  private final Object lock = new Object();
  private OnCanceledListener listener;
  
  public CancelCompletionListener(Executor executor, OnCanceledListener listener)
  {
    this.executor = executor;
    this.listener = listener;
  }
  
  static OnCanceledListener getListener(CancelCompletionListener owner)
  {
    return owner.listener;
  }
  
  static Object getLock(CancelCompletionListener owner)
  {
    return owner.lock;
  }
  
  public final void onComplete(Task<TResult> task)
  {
    if (!task.isCanceled()) {
      return;
    }
    // The null check runs under the lock, but the runnable is handed to the executor after the
    // lock is released.
    synchronized (lock)
    {
      if (listener == null) {
        return;
      }
    }
    executor.execute(new OnCancelRunnable(this));
  }
}
