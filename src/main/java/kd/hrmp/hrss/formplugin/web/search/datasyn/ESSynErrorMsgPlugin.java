/*
 * Message dialog for data sync that picks a localized text by the errorType custom parameter ("1"
 * to "6") and puts it into the labelap label. Types 4 to 6 insert searchObjName into the text.
 * Each known type hides buttoncancel and confirm and shows btnok. The confirm operation returns
 * "confirm" to the parent form.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class ESSynErrorMsgPlugin extends HRDataBaseEdit{

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String errorType = (String)getView().getFormShowParameter().getCustomParam("errorType");
        String searchObjName = (String)getView().getFormShowParameter().getCustomParam("searchObjName");
        Label labelap = this.getControl("labelap");
        // An unknown or missing errorType leaves the label and buttons as the form defines them.
        // Types 2 and 3 show the same text under different resource keys.
        if(HRStringUtils.equals("1", errorType)){
            visableControl(false);
            labelap.setText(ResManager.loadKDString("请配置ES环境后，再执行数据同步。","ESSynErrorMsgPlugin_6","hrmp-hrss-formplugin"));
        }else if (HRStringUtils.equals("2", errorType)){
            visableControl(false);
            labelap.setText(ResManager.loadKDString("请启用DTS后再执行数据同步。","ESSynErrorMsgPlugin_1","hrmp-hrss-formplugin"));
        }else if (HRStringUtils.equals("3", errorType)){
            visableControl(false);
            labelap.setText(ResManager.loadKDString("请启用DTS后再执行数据同步。","ESSynErrorMsgPlugin_2","hrmp-hrss-formplugin"));
        }else if (HRStringUtils.equals("4", errorType)){
            visableControl(false);
            // %s is replaced by searchObjName, so an object named Staff gives a message beginning
            // with Staff.
            labelap.setText(ResManager.loadKDString("%s正在数据同步中，无需重复创建同步任务。","ESSynErrorMsgPlugin_3","hrmp-hrss-formplugin",searchObjName));
        }else if (HRStringUtils.equals("5", errorType)){
            visableControl(false);
            labelap.setText(ResManager.loadKDString("%s当前存在状态为未开始的同步任务，无需重复创建同步任务。","ESSynErrorMsgPlugin_4","hrmp-hrss-formplugin",searchObjName));
        }else if (HRStringUtils.equals("6", errorType)){
            visableControl(false);
            labelap.setText(ResManager.loadKDString("%s已完成数据全量同步，且同步完成后搜索对象未更新，无需重复同步。","ESSynErrorMsgPlugin_5","hrmp-hrss-formplugin",searchObjName));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // The string "confirm" lets the opening form tell a confirmation apart from other
            // closes.
            this.getView().returnDataToParent("confirm");
        }
    }

    /**
     * flag false hides buttoncancel and confirm and shows btnok, and true does the reverse; this
     * class only passes false.
     */
    private void visableControl(boolean flag){
        this.getView().setVisible(flag, "buttoncancel","confirm");
        this.getView().setVisible(!flag,"btnok");
    }
}
