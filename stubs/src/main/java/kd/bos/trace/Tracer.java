// Host stand-in: tracing; a span is opened by type and name and timed until it is closed.
package kd.bos.trace;

public final class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
