// Host stand-in: loggers by class or name.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
