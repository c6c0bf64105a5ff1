// Host stand-in: a logger writing to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String msg, Object... args) {
        Throwable t = null;
        StringBuilder sb = new StringBuilder(msg == null ? "null" : msg);
        for (Object a : args) {
            if (a instanceof Throwable) {
                t = (Throwable) a;
                continue;
            }
            int i = sb.indexOf("{}");
            if (i >= 0) {
                sb.replace(i, i + 2, String.valueOf(a));
            }
        }
        System.err.println(level + " " + name + " - " + sb + (t == null ? "" : " : " + t));
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void debug(String msg, Object... args) {
        write("DEBUG", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t.getMessage()), t);
    }
}
