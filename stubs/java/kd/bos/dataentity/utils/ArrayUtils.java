// Stand-in of the host platform (array utilities), for running the plugins here.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    @SafeVarargs
    public static <T> T[] addAll(T[] first, T... second) {
        T[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }
}
