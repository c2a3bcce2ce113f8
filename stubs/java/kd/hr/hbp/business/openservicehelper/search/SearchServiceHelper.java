// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.openservicehelper.search;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class SearchServiceHelper {
    private SearchServiceHelper() {
    }

    /**
     * A multi-select lookup list of the values of the label in the field number ("label_<id>" or
     * "<alias>.label_<id>"): entity hrcs_labelvalue, rows whose label is that id.
     */
    public static ListShowParameter getLabelValueF7ShowForm(String fieldNumber, Long searchObjId) {
        String idText = fieldNumber.substring(fieldNumber.lastIndexOf("label_") + "label_".length());
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId("hrcs_labelvalue");
        p.setLookUp(true);
        p.setMultiSelect(true);
        p.setShowTitle(false);
        p.getListFilterParameter().getQFilters().add(new QFilter("label", "=", Long.valueOf(idText)));
        return p;
    }
}
