// Stand-in of the host platform (the "empty value" marker of a filter), for running the plugins here.
package kd.bos.orm.query;

public class QEmptyValue {
    @Override
    public String toString() {
        return "''";
    }
}
