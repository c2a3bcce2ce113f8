package kd.hrmp.hrss.formplugin.web.search.scene;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hrss.business.domain.search.service.SearchSceneServiceHelp;

/**
 * 搜索场景列表插件
 *
 */
public class SearchSceneList extends HRDataBaseList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eve) {
        super.beforeDoOperation(eve);
        AbstractOperate op = (AbstractOperate) eve.getSource();
        String operateKey = op.getOperateKey();
        // The dynamic form controls of every selected scene are removed here, before the delete
        // operation itself runs. Rows are identified by their primary key values.
        if(HRStringUtils.equals(operateKey,"delete")){
            ListSelectedRowCollection listSelectedData = eve.getListSelectedData();
            if (CollectionUtils.isEmpty(listSelectedData)) {
                return;
            }
            List<Object> successPkIds = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            if(successPkIds.size() > 0){
                SearchSceneServiceHelp.removeDynamicFormControl(successPkIds);
            }
        }
    }
}
