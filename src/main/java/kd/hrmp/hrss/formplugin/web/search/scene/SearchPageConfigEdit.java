package kd.hrmp.hrss.formplugin.web.search.scene;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 搜索页面配置编辑插件
 *
 */
public class SearchPageConfigEdit extends HRDataBaseEdit {


    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        String fieldKey = propertyChangedArgs.getProperty().getName();
        if(HRStringUtils.equals("basedatafield",fieldKey)){
            // Only the first entry of the change set is read. The chosen basedata record's number
            // and name are copied into this form's own fields; clearing it clears them.
            Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
            DynamicObject baseDataField = (DynamicObject) newValue;
            this.setModelVal("number",baseDataField == null ? null : baseDataField.getString("number"));
            this.setModelVal("name",baseDataField == null ? null : baseDataField.getString("name"));
        }
    }


}
