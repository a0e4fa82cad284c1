/*
 * Stand-in for the host platform: a named pool of threads that carry their caller's request context.
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {

    void execute(Runnable task);

    <T> Future<T> submit(Callable<T> task);
}
