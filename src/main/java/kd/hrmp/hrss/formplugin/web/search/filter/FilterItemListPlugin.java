/*
 * Fills the form's entryentity grid with the filter entries of one custom filter when data is
 * bound. The filter's id arrives as a string in the pkId show parameter, its record is loaded
 * through CustomFilterServiceHelper, and each stored entry is copied row by row into the model,
 * with its filter-prefixed fields mapped to the grid's own field names.
 */
package kd.hrmp.hrss.formplugin.web.search.filter;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hrss.business.domain.search.service.filter.CustomFilterServiceHelper;
import kd.hrmp.hrss.common.util.RulePreviewUtil;

public class FilterItemListPlugin extends HRDynamicFormBasePlugin {

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // pkId must be a numeric string; a missing or non-numeric value makes parseLong throw.
        Long cusFilterId = Long.parseLong((String) formShowParameter.getCustomParam("pkId"));
        DynamicObject dy = CustomFilterServiceHelper.getCustomFilterDy(cusFilterId);
        DynamicObjectCollection entryColl = dy.getDynamicObjectCollection("entryentity");
        // Values are set between beginInit and endInit, and updateView refreshes the grid once all
        // rows are written.
        this.getModel().beginInit();
        if (entryColl.size() > 0) {
            // Rows are created in one batch, and the returned indexes map entry i to its new row.
            int[] indexArr = this.getModel().batchCreateNewEntryRow("entryentity", entryColl.size());
            for (int i = 0; i < indexArr.length; i++) {
                DynamicObject filterEntry = entryColl.get(i);
                this.getModel().setValue("number", filterEntry.getString("filternumber"), indexArr[i]);
                this.getModel().setValue("name", filterEntry.getString("filtername"), indexArr[i]);
                this.getModel().setValue("filtertype", filterEntry.getString("filtertype"), indexArr[i]);
                // Only rule entries, filtertype "1", get a filterrule value, converted to a
                // readable preview; class-path entries leave that cell unset.
                if ("1".equals(filterEntry.get("filtertype"))) {
                    this.getModel().setValue("filterrule", RulePreviewUtil.getConditionPreviewStr(filterEntry.getString("filterrule")), indexArr[i]);
                }
                this.getModel().setValue("description", filterEntry.getString("filterdescription"), indexArr[i]);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }
}
