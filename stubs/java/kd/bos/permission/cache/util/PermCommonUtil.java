// Stand-in of the host platform (permission helpers), for running the plugins here.
package kd.bos.permission.cache.util;

public class PermCommonUtil {
    /** Apps are known here by their number only, so the number is the app id. */
    public static String getAppIdFromSuspectedAppNum(String appNumOrId) {
        return appNumOrId;
    }
}
