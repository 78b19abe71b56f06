/*
 * A process-wide lock switch: a volatile static flag, read on every call, sends the exclusive lock
 * and the read-write lock either to native functions or to a Java monitor and a
 * ReentrantReadWriteLock. The flag should not change while any lock is held, because a release
 * would then go to a different lock than its acquire.
 */
package io.agora.base.internal.video;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class EglBaseLock {
    private final static Object javaLock = new Object();
    public final static ReadWriteLock javaRwlock = new ReentrantReadWriteLock();

    private static volatile boolean useAndroidNativeMode = false;

    private EglBaseLock() {
    }

    public static void setUseAndroidNativeMode(boolean useAndroidNative) {
        EglBaseLock.useAndroidNativeMode = useAndroidNative;
    }

    /**
     * Runs the task while the exclusive lock is held; in Java mode the monitor is reentrant for
     * the same thread.
     */
    public static void lock(Runnable task) {
        if (useAndroidNativeMode) {
            lockNative(task);
        } else {
            synchronized (javaLock) {
                task.run();
            }
        }
    }

    /**
     * Each acquire must be paired with a releaseRwLock of the same kind, on the same thread in
     * Java mode.
     */
    public static void acquireRWLock(boolean isReadLock) {
        if (useAndroidNativeMode) {
            nativeAcquireRWLock(isReadLock);
        } else {
            if (isReadLock) {
                javaRwlock.readLock().lock();
            } else {
                javaRwlock.writeLock().lock();
            }
        }
    }

    public static void releaseRwLock(boolean isReadLock) {
        if (useAndroidNativeMode) {
            nativeReleaseRWLock(isReadLock);
        } else {
            if (isReadLock) {
                // In Java mode, unlocking a lock this thread does not hold throws
                // IllegalMonitorStateException.
                javaRwlock.readLock().unlock();
            } else {
                javaRwlock.writeLock().unlock();
            }
        }
    }

    private static void lockNative(Runnable task) {
        // The finally block unlocks the native lock even when the task throws.
        nativeLock();
        try {
            task.run();
        } finally {
            nativeUnlock();
        }
    }

    private static native void nativeLock();
    private static native void nativeUnlock();
    private static native void nativeAcquireRWLock(boolean isReadLock);
    private static native void nativeReleaseRWLock(boolean isReadLock);
}
