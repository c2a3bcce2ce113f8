// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.util;

import host.Sql;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/** Runs SQL on the one in-memory database (every route is the same database here). */
public class HRDBUtil {
    private HRDBUtil() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Sql.query(sql, params, handler);
    }
}
