// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.util;

/** Base-data settings per entity; no entity uses the audit flow here. */
public class HRBaseDataConfigUtil {
    private HRBaseDataConfigUtil() {
    }

    public static boolean getAudit(String entityId) {
        return false;
    }
}
