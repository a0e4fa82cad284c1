/*
 * Stand-in for the host platform: a unified executor service that hands on to a plain one.
 */
package kd.bos.unifiedthreadpool.impl;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.unifiedthreadpool.api.ThreadExecutorService;

public class ThreadPoolExecutorWrap extends AbstractExecutorService implements ThreadExecutorService {

    private final ExecutorService delegate;

    public ThreadPoolExecutorWrap(ExecutorService delegate) {
        this.delegate = delegate;
    }

    public ExecutorService delegate() {
        return delegate;
    }

    public void shutdown() {
        delegate.shutdown();
    }

    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }

    public void execute(Runnable command) {
        delegate.execute(command);
    }
}
