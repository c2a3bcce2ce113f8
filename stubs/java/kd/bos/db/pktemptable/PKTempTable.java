// Stand-in of the host platform (temp table of primary keys), for running the plugins here.
package kd.bos.db.pktemptable;

public interface PKTempTable {
    void close();
}
