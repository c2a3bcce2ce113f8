// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of the HR dynamic-form (dialog) plugins. */
public abstract class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
