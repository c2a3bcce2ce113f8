// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/** Base of the HR list plugins. */
public abstract class HRDataBaseList extends AbstractListPlugin {
}
