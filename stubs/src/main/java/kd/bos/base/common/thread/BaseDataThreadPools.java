/*
 * Stand-in for the host platform: the base-data thread pools, one in-process pool per domain. Tasks
 * run under a copy of the caller's request context, or of the one given.
 */
package kd.bos.base.common.thread;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPools;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutorWrap;

public final class BaseDataThreadPools {

    private static final Map<TaskDomain, ThreadExecutorService> POOLS = new EnumMap<>(TaskDomain.class);

    private BaseDataThreadPools() {
    }

    public static synchronized ThreadExecutorService getExecutorService(TaskDomain domain) {
        return POOLS.computeIfAbsent(domain,
                d -> new ThreadPoolExecutorWrap(ThreadPools.newExecutorService("bd_" + d.name().toLowerCase(), 4)));
    }

    public static void execute(Runnable task, BaseDataTaskType type) {
        getExecutorService(type.getDomain()).execute(ThreadPools.withContext(task));
    }

    public static void execute(Runnable task, BaseDataTaskType type, RequestContext context) {
        RequestContext copy = (context == null ? RequestContext.get() : context).copy();
        getExecutorService(type.getDomain()).execute(() -> {
            RequestContext.set(copy);
            task.run();
        });
    }

    public static void executeIncludeRequestContext(Runnable task, BaseDataTaskType type) {
        execute(task, type);
    }

    public static <T> Future<T> submit(Callable<T> task, BaseDataTaskType type) {
        return submit(task, type, null);
    }

    public static <T> Future<T> submit(Callable<T> task, BaseDataTaskType type, RequestContext context) {
        return getExecutorService(type.getDomain()).submit(ThreadPools.withContext(task, context));
    }
}
