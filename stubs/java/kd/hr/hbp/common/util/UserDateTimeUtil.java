// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** The current user's time zone (the system's here) and date-time format. */
public class UserDateTimeUtil {
    public UserDateTimeUtil() {
    }

    public String getUserTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public DateFormat getUserDateTimeFormat(TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(tz);
        return f;
    }
}
