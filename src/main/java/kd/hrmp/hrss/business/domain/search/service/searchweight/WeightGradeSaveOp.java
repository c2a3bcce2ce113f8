package kd.hrmp.hrss.business.domain.search.service.searchweight;

import java.util.Map;

import host.OperationPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.business.domain.search.service.SearchQueryHelper;

/**
 * Server side of the weight grade's save: its weight_entry rows become the grade rows (hrss_searchwgentries, the F7
 * source of a weight's grade) under the same ids, with scenceid = the grade's id.
 */
public class WeightGradeSaveOp implements OperationPlugin {

    @Override
    public void execute(String operationKey, DynamicObject grade, Map<String, String> variables) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SearchQueryHelper.WEIGHT_GRADE_ENTRY_ENTITY);
        // This grade's old rows are deleted first, so entries removed from weight_entry disappear.
        // An empty entry list clears them all.
        helper.deleteByFilter(new QFilter[]{new QFilter("scenceid", "=", grade.getPkValue())});
        for (DynamicObject row : grade.getDynamicObjectCollection("weight_entry")) {
            DynamicObject gradeRow = helper.generateEmptyDynamicObject();
            // Reusing the entry pk keeps weights that chose a grade through F7 pointing at the
            // same row.
            gradeRow.set("id", row.getPkValue());
            gradeRow.set("name", row.get("weightname"));
            gradeRow.set("weightvalue", row.get("weightvalue"));
            gradeRow.set("scenceid", grade.getPkValue());
            helper.saveOne(gradeRow);
        }
    }
}
