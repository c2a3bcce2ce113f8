// Stand-in of the host platform (its SQL database: in-memory H2 made from hrss_schema.sql), for running the plugins here.
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.ResultSetHandler;

public final class Sql {
    private static final String SCRIPT = "hrss_schema.sql";
    private static final Pattern TOP = Pattern.compile("(?i)\\b(select\\s+)top\\s+(\\d+)\\s*,\\s*(\\d+)\\s*");
    private static Connection connection;

    private Sql() {
    }

    public static synchronized <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + "\n" + sql, e);
        }
    }

    public static synchronized int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + "\n" + sql, e);
        }
    }

    /** Drops everything; the next use builds the database again from the script. */
    static synchronized void reset() {
        if (connection == null) {
            return;
        }
        try (Statement st = connection.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        connection = null;
    }

    /** The host dialect's "SELECT TOP n,m" (n rows after skipping m), written as OFFSET/FETCH. */
    static String translate(String sql) {
        Matcher m = TOP.matcher(sql);
        if (!m.find()) {
            return sql;
        }
        return sql.substring(0, m.start()) + m.group(1) + sql.substring(m.end())
                + " OFFSET " + m.group(3) + " ROWS FETCH NEXT " + m.group(2) + " ROWS ONLY";
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(translate(sql));
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private static Connection connection() throws SQLException {
        if (connection == null) {
            Connection c = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1");
            try (Statement st = c.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:/" + SCRIPT + "' CHARSET 'UTF-8'");
            }
            connection = c;
        }
        return connection;
    }
}
