/*
 * Combines the outcomes of a fixed number of tasks into one result task. Each callback updates the
 * counters under a single lock and then checks whether every expected task has reported. When the
 * last one reports, any failure takes priority over cancellation, and cancellation takes priority
 * over success. For example, with three tasks where one fails and one is cancelled, the result
 * fails with an ExecutionException reading "1 out of 3 underlying tasks failed".
 */
package tasks.core;

import java.util.concurrent.ExecutionException;

final class AllTasksListener
  implements TaskCompleteListener
{
  private final InternalTask<Void> resultTask;
  private final Object lock = new Object();
  private final int totalTasks;
  private int successCount;
  private int failureCount;
  private int cancelCount;
  /**
   * Only the most recent failure is kept, and it becomes the cause of the combined exception.
   */
  private Exception lastException;
  private boolean hasCancellation;
  
  public AllTasksListener(int totalTasks, InternalTask<Void> resultTask)
  {
    this.totalTasks = totalTasks;
    this.resultTask = resultTask;
  }
  
  /**
   * Callers hold the lock. Counts only grow, so the equality holds on exactly the callback that
   * brings the total to totalTasks; with a total of zero no callback arrives, so this never runs.
   */
  private final void checkCompletion()
  {
    if (successCount + failureCount + cancelCount == totalTasks)
    {
      if (lastException != null)
      {
        String message = new StringBuilder(54).append(failureCount).append(" out of ").append(totalTasks).append(" underlying tasks failed").toString();
        resultTask.setException(new ExecutionException(message, lastException));
        return;
      }
      if (hasCancellation)
      {
        resultTask.setCanceled();
        return;
      }
      resultTask.setResult(null);
    }
  }
  
  public final void onFailure(Exception exception)
  {
    synchronized (lock)
    {
      failureCount += 1;
      lastException = exception;
      checkCompletion();
      return;
    }
  }
  
  public final void onSuccess(Object result)
  {
    synchronized (lock)
    {
      successCount += 1;
      checkCompletion();
      return;
    }
  }
  
  public final void onCanceled()
  {
    synchronized (lock)
    {
      cancelCount += 1;
      hasCancellation = true;
      checkCompletion();
      return;
    }
  }
}
