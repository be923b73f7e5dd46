/*
 * Lets a thread block until a task reports any outcome. The latch starts at one, so the first
 * callback releases every waiter and later callbacks change nothing.
 */
package tasks.core;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class BlockingCompletionListener
  implements TaskCompleteListener
{
  private final CountDownLatch latch;
  
  BlockingCompletionListener()
  {
    latch = new CountDownLatch(1);
  }
  
  public final void onFailure(Exception exception)
  {
    latch.countDown();
  }
  
  public final void onSuccess(Object result)
  {
    latch.countDown();
  }
  
  public final void onCanceled()
  {
    latch.countDown();
  }
  
  public final void await()
    throws InterruptedException
  {
    latch.await();
  }
  
  public final boolean awaitTimeout(long timeout, TimeUnit unit)
    throws InterruptedException
  {
    // Returns false if the timeout elapses before any outcome arrives.
    return latch.await(timeout, unit);
  }
}
