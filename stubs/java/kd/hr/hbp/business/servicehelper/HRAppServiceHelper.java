// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.Set;

import host.Services;

public class HRAppServiceHelper {
    private HRAppServiceHelper() {
    }

    /** The HR apps: the app part ("hrss" of "hrss_searchscene") of every entity number starting with "hr"; a new mutable set. */
    public static Set<String> getAllHRAppIds() {
        Set<String> apps = new LinkedHashSet<>();
        for (String number : Services.entityNumbers()) {
            int i = number.indexOf('_');
            if (number.startsWith("hr") && i > 0) {
                apps.add(number.substring(0, i));
            }
        }
        return apps;
    }
}
