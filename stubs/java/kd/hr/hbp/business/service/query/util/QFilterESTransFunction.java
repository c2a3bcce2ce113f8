// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.service.query.util;

import kd.bos.orm.query.QFilter;

public class QFilterESTransFunction {
    private QFilterESTransFunction() {
    }

    /** The "empty value" filter compares with the placeholder instead. */
    public static void resetFilter(QFilter filter, Object emptyPlaceholder) {
        filter.__setValue(emptyPlaceholder);
    }
}
