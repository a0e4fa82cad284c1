/*
 * Provides four independent JVM-local reentrant locks. Each offers a non-blocking try and a
 * matching release, so callers can skip work when another thread already holds the lock.
 */
package kd.bos.bd.utils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 基础资料本地锁Utils
 */
public class BaseDataLocalLockUtils {

    private BaseDataLocalLockUtils() {
    }

    /**
     * The nested holder creates the locks only on first use; each lock is shared by all callers
     * within one JVM, not across processes.
     */
    private static class Holder {
        // 分配锁
        private static final ReentrantLock ASSIGN_LOCK = new ReentrantLock();
        private static final ReentrantLock DRM_LOCK = new ReentrantLock();
        private static final ReentrantLock CS_LOCK = new ReentrantLock();
        private static final ReentrantLock IV_LOCK = new ReentrantLock();
    }

    public static boolean tryAssignLock() {
        // tryLock returns false at once when another thread holds the lock. Release only after it
        // returned true, and from the same thread, or unlock throws IllegalMonitorStateException.
        return Holder.ASSIGN_LOCK.tryLock();
    }

    public static void releaseAssignLock() {
        Holder.ASSIGN_LOCK.unlock();
    }

    public static boolean tryDrmLock() {
        return Holder.DRM_LOCK.tryLock();
    }

    public static void releaseDrmLock() {
        Holder.DRM_LOCK.unlock();
    }

    public static boolean tryCsLock() {
        return Holder.CS_LOCK.tryLock();
    }

    public static void releaseCsLock() {
        Holder.CS_LOCK.unlock();
    }

    public static boolean tryIvLock() {
        return Holder.IV_LOCK.tryLock();
    }

    public static void releaseIvLock() {
        Holder.IV_LOCK.unlock();
    }
}
