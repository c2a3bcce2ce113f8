// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    /** Formats the date with the pattern ("yyyy-MM-dd" when the pattern is empty). */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(HRStringUtils.isEmpty(pattern) ? "yyyy-MM-dd" : pattern).format(date);
    }
}
