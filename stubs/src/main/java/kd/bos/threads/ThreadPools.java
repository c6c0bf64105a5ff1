// Host stand-in: the host's thread pool. A task runs on a pool thread under a copy of the caller's
// request context; the runner waits for the tasks handed in (await) before it reports a step.
package kd.bos.threads;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public final class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private static final Queue<Future<?>> TASKS = new ConcurrentLinkedQueue<>();

    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext ctx = RequestContext.get().copy();
        TASKS.add(POOL.submit(() -> {
            Thread current = Thread.currentThread();
            String poolName = current.getName();
            RequestContext previous = RequestContext.get();
            current.setName(name);
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(previous);
                current.setName(poolName);
            }
        }));
    }

    /** For the runner: waits for the tasks handed in so far; the first failure is thrown. */
    public static void await() throws ExecutionException, InterruptedException {
        ExecutionException failure = null;
        for (Future<?> f = TASKS.poll(); f != null; f = TASKS.poll()) {
            try {
                f.get();
            } catch (ExecutionException e) {
                failure = failure == null ? e : failure;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
