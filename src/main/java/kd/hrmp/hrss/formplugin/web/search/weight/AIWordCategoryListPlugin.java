/*
 * Adds a weight view action to the AI word category list: when the weightview operation fires, it
 * opens the hrss_aisearchinfo dialog modally for the focused row, passing that row's primary key
 * and name as aiWordId and aiWordName. The operation is then cancelled so it goes no further after
 * the dialog is shown.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description：AI词性分类列表
 */
public class AIWordCategoryListPlugin extends HRDataBaseList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "weightview")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrss_aisearchinfo");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // A row must be focused; its primary key is cast to Long because the dialog reads
            // aiWordId back as a Long.
            ListSelectedRow currentSelectedRowInfo = ((ListView) this.getView()).getCurrentSelectedRowInfo();
            Long id = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            String name = currentSelectedRowInfo.getName();
            // 自定义参数
            showParameter.setCustomParam("aiWordId", id);
            showParameter.setCustomParam("aiWordName", name);
            this.getView().showForm(showParameter);
            args.setCancel(true);
        }
    }
}
