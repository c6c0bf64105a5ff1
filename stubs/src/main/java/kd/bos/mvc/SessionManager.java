// Host stand-in: the session of the current request. Page caches here are written through at once,
// so there is nothing pending to commit.
package kd.bos.mvc;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void commitCache() {
    }
}
