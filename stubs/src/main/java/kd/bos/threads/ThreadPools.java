/*
 * Stand-in for the host platform: in-process thread pools. Each task runs under a copy of the
 * request context of the thread that handed it in. The tasks handed to any pool are counted, so
 * that the start can wait for them before the process ends (awaitIdle).
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public final class ThreadPools {

    private static int pending;

    private ThreadPools() {
    }

    public static ExecutorService newExecutorService(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }) {
            @Override
            public void execute(Runnable command) {
                changePending(1);
                try {
                    super.execute(command);
                } catch (RuntimeException e) {
                    changePending(-1);
                    throw e;
                }
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                changePending(-1);
            }
        };
    }

    private static synchronized void changePending(int delta) {
        pending += delta;
        ThreadPools.class.notifyAll();
    }

    /** Waits until no task handed to a pool is queued or running. */
    public static synchronized void awaitIdle() throws InterruptedException {
        while (pending > 0) {
            ThreadPools.class.wait();
        }
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return toThreadPool(newExecutorService(name, size), null);
    }

    public static ThreadPool toThreadPool(ExecutorService executor, OperationContext operationContext) {
        return new ThreadPool() {
            public void execute(Runnable task) {
                executor.execute(withContext(task));
            }

            public <T> Future<T> submit(Callable<T> task) {
                return executor.submit(withContext(task, RequestContext.get()));
            }
        };
    }

    /** The task, run under a copy of the calling thread's request context. */
    public static Runnable withContext(Runnable task) {
        RequestContext context = RequestContext.get().copy();
        return () -> {
            RequestContext.set(context);
            task.run();
        };
    }

    /** The task, run under a copy of the given request context. */
    public static <T> Callable<T> withContext(Callable<T> task, RequestContext context) {
        RequestContext copy = (context == null ? RequestContext.get() : context).copy();
        return () -> {
            RequestContext.set(copy);
            return task.call();
        };
    }
}
