/*
 * Keeps the bosgpt and purchasegpt fields visible only while enablegpt is true. The rule is
 * applied once before data binding and again each time enablegpt changes.
 */
package kd.hrmp.hrss.formplugin.web.search;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class GptConfigPlugin extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The Boolean is unboxed in the if, so a null enablegpt would throw a
        // NullPointerException.
        Boolean enablegpt = (Boolean)getModelVal("enablegpt");
        if(enablegpt){
            getView().setVisible(Boolean.TRUE,"bosgpt","purchasegpt");
        }else{
            getView().setVisible(Boolean.FALSE,"bosgpt","purchasegpt");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        // Changes to other fields only reach the base class.
        if (HRStringUtils.equals("enablegpt", fieldKey)) {
            Boolean enablegpt = (Boolean)getModelVal("enablegpt");
            if(enablegpt){
                getView().setVisible(Boolean.TRUE,"bosgpt","purchasegpt");
            }else{
                getView().setVisible(Boolean.FALSE,"bosgpt","purchasegpt");
            }
        }
    }
}
