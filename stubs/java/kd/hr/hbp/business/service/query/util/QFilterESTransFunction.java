// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.service.query.util;

import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

public class QFilterESTransFunction {
    private QFilterESTransFunction() {
    }

    /** An "empty value" filter compares with the placeholder instead. */
    public static void resetFilter(QFilter filter, Object emptyPlaceholder) {
        if (filter.getValue() instanceof QEmptyValue) {
            filter.__setValue(emptyPlaceholder);
        }
    }
}
