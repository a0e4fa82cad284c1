/*
 * Stand-in for the host platform: an executor service of the unified thread pools.
 */
package kd.bos.unifiedthreadpool.api;

import java.util.concurrent.ExecutorService;

public interface ThreadExecutorService extends ExecutorService {
}
