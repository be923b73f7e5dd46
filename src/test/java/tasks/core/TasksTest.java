/*
 * Exercises the task classes of tasks.core under Robolectric. A TaskCompletionSource completes its
 * task once, the continuation classes pass a finished task's outcome to a new InternalTask, and
 * AllTasksListener completes one task from several. done gives an already successful task. NOW
 * runs listeners before the completing call returns, so assertions can follow that call directly,
 * while listeners added without an executor wait until the main looper is idled.
 */
package tasks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    private static final Executor NOW = TaskExecutors.LISTENER_EXECUTOR;

    private static <T> Task<T> done(T value) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        // The source is completed before its task is handed out, so listeners and continuations
        // always meet a finished task.
        source.setResult(value);
        return source.getTask();
    }

    @Test
    public void completedTaskDeliversItsResultOnTheMainThreadOnce() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        AtomicReference<String> seen = new AtomicReference<>();
        // Without an executor the listener does not run inside setResult; it only runs once the
        // main looper is idled, which is why seen is still null just after completion.
        source.getTask().addOnSuccessListener(seen::set);
        source.setResult("done");
        assertNull(seen.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("done", seen.get());
        // A completed source refuses a second outcome: trySetResult answers false, setException
        // throws IllegalStateException, and the first result stays.
        assertFalse(source.trySetResult("again"));
        assertThrows(IllegalStateException.class, () -> source.setException(new IOException()));
        assertEquals("done", source.getTask().getResult());
    }

    @Test
    public void failedTaskReportsItsExceptionAndWakesWaiters() throws Exception {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        BlockingCompletionListener waiter = new BlockingCompletionListener();
        source.getTask().addOnFailureListener(NOW, waiter);
        AtomicReference<Exception> seen = new AtomicReference<>();
        source.getTask().addOnFailureListener(NOW, seen::set);
        // With NOW the listener has already run by the time trySetException returns, so a 1 ms
        // wait is enough. Before that call, the wait times out and gives false.
        assertFalse(waiter.awaitTimeout(1, TimeUnit.MILLISECONDS));
        IOException failure = new IOException("offline");
        assertTrue(source.trySetException(failure));
        assertTrue(waiter.awaitTimeout(1, TimeUnit.MILLISECONDS));
        assertSame(failure, seen.get());
        assertFalse(source.getTask().isSuccessful());
        // getResult on a failed task throws RuntimeExecutionException wrapping the very exception
        // passed to trySetException.
        assertSame(failure, assertThrows(RuntimeExecutionException.class, () -> source.getTask().getResult()).getCause());
    }

    @Test
    public void continuationsCarryTheOutcomeOn() {
        Task<Integer> four = done(4);
        InternalTask<Integer> onSuccess = new InternalTask<>();
        // ContinuationTaskImpl hands the successful value 4 to the function, which returns a done
        // task of 8, and that inner task's result becomes onSuccess's result.
        new ContinuationTaskImpl<Integer, Integer>(NOW, value -> done(value * 2), onSuccess).onComplete(four);
        assertEquals(Integer.valueOf(8), onSuccess.getResult());

        InternalTask<String> continued = new InternalTask<>();
        // ResultContinuationTask passes the whole task, and the function's return value becomes
        // the result directly, here "got 4".
        new ResultContinuationTask<Integer, String>(NOW, task -> "got " + task.getResult(), continued).onComplete(four);
        assertEquals("got 4", continued.getResult());

        TaskCompletionSource<Integer> failing = new TaskCompletionSource<>();
        failing.setException(new IOException("offline"));
        InternalTask<Integer> recovered = new InternalTask<>();
        // ContinuationTask also runs for a failed task; the function sees isSuccessful false and
        // returns a task of -1, so recovered succeeds instead of failing.
        new ContinuationTask<Integer, Integer>(NOW, task -> done(task.isSuccessful() ? 1 : -1), recovered)
                .onComplete(failing.getTask());
        assertEquals(Integer.valueOf(-1), recovered.getResult());

        InternalTask<Integer> nothing = new InternalTask<>();
        // A continuation returning null in place of a task fails the chained task with
        // "Continuation returned null" rather than leaving it open.
        new ContinuationTaskImpl<Integer, Integer>(NOW, value -> null, nothing).onComplete(four);
        assertEquals("Continuation returned null", nothing.getException().getMessage());
    }

    @Test
    public void cancellationReachesTheChainedTaskAndItsListener() {
        InternalTask<Integer> canceled = new InternalTask<>();
        // A CancellationException thrown by the continuation cancels the chained task instead of
        // failing it.
        new ContinuationTaskImpl<Integer, Integer>(NOW, value -> {
            throw new CancellationException();
        }, canceled).onComplete(done(1));
        AtomicBoolean told = new AtomicBoolean();
        // The canceled listener is added after cancellation and still runs at once.
        canceled.addOnCanceledListener(NOW, () -> told.set(true));
        assertTrue(canceled.isCanceled());
        assertTrue(told.get());

        InternalTask<String> after = new InternalTask<>();
        // Fed a canceled task, ResultContinuationTask cancels its own task without calling the
        // function; fail would throw if it were called.
        new ResultContinuationTask<Integer, String>(NOW, task -> {
            fail("a canceled task is not continued");
            return null;
        }, after).onComplete(canceled);
        assertTrue(after.isCanceled());
        assertThrows(CancellationException.class, after::getResult);
    }

    @Test
    public void whenAllFailsWhenOneOfSeveralFails() {
        InternalTask<Void> all = new InternalTask<>();
        // The listener is built for 3 tasks and registered for success, failure and cancellation
        // on each source, so every source reports to it when it finishes.
        AllTasksListener listener = new AllTasksListener(3, all);
        TaskCompletionSource<Integer>[] sources = new TaskCompletionSource[3];
        for (int i = 0; i < 3; i++) {
            sources[i] = new TaskCompletionSource<>();
            sources[i].getTask().addOnSuccessListener(NOW, listener);
            sources[i].getTask().addOnFailureListener(NOW, listener);
            sources[i].getTask().addOnCanceledListener(NOW, listener);
        }
        IOException failure = new IOException("pump offline");
        sources[0].setResult(1);
        sources[1].setException(failure);
        // One success and one failure leave the combined task open, because it waits for all 3;
        // the third success then completes it with an ExecutionException counting 1 failure out of
        // 3, with the failure as cause.
        assertFalse(all.isComplete());
        sources[2].setResult(3);
        ExecutionException error = (ExecutionException) all.getException();
        assertEquals("1 out of 3 underlying tasks failed", error.getMessage());
        assertSame(failure, error.getCause());
    }
}
