// Host stand-in: request contexts handed to other threads.
package kd.bos.context;

public class RequestContextCreator {
    /** A copy of the calling thread's context, for a task that runs on a pool thread. */
    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }
}
