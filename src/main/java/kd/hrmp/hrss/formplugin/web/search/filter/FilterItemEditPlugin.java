/*
 * Backs a dialog that edits one filter item and hands the result back to the form that opened it.
 * An existing item arrives as JSON in the filterItemInfo show parameter and fills the name,
 * number, description and filter-type fields. A filter type of "1" means the rule is a condition
 * expression kept in the conditionap control; any other type means a class path typed into the
 * classpath field. The condition control gets a tree of selectable parameters built from the type
 * and entityNumber show parameters, both when data is bound and again whenever the user switches
 * to type "1". On the enter operation the rule is validated or checked for presence, merged into a
 * FilterItemInfo and returned to the parent before the dialog closes.
 */
package kd.hrmp.hrss.formplugin.web.search.filter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.filter.control.Condition;
import kd.bos.ext.hr.ruleengine.constants.RuleConstants;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.OptUtils;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.hrmp.hrss.common.constants.search.filter.CustomFilterConstants;
import kd.hrmp.hrss.common.model.filter.FilterItemInfo;
import kd.hrmp.hrss.common.util.LocaleStringUtils;

public class FilterItemEditPlugin extends HRBaseDataCommonEdit implements RuleConstants, CustomFilterConstants{
    /**
     * Field whose value "1" selects a condition rule; any other value, including null, selects a
     * class path.
     */
    private static final String DATA_FILTER_TYPE = "datafiltertype";
    private static final String CLASS_PATH = "classpath";

