// Stand-in of the host platform (the list control of a list form), for running the plugins here.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

/** Its rows and selection are the list view's (ListView holds them and offers the user's actions). */
public class BillList extends Control {
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((ListView) view).getCurrentSelectedRowInfo();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) view).getSelectedRows();
    }
}
