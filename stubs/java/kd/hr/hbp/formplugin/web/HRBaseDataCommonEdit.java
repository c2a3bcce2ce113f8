// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

/** Base of the HR base-data edit plugins; getUnCheckField names the fields its required-field check skips. */
public abstract class HRBaseDataCommonEdit extends HRDataBaseEdit {
    protected List<String> getUnCheckField() {
        return new ArrayList<>();
    }
}
