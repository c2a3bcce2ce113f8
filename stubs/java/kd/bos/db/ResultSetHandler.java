// Stand-in of the host platform (result-set callback of a SQL query), for running the plugins here.
package kd.bos.db;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(java.sql.ResultSet rs) throws Exception;
}
