/*
 * Delivers a cancellation notice to the owner's listener, reading and calling it under the owner's
 * lock so the listener is only called if it is still set.
 */
package tasks.core;

final class OnCancelRunnable
  implements Runnable
{
  final CancelCompletionListener owner;
  
  OnCancelRunnable(CancelCompletionListener owner)
  {
    this.owner = owner;
  }
  
  public final void run()
  {
    synchronized (CancelCompletionListener.getLock(owner))
    {
      if (CancelCompletionListener.getListener(owner) != null) {
        CancelCompletionListener.getListener(owner).onCanceled();
      }
      return;
    }
  }
}
