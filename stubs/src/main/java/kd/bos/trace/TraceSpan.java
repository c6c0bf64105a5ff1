// Host stand-in: one traced span; closing it logs its type, name and duration.
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {
    private static final Log log = LogFactory.getLog("trace");
    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public void close() {
        log.debug("span {} {} {}ms", type, name, System.currentTimeMillis() - start);
    }
}
