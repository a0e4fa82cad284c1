/*
 * Stand-in for the host platform: in-process thread pools. Each task runs under a copy of the
 * request context of the thread that handed it in.
 */
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public final class ThreadPools {

    private static final List<ThreadPoolExecutor> EXECUTORS = new CopyOnWriteArrayList<>();

    private ThreadPools() {
    }

    public static ExecutorService newExecutorService(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        EXECUTORS.add(executor);
        return executor;
    }

    /** Waits until every task handed to the pools has finished (the start waits so before it ends). */
    public static void awaitIdle() throws InterruptedException {
        while (EXECUTORS.stream().anyMatch(e -> e.getCompletedTaskCount() < e.getTaskCount())) {
            Thread.sleep(20);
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
