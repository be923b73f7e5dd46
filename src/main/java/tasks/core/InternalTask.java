/*
 * One lock guards all completion state. settle is the single method that writes that state, so
 * every setter shares its run-once check. The failure and cancel listeners check the finished
 * task's state before dispatching to their executor.
 */
package tasks.core;

import android.app.Activity;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * The task behind TaskCompletionSource. It settles once, as a success, a failure or a cancel, and
 * then tells each queued listener; a listener added later is told at once.
 */
final class InternalTask<TResult>
  extends Task<TResult>
{
  private final Object lock = new Object();
  /**
   * Holds listeners only while the task is incomplete; settle empties it when the task completes.
   */
  private final List<OnCompleteListener<TResult>> listeners = new ArrayList<OnCompleteListener<TResult>>();
  /**
   * Once true it never goes back. result, exception and canceled are written together with it and
   * read only under the lock.
   */
  private boolean complete;
  private boolean canceled;
  private TResult result;
  private Exception exception;
  
  private void addListener(OnCompleteListener<TResult> listener)
  {
    synchronized (lock)
    {
      // The check and the add happen under one lock. A listener is either queued before settle
      // copies the list or called directly afterwards, so it is never missed or called twice.
      if (!complete)
      {
        listeners.add(listener);
        return;
      }
    }
    // Runs outside the lock, so a slow listener does not block other threads reading the task's
    // state.
    listener.onComplete(this);
  }
  
  private boolean settle(TResult result, Exception exception, boolean canceled)
  {
    List<OnCompleteListener<TResult>> waiting;
    synchronized (lock)
    {
      // A second settle changes nothing and returns false. For example, trySetResult after
      // setCanceled leaves the task canceled.
      if (complete) {
        return false;
      }
      complete = true;
      this.result = result;
      this.exception = exception;
      this.canceled = canceled;
      // The queue is copied and cleared inside the lock. The listeners then run from the copy, in
      // the order they were added, after the lock is released.
      waiting = new ArrayList<OnCompleteListener<TResult>>(listeners);
      listeners.clear();
    }
    for (OnCompleteListener<TResult> listener : waiting) {
      listener.onComplete(this);
    }
    return true;
  }
  
  public void setResult(TResult result)
  {
    if (!trySetResult(result)) {
      // Unlike trySetResult, completing twice through this method throws IllegalStateException.
      throw new IllegalStateException("Task is already complete");
    }
  }
  
  public void setException(Exception exception)
  {
    if (!trySetException(exception)) {
      throw new IllegalStateException("Task is already complete");
    }
  }
  
  public boolean setCanceled()
  {
    // Returns false rather than throwing when the task is already complete.
    return settle(null, null, true);
  }
  
  public boolean trySetResult(TResult result)
  {
    return settle(result, null, false);
  }
  
  public boolean trySetException(Exception exception)
  {
    return settle(null, exception, false);
  }
  
  public boolean isComplete()
  {
    synchronized (lock)
    {
      return complete;
    }
  }
  
  public boolean isCanceled()
  {
    synchronized (lock)
    {
      return canceled;
    }
  }
  
  public boolean isSuccessful()
  {
    synchronized (lock)
    {
      // A failure or a cancel makes this false. A successful task may still hold a null result.
      return complete && !canceled && exception == null;
    }
  }
  
  public Exception getException()
  {
    synchronized (lock)
    {
      return exception;
    }
  }
  
  public TResult getResult()
  {
    // With RuntimeExecutionException as the type, a stored RuntimeExecutionException is rethrown
    // as is and any other failure is wrapped in a new one.
    return getResult(RuntimeExecutionException.class);
  }
  
  /**
   * Throws the failure itself when it is an X, else wraps it in RuntimeExecutionException.
   */
  public <X extends Throwable> TResult getResult(Class<X> exceptionType)
    throws X
  {
    synchronized (lock)
    {
      // Checks run in order: incomplete, then canceled, then the failure's type. With IOException
      // as the type, a stored IOException is thrown directly and an IllegalArgumentException comes
      // back wrapped.
      if (!complete) {
        throw new IllegalStateException("Task is not yet complete");
      }
      if (canceled) {
        throw new CancellationException("Task is already canceled.");
      }
      // isInstance(null) is false, so a successful task passes both exception checks and returns
      // its result.
      if (exceptionType.isInstance(exception)) {
        throw exceptionType.cast(exception);
      }
      if (exception != null) {
        throw new RuntimeExecutionException(exception);
      }
      return result;
    }
  }
  
  public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
  {
    // Both executor-less overloads default to TaskExecutors.MAIN_THREAD. The cancel listener has
    // no such overload.
    return addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
  }
  
  public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener)
  {
    addListener(new CompletionListener<TResult>(executor, listener));
    return this;
  }
  
  public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener)
  {
    throw new UnsupportedOperationException("addOnSuccessListener is not implemented");
  }
  
  public Task<TResult> addOnFailureListener(OnFailureListener listener)
  {
    return addOnFailureListener(TaskExecutors.MAIN_THREAD, listener);
  }
  
  public Task<TResult> addOnFailureListener(final Executor executor, final OnFailureListener listener)
  {
    addListener(new OnCompleteListener<TResult>()
    {
      public void onComplete(final Task<TResult> task)
      {
        // Success and cancel return here without dispatching, so only a failed task reaches the
        // executor. The check runs on the thread that settled the task or added the listener.
        if (task.isSuccessful() || task.isCanceled()) {
          return;
        }
        executor.execute(new Runnable()
        {
          public void run()
          {
            // The exception is read when the runnable runs. The task is already complete by then,
            // so the value no longer changes.
            listener.onFailure(task.getException());
          }
        });
      }
    });
    return this;
  }
  
  public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener)
  {
    throw new UnsupportedOperationException("addOnFailureListener is not implemented");
  }
  
  public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener)
  {
    // Goes through addListener like the others, so a listener attached after a cancel is handled
    // at once.
    addListener(new CancelCompletionListener<TResult>(executor, listener));
    return this;
  }
}
