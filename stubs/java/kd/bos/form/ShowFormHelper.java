// Stand-in of the host platform (show-parameter helpers), for running the plugins here.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A lookup list of the entity; the opener's closedCallBack gets a ListSelectedRowCollection. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect, int f7Style, boolean showApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entityNumber);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
