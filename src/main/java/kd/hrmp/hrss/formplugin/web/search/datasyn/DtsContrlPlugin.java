/*
 * Button handler that reads the mapping rule, the comma-separated entity numbers and the business
 * type from the form, always passing "hr" as the fixed app value. stopsync hands the whole entity
 * string to DtsService.deleteDtsConfig, while pusstop disables the DTS configuration of each
 * entity number in turn through the default DtsConfigOperator. Both then show a success
 * notification.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import java.util.EventObject;

import kd.bos.dts.configoperator.DtsConfigOperator;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hrss.business.domain.search.service.datasync.DtsService;

public class DtsContrlPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"pusstop"});
        this.addClickListeners(new String[]{"startsync"});
        this.addClickListeners(new String[]{"stopsync"});
    }

    @Override
    public void click(EventObject evt) {
        Control cont = (Control)evt.getSource();
        String key = cont.getKey();
        //获取数据映射名称
        String mappingRule = (String) this.getModel().getValue("mappingrule");
        //需要同步的实体对象的number
        String entityNumbers = (String) this.getModel().getValue("entitynumber");
        //同步类型
        String businessType = (String) this.getModel().getValue("businesstype");

        if(key.equals("stopsync")){
            // Receives the comma-joined entity string as is, unlike the pusstop branch, which
            // splits it.
            DtsService.deleteDtsConfig(entityNumbers, businessType, "hr", mappingRule);
            getView().showSuccessNotification("success");
        } else if (key.equals("pusstop")){

            // For "a,b" the loop makes two disable calls, for "a" and "b"; parts are not trimmed,
            // so "a, b" yields " b". entitynumber must not be null here.
            String[] entityNumberArr = entityNumbers.split(",");
            DtsConfigOperator dtsConfigOperator = DtsConfigOperatorFactory.getDefault();
            for (String entityNumber : entityNumberArr) {
                dtsConfigOperator.disableDtsConfig(entityNumber, businessType, "hr", mappingRule);
            }
            getView().showSuccessNotification("success");

        }
    }
}
