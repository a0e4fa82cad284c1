/*
 * Picks one shared executor for platform master data tasks when the class loads, and exposes it
 * both directly and wrapped as a ThreadPool.
 */
package kd.bos.bd.utils;

import java.util.concurrent.ExecutorService;

import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.base.common.thread.TaskDomain;
import kd.bos.context.OperationContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutorWrap;

/**
 * 平台基础资料线程池, 提供静态方法
 *
 */
public final class BaseDataThreadPoolUtils {

  /**
   * 控制台
   */
  private static ExecutorService EXECUTOR_SERVICE;

  static {
    // 基础资料 统一 - 直接使用控制台，如果控制台没有使用公共的。
    ThreadExecutorService executorService = BaseDataThreadPools.getExecutorService(TaskDomain.CONTRO);
    // Prefers the console domain's pool, then the common domain's, unwrapping the delegate only
    // when the service is a ThreadPoolExecutorWrap. If neither is, a dedicated pool named
    // BD_OP_POOL is created.
    if (executorService instanceof ThreadPoolExecutorWrap) {
      ThreadPoolExecutorWrap wrap = (ThreadPoolExecutorWrap) executorService;
      EXECUTOR_SERVICE = wrap.delegate();
    }else {
      executorService = BaseDataThreadPools.getExecutorService(TaskDomain.COMMON);
      if (executorService instanceof ThreadPoolExecutorWrap) {
        ThreadPoolExecutorWrap wrap = (ThreadPoolExecutorWrap) executorService;
        EXECUTOR_SERVICE = wrap.delegate();
      }else {
        EXECUTOR_SERVICE = ThreadPools.newExecutorService("BD_OP_POOL", 1);
      }
    }
  }

  /**
   * Declared after the static block, so textual initialization order guarantees EXECUTOR_SERVICE
   * is already set when it is wrapped here; the operation context passed is null.
   */
  private static final ThreadPool THREAD_POOL =
      ThreadPools.toThreadPool(EXECUTOR_SERVICE, (OperationContext) null);

  private BaseDataThreadPoolUtils() {
  }

  /**
   * 获取公共线程池
   */
  @Deprecated
  public static ThreadPool getBdCommonThreadPool() {
    return THREAD_POOL;
  }

  @Deprecated
  public static ExecutorService getExecutorService() {
    return EXECUTOR_SERVICE;
  }
}
