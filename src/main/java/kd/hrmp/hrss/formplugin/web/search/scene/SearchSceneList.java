package kd.hrmp.hrss.formplugin.web.search.scene;

import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hrss.business.domain.search.service.SearchSceneServiceHelp;

/**
 * 搜索场景列表插件
 *
 */
public class SearchSceneList extends HRDataBaseList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eve) {
        super.afterDoOperation(eve);
        AbstractOperate op = (AbstractOperate) eve.getSource();
        String operateKey = op.getOperateKey();
        // The dynamic form controls of the scenes that the delete operation removed are removed
        // too; a cancelled or failed delete keeps them.
        if(HRStringUtils.equals(operateKey,"delete")){
            List<Object> successPkIds = eve.getOperationResult().getSuccessPkIds();
            if(successPkIds.size() > 0){
                SearchSceneServiceHelp.removeDynamicFormControl(successPkIds);
            }
        }
    }
}
