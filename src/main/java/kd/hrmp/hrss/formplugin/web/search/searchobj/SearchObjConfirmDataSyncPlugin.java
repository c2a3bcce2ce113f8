/*
 * Confirmation dialog shown after a search object changes, asking whether to run the ES data sync
 * again. It fills the "tips" label after binding and hands the key of whichever operation the user
 * triggers back to the parent.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hrss.common.constants.search.searchobj.SearchObjectConstants;

/**
 * @description 是否重新执行数据同步弹窗
 */
public class SearchObjConfirmDataSyncPlugin extends HRDynamicFormBasePlugin implements SearchObjectConstants {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        Label label = this.getView().getControl("tips");
        label.setText(ResManager.loadKDString("搜索对象修改后请重新执行ES数据同步，同步完成后方可按最新搜索对象进行搜索。",
                "SearchObjConfirmDataSyncPlugin_2", "hrmp-hrss-formplugin", new Object[0]));
        this.getView().updateView("tips");

    }

    /**
     * 在操作执行之前触发
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The key is returned for every operation without filtering. The parent's
        // "showConfirmReStartDataSync" callback decides from that string what the user chose.
        this.getView().returnDataToParent(operateKey);
    }
}
