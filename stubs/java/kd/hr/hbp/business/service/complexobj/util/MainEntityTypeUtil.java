// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.service.complexobj.util;

/** Passed along to the metadata helpers; the metadata itself is cached by host.Meta. */
public class MainEntityTypeUtil {
    public MainEntityTypeUtil() {
    }
}
