// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.util;

public class HRStringUtils {
    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String substringBeforeLast(String str, String separator) {
        int i = str.lastIndexOf(separator);
        return i < 0 ? str : str.substring(0, i);
    }
}