    /**
     * Key of the Condition control that edits rule expressions; it is visible only while the
     * filter type is "1".
     */
    private static final String CONTROL_KEY = "conditionap";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The serialized item is present only when an existing item is opened; for a new item the
        // fields keep their form defaults.
        String filterItemInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("filterItemInfo");
        if(StringUtils.isNotEmpty(filterItemInfoStr)) {
            FilterItemInfo filterItemInfo = SerializationUtils.fromJsonString(filterItemInfoStr, FilterItemInfo.class);
            this.getModel().setValue("name", filterItemInfo.getName());
            this.getModel().setValue("description", filterItemInfo.getDescription());
            this.getModel().setValue("number", filterItemInfo.getNumber());
            this.getModel().setValue(DATA_FILTER_TYPE, filterItemInfo.getDateFilterType());
            String dateFilterType = filterItemInfo.getDateFilterType();
            // A class path is copied only for non-rule items, because for type "1" the stored rule
            // is a condition expression, which handlerData loads into the condition control
            // instead.
            if(!"1".equals(dateFilterType)) {
                this.getModel().setValue(CLASS_PATH, filterItemInfo.getFilterRule());
            }
        }
        // Runs after the fields are filled, so visibility follows the loaded type, or the form's
        // default type when no item was passed.
        this.showControl((String) this.getModel().getValue(DATA_FILTER_TYPE));

    }

    /**
     * Shows one of the two rule inputs: for "1" the condition control is visible and the class
     * path is hidden and optional; otherwise the class path is visible and mandatory, so the class
     * path is required only while it can be seen.
     */
    private void showControl(String dateFilterType) {
        boolean isRule = "1".equals(dateFilterType);
        this.getView().setVisible(!isRule, CLASS_PATH);
        this.getView().setVisible(isRule, CONTROL_KEY);
        TextEdit textEdit = (TextEdit) this.getControl(CLASS_PATH);
        textEdit.setMustInput(!isRule);
    }

    /**
     * 控件绑定数据过程事件之后，初始化控件数据
     * */
    @Override
    public void afterBindData(EventObject evt){
        super.afterBindData(evt);
        Condition condition = this.getConditionControl();
        // Unlike switchCondition, this path marks the payload with onlyUpdateWeb and hands it to
        // the control through setData rather than the client proxy.
        Map<String,Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put("onlyUpdateWeb","true");
        this.handlerData(data);
        condition.setData(data);
    }

    /**
     * 处理 Condition 控件初始化时的数据,针对取数规则的条件,以传入的type和entityNumber来判断params
     * */
    private void handlerData(Map<String, Object> data) {
        // With type "basedata" the tree holds one dynamic-object node for the passed entity, and
        // for entityNumber "abc" the default parameter becomes "basedata.abc.id", the id of the
        // single child that getBaseData builds; any other type string is itself the default
        // parameter key.
        String type =  (String) this.getView().getFormShowParameter().getCustomParam("type");
        if("basedata".equals(type)){
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
            data.put("param",getBaseData(entityNumber));
            data.put("defaultParam", "basedata." + entityNumber + ".id");
        } else {
            data.put("param",getBaseProp(type));
            data.put("defaultParam", type);
        }
        String filterItemInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("filterItemInfo");
        if(StringUtils.isNotEmpty(filterItemInfoStr)) {
            FilterItemInfo filterItemInfo = SerializationUtils.fromJsonString(filterItemInfoStr, FilterItemInfo.class);
            String dateFilterType = filterItemInfo.getDateFilterType();
            // Only rule-type items hold an expression for the condition control, so the stored
            // rule is both placed in the init data and set directly on the control.
            if("1".equals(dateFilterType)) {
                data.put("value",filterItemInfo.getFilterRule());
                Condition condition = this.getConditionControl();
                condition.setValue(filterItemInfo.getFilterRule());
            }
        }
    }


    /**
     * 切换为规则时，重新初始化条件控件
     * */
    private void switchCondition(){
        Map<String,Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put("initing","true");
        this.handlerData(data);
        data.put("comparisonOpt", OptUtils.getComparisonOperatorsMap());
        Map<String, String> conditionExpress = Maps.newHashMapWithExpectedSize(2);
        conditionExpress.put("value", "");
        data.put("conditionExpress", conditionExpress);
        data.put("containTarget",false);
        data.put("showValueType",false);
        data.put("showParam",false);
        data.put("ruleEngine",false);

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(CONTROL_KEY, "v", data);

    }

    /**
     * 操作之前事件,该接口在操作执行前触发。
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        // Only a successful enter operation is handled; other operations and failed ones leave the
        // dialog open and unchanged.
        if("enter".equals(operateKey) ) {
            if(!args.getOperationResult().isSuccess()){
                return;
            }
            String type = (String) this.getModel().getValue(DATA_FILTER_TYPE);
            String filter;
            if("1".equals(type)){
                // 选取表达式的校验
                Condition condition = (Condition) this.getControl(CONTROL_KEY);
                filter = condition.getValue();
                RuleValidateInfo conditionInfo = RuleValidateUtil.validCondition(filter);
                if(!conditionInfo.isSuccess()){
                    StringBuilder errorMsg = new StringBuilder();
                    for(String msg : conditionInfo.getMsgList()){
                        errorMsg.append(msg).append(',');
                    }
                    this.getView().showTipNotification(errorMsg.substring(0,errorMsg.length() - 1));
                    return;

                }
            }else{
                // Class-path items only need a non-empty value; the path itself is not checked.
                filter = (String) this.getModel().getValue(CLASS_PATH);
                if(StringUtils.isEmpty(filter)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写“类路径”。","FilterItemEditPlugin_2","hrmp-hrss-formplugin",new Object[]{}));
                    return;
                }

            }

            String filterItemInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("filterItemInfo");
            FilterItemInfo info;
            // Starting from the deserialized original keeps any FilterItemInfo fields that are not
            // set below, while a new item starts empty.
            if(StringUtils.isNotEmpty(filterItemInfoStr)) {
                info = SerializationUtils.fromJsonString(filterItemInfoStr, FilterItemInfo.class);
            }else{
                info = new FilterItemInfo();
            }
            info.setNumber((String) this.getModel().getValue("number"));
            // Name and description are converted with LocaleStringUtils before storing, and the
            // filter rule is whichever value the branch above chose.
            info.setName(LocaleStringUtils.getLocaleString(this.getModel().getValue("name")));
            info.setDateFilterType((String) this.getModel().getValue(DATA_FILTER_TYPE));
            info.setDescription(LocaleStringUtils.getLocaleString(this.getModel().getValue("description")));
            info.setFilterRule(filter);
            // The parent receives the FilterItemInfo object itself, and only then is the dialog
            // closed.
            this.getView().returnDataToParent(info);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args){
        String name = args.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeSet = args.getChangeSet()[0];
        if(DATA_FILTER_TYPE.equals(name)){
            String dateFilterType = (String) changeSet.getNewValue();
            this.showControl(dateFilterType);
            // Every type change updates visibility, but only a switch to "1" rebuilds the
            // condition control; switching away leaves its contents in place.
            if("1".equals(dateFilterType)){
                // 切换为规则时需要重新初始化
                this.switchCondition();
            }
        }else  if(HRStringUtils.equals("ruledate",name)) {
            // A cleared date is ignored; otherwise it is formatted with the pattern cached under
            // ruleDateFormat and passed to the condition control.
            Date newData = (Date) changeSet.getNewValue();
            if(null == newData){
                return ;
            }
            String dateFormat = this.getView().getPageCache().get("ruleDateFormat");
            String date = HRDateTimeUtils.format(newData,dateFormat);
            Condition condition = this.getConditionControl();
            condition.setDate(date);
        }
    }
    private Condition getConditionControl(){
        return (Condition)this.getView().getControl(CONTROL_KEY);
    }

    /**
     * Builds a one-node tree labelled with the localised basic-properties text, whose children
     * value is a JSON array string with one level-2 entry. Type "number" gives id number and
     * "amount" gives id amount, both typed number; any other type, including null, gives a date
     * entry with pattern yyyy-MM-dd. Names and texts are empty because name is always the empty
     * string.
     */
    private List<Map<String, String>> getBaseProp(String type) {
        List<Map<String, String>> paramData=Lists.newArrayListWithCapacity(10);
        Map<String, String> param=Maps.newHashMapWithExpectedSize(2);
        
        param.put("text", ResManager.loadKDString("基本属性","FilterItemEditPlugin_1","hrmp-hrss-formplugin",new Object[]{}));
        param.put("level","1");
        String name = "";
        if("number".equals(type)){
            param.put("children","[{\"number\":\"number\",\"dateFormat\":\"\",\"level\":\"2\",\"name\":\""+name+"\",\"id\":\"number\",\"text\":\""+name+"\",\"type\":\"number\",\"typeDetail\":\"number\"}]");
        } else if("amount".equals(type)) {
            param.put("children","[{\"number\":\"amount\",\"dateFormat\":\"\",\"level\":\"2\",\"name\":\""+name+"\",\"id\":\"amount\",\"text\":\""+name+"\",\"type\":\"number\",\"typeDetail\":\"number\"}]");
        } else {
            param.put("children", "[{\"number\":\"date\",\"dateFormat\":\"yyyy-MM-dd\",\"level\":\"2\",\"name\":\"" + name +"\",\"id\":\"date\",\"text\":\"" + name +"\",\"type\":\"date\",\"typeDetail\":\"date\"}]");
        }
        paramData.add(param);
        return paramData;
    }

    /**
     * Same shape as getBaseProp with an empty label; its single child is a dynamicObject on
     * entityNumber, so for "abc" both id and number are "basedata.abc.id", matching the
     * defaultParam set in handlerData.
     */
    private List<Map<String, String>> getBaseData(String entityNumber){
        List<Map<String,String>> paramData = Lists.newArrayListWithCapacity(10);
        Map<String, String> param = Maps.newHashMapWithExpectedSize(2);
        String name="";
        param.put("text","");
        param.put("level","1");
        param.put("children","[{\"level\":\"2\",\"entityNumber\":\""+entityNumber+"\",\"multiple\":\"2\",\"type\":\"dynamicObject\",\"typeDetail\":\"dynamicObject\",\"number\":\"basedata."+entityNumber+".id\",\"name\":\""+name+"\",\"id\":\"basedata."+entityNumber+".id\",\"text\":\""+name+"\",\"category\":\"\"}]");
        paramData.add(param);
        return paramData;
    }

    @Override
    protected List<String> getUnCheckField() {
        // Appends this form's own fields, including the conditional classpath and the ruledate
        // field, to whatever list the parent returns.
        List<String> uncheckFieldList = super.getUnCheckField();
        uncheckFieldList.add("name");
        uncheckFieldList.add("number");
        uncheckFieldList.add("description");
        uncheckFieldList.add(CLASS_PATH);
        uncheckFieldList.add(DATA_FILTER_TYPE);
        uncheckFieldList.add("ruledate");
        return uncheckFieldList;
    }
}
