// Stand-in of the host platform (object utilities), for running the plugins here.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    /** Its callers pass a data object or null. */
    public static boolean isEmpty(Object value) {
        return value == null;
    }
}
