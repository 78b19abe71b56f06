/*
 * Stand-in for Agora RTC SDK's io.agora.base.internal.ThreadUtils (engine is native, cannot load
 * here): runs a task at the front of a handler's queue and waits for it without being interrupted.
 */
package io.agora.base.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
    private ThreadUtils() {}

    public static void invokeAtFrontUninterruptibly(Handler handler, Runnable task) {
        invokeAtFrontUninterruptibly(handler, () -> {
            task.run();
            return null;
        });
    }

    public static <V> V invokeAtFrontUninterruptibly(Handler handler, Callable<V> task) {
        return invokeAtFrontUninterruptibly(handler, -1, task);
    }

    /**
     * The task's result; null when [timeoutMs] (if not negative) ran out first. An exception of
     * the task is thrown here, as a RuntimeException.
     */
    public static <V> V invokeAtFrontUninterruptibly(Handler handler, long timeoutMs, Callable<V> task) {
        if (handler.getLooper().getThread() == Thread.currentThread() || Looper.myLooper() == handler.getLooper()) {
            try {
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        final Object[] result = new Object[1];
        final Throwable[] error = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        handler.postAtFrontOfQueue(() -> {
            try {
                result[0] = task.call();
            } catch (Throwable t) {
                error[0] = t;
            }
            done.countDown();
        });
        boolean interrupted = false;
        boolean finished = false;
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeoutMs));
        while (true) {
            try {
                if (timeoutMs < 0) {
                    done.await();
                    finished = true;
                } else {
                    finished = done.await(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                }
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        if (!finished) return null;
        if (error[0] != null) {
            if (error[0] instanceof RuntimeException) throw (RuntimeException) error[0];
            throw new RuntimeException(error[0]);
        }
        @SuppressWarnings("unchecked") V v = (V) result[0];
        return v;
    }
}
