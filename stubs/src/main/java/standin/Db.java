// Host stand-in: the in-memory H2 database that given SQL runs on, and the id counter (64-bit ids, beyond the int range).
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.ResultSetHandler;

public final class Db {
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);
    private static Connection connection;

    private Db() {
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while the JVM runs, and this
            // one shared connection serves every call.
            connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1");
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS t_meta_entitydesign "
                    + "(FID VARCHAR(64) PRIMARY KEY, FNUMBER VARCHAR(128), FMASTERID VARCHAR(64), FINHERITPATH VARCHAR(512))");
        }
        return connection;
    }

    /** The metadata row of a registered entity. */
    static void registerEntity(String id, String number, String masterId, String inheritPath) {
        // an entity registered again (another run's metadata) replaces its row
        try (PreparedStatement del = connection().prepareStatement("DELETE FROM t_meta_entitydesign WHERE FNUMBER = ?")) {
            del.setString(1, number);
            del.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        // MERGE keyed on FID also replaces a row left under the same id with another number.
        try (PreparedStatement ps = connection().prepareStatement(
                "MERGE INTO t_meta_entitydesign (FID, FNUMBER, FMASTERID, FINHERITPATH) KEY (FID) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, number);
            ps.setString(3, masterId);
            ps.setString(4, inheritPath);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the metadata rows (a new run registers its own). */
    static void clearEntities() {
        try (PreparedStatement ps = connection().prepareStatement("DELETE FROM t_meta_entitydesign")) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }
}
