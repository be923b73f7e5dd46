/*
 * Runs each submitted runnable on the main thread by posting it to a main-looper Handler, so it
 * runs later even when the caller is already on the main thread.
 */
package tasks.core;

import android.os.Looper;
import android.os.Handler;

import java.util.concurrent.Executor;

final class MainThreadExecutor
  implements Executor
{
  private final Handler handler = new Handler(Looper.getMainLooper());
  
  public MainThreadExecutor() {}
  
  public final void execute(Runnable runnable)
  {
    handler.post(runnable);
  }
}
