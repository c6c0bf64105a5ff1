// Host stand-in: SQL on the stand-in's in-memory H2 database, and global ids.
package kd.bos.db;

import standin.Db;

public class DB {
    public static long genGlobalLongId() {
        return Db.genId();
    }

    /**
     * The route is ignored; the platform queries that route's database.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Db.query(sql, params, handler);
    }
}
