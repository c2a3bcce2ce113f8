/*
 * Adjusts how the weight grade list opens records: hyperlink clicks go to an empty override, so
 * the base list's handling does not run, and a bill opened for an existing grade gets that grade's
 * name as caption.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hrss.business.domain.search.service.SearchQueryHelper;

/**
 * @Description：权重等级列表
 */
public class WeightGradeListPlugin extends HRDataBaseList {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        BillShowParameter parameter = event.getParameter();
        Long pkId = (Long) parameter.getPkId();
        // A new bill has no primary key, so its caption is left as is.
        if (Objects.isNull(pkId)){
            return;
        }
        DynamicObject weightGradeDyn = SearchQueryHelper.getInstance().getWeightGradeDyn(pkId);
        parameter.setCaption(weightGradeDyn.getString("name"));
    }
}
