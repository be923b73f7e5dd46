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
  private final List<OnCompleteListener<TResult>> listeners = new ArrayList<OnCompleteListener<TResult>>();
  private boolean complete;
  private boolean canceled;
  private TResult result;
  private Exception exception;
  
  private void addListener(OnCompleteListener<TResult> listener)
  {
    synchronized (lock)
    {
      if (!complete)
      {
        listeners.add(listener);
        return;
      }
    }
    listener.onComplete(this);
  }
  
  private boolean settle(TResult paramResult, Exception paramException, boolean paramCanceled)
  {
    List<OnCompleteListener<TResult>> waiting;
    synchronized (lock)
    {
      if (complete) {
        return false;
      }
      complete = true;
      result = paramResult;
      exception = paramException;
      canceled = paramCanceled;
      waiting = new ArrayList<OnCompleteListener<TResult>>(listeners);
      listeners.clear();
    }
    for (OnCompleteListener<TResult> listener : waiting) {
      listener.onComplete(this);
    }
    return true;
  }
  
  public void setResult(TResult paramObject)
  {
    if (!trySetResult(paramObject)) {
      throw new IllegalStateException("Task is already complete");
    }
  }
  
  public void setException(Exception paramException)
  {
    if (!trySetException(paramException)) {
      throw new IllegalStateException("Task is already complete");
    }
  }
  
  public boolean setCanceled()
  {
    return settle(null, null, true);
  }
  
  public boolean trySetResult(TResult paramObject)
  {
    return settle(paramObject, null, false);
  }
  
  public boolean trySetException(Exception paramException)
  {
    return settle(null, paramException, false);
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
    return getResult(RuntimeExecutionException.class);
  }
  
  /**
   * Throws the failure itself when it is an X, else wraps it in RuntimeExecutionException.
   */
  public <X extends Throwable> TResult getResult(Class<X> paramClass)
    throws X
  {
    synchronized (lock)
    {
      if (!complete) {
        throw new IllegalStateException("Task is not yet complete");
      }
      if (canceled) {
        throw new CancellationException("Task is already canceled.");
      }
      if (paramClass.isInstance(exception)) {
        throw paramClass.cast(exception);
      }
      if (exception != null) {
        throw new RuntimeExecutionException(exception);
      }
      return result;
    }
  }
  
  public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> paramListener)
  {
    return addOnSuccessListener(TaskExecutors.MAIN_THREAD, paramListener);
  }
  
  public Task<TResult> addOnSuccessListener(Executor paramExecutor, OnSuccessListener<? super TResult> paramListener)
  {
    addListener(new CompletionListener<TResult>(paramExecutor, paramListener));
    return this;
  }
  
  public Task<TResult> addOnSuccessListener(Activity paramActivity, OnSuccessListener<? super TResult> paramListener)
  {
    throw new UnsupportedOperationException("addOnSuccessListener is not implemented");
  }
  
  public Task<TResult> addOnFailureListener(OnFailureListener paramListener)
  {
    return addOnFailureListener(TaskExecutors.MAIN_THREAD, paramListener);
  }
  
  public Task<TResult> addOnFailureListener(final Executor paramExecutor, final OnFailureListener paramListener)
  {
    addListener(new OnCompleteListener<TResult>()
    {
      public void onComplete(final Task<TResult> paramTask)
      {
        if (paramTask.isSuccessful() || paramTask.isCanceled()) {
          return;
        }
        paramExecutor.execute(new Runnable()
        {
          public void run()
          {
            paramListener.onFailure(paramTask.getException());
          }
        });
      }
    });
    return this;
  }
  
  public Task<TResult> addOnFailureListener(Activity paramActivity, OnFailureListener paramListener)
  {
    throw new UnsupportedOperationException("addOnFailureListener is not implemented");
  }
  
  public Task<TResult> addOnCanceledListener(Executor paramExecutor, OnCanceledListener paramListener)
  {
    addListener(new CancelCompletionListener<TResult>(paramExecutor, paramListener));
    return this;
  }
}
