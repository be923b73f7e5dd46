/*
 * Delivers a successful task's result to the owner's success listener on the executor thread. The
 * listener is checked and called while the owner's lock is held, so the callback runs inside that
 * lock.
 */
package tasks.core;

import com.google.android.gms.tasks.Task;

final class OnCompleteRunnable
  implements Runnable
{
  final CompletionListener owner;
  final Task task;
  
  OnCompleteRunnable(CompletionListener owner, Task task)
  {
    this.owner = owner;
    this.task = task;
  }
  
  public final void run()
  {
    synchronized (CompletionListener.getLock(owner))
    {
      if (CompletionListener.getListener(owner) != null) {
        // Only successful tasks are scheduled by CompletionListener, so getResult is read on a
        // completed success.
        CompletionListener.getListener(owner).onSuccess(task.getResult());
      }
      return;
    }
  }
}
