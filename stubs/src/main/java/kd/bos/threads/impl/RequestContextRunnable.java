// Host stand-in: a task that runs with the request context it was given, on whatever thread runs it.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
    private final Runnable task;
    private final RequestContext context;

    public RequestContextRunnable(Runnable task, RequestContext context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public void run() {
        RequestContext before = RequestContext.get();
        RequestContext.set(context);
        try {
            task.run();
        } finally {
            RequestContext.set(before);
        }
    }
}
