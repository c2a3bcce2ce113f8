// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import kd.bos.dataentity.entity.LocaleString;

/** What the hbp_modifyfieldname dialog returns: the field and its new name. */
public class ModifyFieldNameBo {
    private String fieldAlias;
    private LocaleString name;

    public ModifyFieldNameBo(String fieldAlias, LocaleString name) {
        this.fieldAlias = fieldAlias;
        this.name = name;
    }

    public String getFieldAlias() { return fieldAlias; }
    public LocaleString getName() { return name; }
}
