package tasks.core;

import java.util.concurrent.Executor;

final class TaskExecutors
{
  /**
   * Runs each runnable at once on the calling thread; used where one task's outcome is copied
   * into another.
   */
  static final Executor LISTENER_EXECUTOR = new Executor()
  {
    public final void execute(Runnable runnable)
    {
      runnable.run();
    }
  };
  /**
   * Listeners added without an executor run here.
   */
  static final Executor MAIN_THREAD = new MainThreadExecutor();
  
  private TaskExecutors() {}
}
