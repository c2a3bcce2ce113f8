// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of the HR edit form plugins. */
public abstract class HRDataBaseEdit extends AbstractFormPlugin {
    public Object getModelVal(String key) {
        return getModel().getValue(key);
    }

    public void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }
}
