/*
 * Demo form plugin that, on the do_sync or donothing operation, calls the hrss IHRSSGptService
 * through HRMServiceHelper and writes the response into the result and hrssresult fields. result
 * receives only the response data and hrssresult the whole response, each serialized to JSON. For
 * donothing, the userepo field picks which service method runs and which prompt ids are passed.
 * propertyChanged shows promptid2 only while userepo is "2", the same value that makes
 * beforeDoOperation read promptid2.
 */
package kd.hrmp.hrss.formplugin.web.demo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 标签场景的演示插件，不用理解和实现，
 */
@ExcludeFromJacocoGeneratedReport
public class LabelDemoPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to AbstractOperate, so every operation reaching this plugin
        // is expected to be one.
        AbstractOperate op = (AbstractOperate) args.getSource();

        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "do_sync")) {
            // 向GPT上传标签仓库数据
            HrApiResponse<String> resp = (HrApiResponse<String>) HRMServiceHelper.invokeHRMPService("hrss", "IHRSSGptService", "syncLabelToGPT", new Object[]{1000});
            getModel().setValue("result", SerializationUtils.toJsonString(resp.getData()));
            getModel().setValue("hrssresult", SerializationUtils.toJsonString(resp));

        } else if (HRStringUtils.equals(operateKey, "donothing")) {
            DynamicObject curObj = getModel().getDataEntity();
            DynamicObject prompt = curObj.getDynamicObject("promptid");
            // promptid is dereferenced with no check, so it must be filled before donothing runs.
            long prId = prompt.getLong("id");
            String input = curObj.getString("input");
            String useRepo = curObj.getString("userepo");
            HrApiResponse<String> resp;

            // 根据不同的标签仓库配置，调用对应的识别服务
            if ("1".equals(useRepo)) {
                // userepo "1" calls getLabelRelInfoByRepo with one prompt id, "2" calls
                // getLabelRelInfoByParamTwice with both ids, and any other value, null included,
                // falls to getLabelRelInfoByParam.
                resp = (HrApiResponse<String>) HRMServiceHelper.invokeHRMPService("hrss", "IHRSSGptService", "getLabelRelInfoByRepo", new Object[]{input, prId});
            } else if ("2".equals(useRepo)) {
                DynamicObject prompt2 = curObj.getDynamicObject("promptid2");
                long prId2 = prompt2.getLong("id");
                resp = (HrApiResponse<String>) HRMServiceHelper.invokeHRMPService("hrss", "IHRSSGptService", "getLabelRelInfoByParamTwice", new Object[]{input, prId, prId2});
            } else {
                resp = (HrApiResponse<String>) HRMServiceHelper.invokeHRMPService("hrss", "IHRSSGptService", "getLabelRelInfoByParam", new Object[]{input, prId});
            }
            getModel().setValue("result", SerializationUtils.toJsonString(resp.getData()));
            getModel().setValue("hrssresult", SerializationUtils.toJsonString(resp));

        }
    }

    public void propertyChanged(PropertyChangedArgs pca) {
        // Only the first entry of the change set is read.
        ChangeData change = pca.getChangeSet()[0];
        if (pca.getProperty().getName().equals("userepo")) {
            if ("2".equals(change.getNewValue())) {
                getView().setVisible(true, "promptid2");
            } else {
                getView().setVisible(false, "promptid2");
            }
            // Refreshes promptid2 on the client after its visibility changes.
            getView().updateView("promptid2");
        }
    }

}
