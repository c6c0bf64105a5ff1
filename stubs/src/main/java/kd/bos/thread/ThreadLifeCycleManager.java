// Host stand-in: pool tasks wrapped so that a failure is logged instead of lost with the thread.
package kd.bos.thread;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadLifeCycleManager {
    private static final Log LOG = LogFactory.getLog(ThreadLifeCycleManager.class);

    public static Runnable wrapRunnable(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("pool task failed", e);
                throw e;
            }
        };
    }
}
