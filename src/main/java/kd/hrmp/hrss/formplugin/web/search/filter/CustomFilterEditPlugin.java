/*
 * Edits a custom filter made of a list of filter items. Each item is added or edited in a modal
 * filter-item form and written back into a row of entryentity. The add button and a click on a
 * row's hyperlink both open that form through openFilterItem. The form passes the chosen type, the
 * basedata entity number when the type is basedata, and, when editing, the row's values as JSON.
 * closedCallBack receives the returned FilterItemInfo and addEntry either overwrites the row named
 * by its seq or appends a new one. Changing the type removes all existing rows.
 */
package kd.hrmp.hrss.formplugin.web.search.filter;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hrss.common.constants.search.filter.CustomFilterConstants;
import kd.hrmp.hrss.common.model.filter.FilterItemInfo;
import kd.hrmp.hrss.common.util.LocaleStringUtils;
import kd.hrmp.hrss.common.util.RulePreviewUtil;

/**
 * 自定义取数条件编辑插件
 */
public class CustomFilterEditPlugin extends HRDataBaseEdit implements HyperLinkClickListener, CustomFilterConstants, BeforeF7SelectListener {

    /**
     * This is the toolbar item key of the add button inside advcontoolbarap.
     */
    private static final String OP_ADD_ITEM = "additem";
    /**
     * This action id links the modal opened by openFilterItem to the handling in closedCallBack.
     */
    private static final String FILTER_ITEM_CALLBACK = "filterItemCallBack";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        EntryGrid grid = this.getControl("entryentity");
        grid.addHyperClickListener(this);

        BasedataEdit basedataEdit = this.getControl("basedata");
        basedataEdit.addBeforeF7SelectListener(this);

        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterLoadData(EventObject evt) {
        super.afterLoadData(evt);
        DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
        if (null != coll) {
            for (DynamicObject dy : coll) {
                // Only rows whose filter type is "1" get a readable preview of their rule. The
                // model is then marked unchanged, so this derived value does not count as a user
                // edit.
                if ("1".equals(dy.getString("filtertype"))) {
                    dy.set("displayrule", RulePreviewUtil.getConditionPreviewStr(dy.getString("filterrule")));
                }
            }
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        if (HRStringUtils.equals("type", key)) {
            String type = (String) args.getChangeSet()[0].getNewValue();
            BasedataEdit basedataEdit = this.getControl("basedata");
            if ("basedata".equals(type)) {
                basedataEdit.setMustInput(Boolean.TRUE);
            } else {
                basedataEdit.setMustInput(Boolean.FALSE);
            }
            // All rows are removed on every type change, including a switch from one non-basedata
            // type to another.
            this.getModel().deleteEntryData("entryentity");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (OP_ADD_ITEM.equals(evt.getItemKey())) {
            String type = (String) this.getModel().getValue("type");
            if (StringUtils.isEmpty(type)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“适用类型”。", "CustomFilterEditPlugin_1", "hrmp-hrss-formplugin", new Object[0]));
                return;
            }
            // With the basedata type, a base data record must already be chosen, because
            // openFilterItem reads its number without checking for null.
            if ("basedata".equals(type)) {
                DynamicObject basedata = (DynamicObject) this.getModel().getValue("basedata");
                if (null == basedata) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“基础资料”。", "CustomFilterEditPlugin_2", "hrmp-hrss-formplugin", new Object[0]));
                    return;
                }
            }
            openFilterItem(null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // A null return value, as when the modal is closed without confirming, adds nothing.
        if (HRStringUtils.equals(actionId, FILTER_ITEM_CALLBACK) && null != evt.getReturnData()) {
            FilterItemInfo filterItemInfo = (FilterItemInfo) evt.getReturnData();
            addEntry(filterItemInfo);
        }
    }

    private void addEntry(FilterItemInfo filterItemInfo) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        String entryName = "entryentity";
        // The seq is 1-based, as read from the row in dy2Info, so seq 3 overwrites row index 2. A
        // seq of 0 appends a new row.
        if (0 != filterItemInfo.getSeq()) {
            setEntry(model, filterItemInfo, filterItemInfo.getSeq() - 1);
        } else {
            int idx = model.createNewEntryRow(entryName);
            setEntry(model, filterItemInfo, idx);
        }

        // The values are set between beginInit and endInit. updateView is then called on the grid
        // so the written rows are shown.
        model.endInit();
        this.getView().updateView(entryName);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The clicked row is converted to a FilterItemInfo that carries its seq. This lets the
        // returned item overwrite the same row rather than add a new one.
        DynamicObject dy = this.getModel().getEntryEntity("entryentity").get(evt.getRowIndex());

        FilterItemInfo info = new FilterItemInfo();
        dy2Info(dy, info);
        openFilterItem(info);
    }

    private void openFilterItem(FilterItemInfo filterItemInfo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrss_filteritem");
        String type = (String) this.getModel().getValue("type");
        parameter.setCustomParam("type", type);
        // This expects basedata to be filled whenever the type is basedata. The hyperlink path
        // calls this method without the check that itemClick makes.
        if ("basedata".equals(type)) {
            DynamicObject basedata = (DynamicObject) this.getModel().getValue("basedata");
            parameter.setCustomParam("entityNumber", basedata.getString("number"));
        }
        if (null != filterItemInfo) {
            parameter.setCustomParam("filterItemInfo", SerializationUtils.toJsonString(filterItemInfo));
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, FILTER_ITEM_CALLBACK));
        this.getView().showForm(parameter);
    }

    private void setEntry(AbstractFormDataModel model, FilterItemInfo filterItemInfo, int idx) {
        model.setValue("filternumber", filterItemInfo.getNumber(), idx);
        model.setValue("filtername", filterItemInfo.getName(), idx);
        model.setValue("filtertype", filterItemInfo.getDateFilterType(), idx);
        // Rule and description are saved for every item, but displayrule is only computed for
        // filter type "1". This matches afterLoadData.
        if ("1".equals(filterItemInfo.getDateFilterType())) {
            model.setValue("displayrule", RulePreviewUtil.getConditionPreviewStr(filterItemInfo.getFilterRule()), idx);
        }
        model.setValue("filterrule", filterItemInfo.getFilterRule(), idx);
        model.setValue("filterdescription", filterItemInfo.getDescription(), idx);
    }

    private void dy2Info(DynamicObject dy, FilterItemInfo filterItemInfo) {
        filterItemInfo.setSeq(dy.getInt("seq"));
        filterItemInfo.setNumber(dy.getString("filternumber"));
        // Name and description are passed through LocaleStringUtils before being placed in the
        // item sent to the modal.
        filterItemInfo.setName(LocaleStringUtils.getLocaleString(dy.get("filtername")));
        filterItemInfo.setFilterRule(dy.getString("filterrule"));
        filterItemInfo.setDateFilterType(dy.getString("filtertype"));
        filterItemInfo.setDescription(LocaleStringUtils.getLocaleString(dy.get("filterdescription")));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        if (HRStringUtils.equals(propertyName, "basedata")) {
            // The base data picker receives every HR app id plus two fixed ids, serialized to JSON
            // under bizappids, along with a fixed extCloudId.
            Set<String> appSet = HRAppServiceHelper.getAllHRAppIds();
            appSet.add("83bfebc8000037ac");
            appSet.add("0efa1992000000ac");
            evt.getFormShowParameter().setCustomParam("bizappids", SerializationUtils.toJsonString(appSet));
            evt.getFormShowParameter().setCustomParam("extCloudId", "0QLCSO6KKZC9");
        }
    }
}
