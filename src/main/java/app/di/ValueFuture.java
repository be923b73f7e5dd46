/*
 * Lets a value be supplied from outside instead of computed. A one-slot queue holds the single
 * outcome, and whichever of offerValue or cancel fills it first wins, while later calls return
 * false. offerValue then runs the FutureTask, whose callable reads the queued value back and so
 * releases threads blocked in get. isDone and isCancelled read the queue, not the task.
 */
package app.di;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ValueFuture<V> implements Future<V> {
    /**
     * Capacity 1 is what makes the first outcome final, and peek never removes it, so it stays
     * visible to later reads.
     */
    private final LinkedBlockingQueue<Outcome<V>> queue = new LinkedBlockingQueue<>(1);
    private final FutureTask<V> task = new FutureTask<>(new Callable() {
        @Override
        public final Object call() {
            // The task is run only by offerValue after its offer succeeded, so a value outcome is
            // already queued here.
            Object outcome = queue.peek();
            if (outcome == null) Intrinsics.throwNpe();
            return ((Outcome) outcome).getValue();
        }
    });

    private static abstract class Outcome<V> {
        private Outcome() {
        }

        public Outcome(DefaultConstructorMarker marker) {
            this();
        }

        public abstract V getValue();

        public static final class Cancelled extends Outcome {
            private Cancelled() {
                super(null);
            }

            @Override
            public Void getValue() {
                throw new CancellationException();
            }

            public static final Cancelled instance = new Cancelled();
        }

        public static final class Value<V> extends Outcome<V> {
            private final V value;

            @Override
            public V getValue() {
                return value;
            }

            public Value(V value) {
                super(null);
                this.value = value;
            }
        }
    }

    public final boolean offerValue(V value) {
        boolean offer = queue.offer(new Outcome.Value(value));
        if (offer) {
            task.run();
        }
        return offer;
    }

    @Override
    public boolean cancel(boolean interrupt) {
        // A cancel that loses to an earlier value returns false and leaves the task alone, so get
        // still returns that value.
        boolean offer = queue.offer(Outcome.Cancelled.instance);
        if (offer) {
            task.cancel(interrupt);
        }
        return offer;
    }

    @Override
    public V get() {
        try {
            return task.get();
        } catch (Throwable throwable) {
            // Exceptions from the task, such as CancellationException after cancel or
            // InterruptedException, pass through unchanged and undeclared.
            throw rethrow(throwable);
        }
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws TimeoutException {
        try {
            Intrinsics.checkNotNullParameter(unit, "unit");
            return task.get(timeout, unit);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public boolean isCancelled() {
        return Intrinsics.areEqual(queue.peek(), Outcome.Cancelled.instance);
    }

    @Override
    public boolean isDone() {
        // Becomes true as soon as either outcome is queued, which can be just before offerValue
        // has run the task and released waiters.
        return !queue.isEmpty();
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw rethrow(...) so the compiler
        // sees the method end there; the method itself always throws.
        throw (T) thrown;
    }
}
