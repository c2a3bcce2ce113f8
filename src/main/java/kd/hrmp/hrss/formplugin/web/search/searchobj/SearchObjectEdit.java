/*
 * Edit plugin for a custom search object that walks the user through the tabs of "tabap",
 * including "definefield" and "filterdata", using nextstep and laststep. Most of the work is
 * delegated to six processor objects. Custom control events, child form callbacks and message box
 * answers are routed to them by event name, action id or callback id. State shared between steps
 * is kept in the page cache, for example "isNew", "initCompleted", "joinEntities", "queryFields",
 * "entityRelations" and "dataSyncIsConfirm". A save validates the field definitions and passes the
 * cached JSON to the save operation as variables. On success it generates an ES sync scheme for
 * new or sync-confirmed records, and it logs preset data changes.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.filter.control.HRFilter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hrss.business.domain.search.service.ESSynSchemeConfigHelp;
import kd.hrmp.hrss.business.preset.PresetDataChangedService;
import kd.hrmp.hrss.common.constants.search.searchobj.SearchObjectConstants;
import kd.hrmp.hrss.formplugin.web.search.searchobj.processor.SearchObjCommonProcessor;
import kd.hrmp.hrss.formplugin.web.search.searchobj.processor.SearchObjDataProcessor;
import kd.hrmp.hrss.formplugin.web.search.searchobj.processor.SearchObjEntityProcessor;
import kd.hrmp.hrss.formplugin.web.search.searchobj.processor.SearchObjFieldProcessor;
import kd.hrmp.hrss.formplugin.web.search.searchobj.processor.SearchObjFormProcessor;
import kd.hrmp.hrss.formplugin.web.search.searchobj.processor.SearchObjInitProcessor;

/**
 * 自定义搜索对象Edit控制类
 */
public class SearchObjectEdit extends HRDataBaseEdit implements SearchObjectConstants {

    /**
     * Each processor is built with this plugin, so all of them act on the same view, model and
     * page cache.
     */
    private final SearchObjCommonProcessor commonProcessor = new SearchObjCommonProcessor(this);
    private final SearchObjInitProcessor initProcessor = new SearchObjInitProcessor(this);
    private final SearchObjEntityProcessor entityProcessor = new SearchObjEntityProcessor(this);
    private final SearchObjFieldProcessor fieldProcessor = new SearchObjFieldProcessor(this);
    private final SearchObjDataProcessor dataProcessor = new SearchObjDataProcessor(this);
    private final SearchObjFormProcessor formProcessor = new SearchObjFormProcessor(this);

    /**
     * 数据实体的值改变事件回调，将规则日期同步到数据过滤控件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        // "ruledate" is used only as a transient input: a non-null date is copied to the filter
        // control as "yyyy-MM-dd", and then the field is cleared.
        if (HRStringUtils.equals("ruledate", key)) {
            Date newData = (Date) args.getChangeSet()[0].getNewValue();
            if (null == newData) {
                return;
            }
            String data = HRDateTimeUtils.format(newData, "yyyy-MM-dd");
            this.getHRFilter().setDate(data);
            // Clearing the field fires propertyChanged again, and that second call stops at the
            // null check above.
            this.getModel().setValue("ruledate", null);
        }
    }

    /**
     * 获取数据过滤控件
     */
    public HRFilter getHRFilter() {
        return this.getControl("hrfilterap");
    }

    /**
     * 自定义控件回调控制类
     */
    public void customEvent(CustomEventArgs args) {
        // Event names come from the custom control; names not matched here are ignored.
        if (HRStringUtils.equals(args.getEventName(), "dragEntity")) {
            entityProcessor.dragEntity(args);
        } else if (HRStringUtils.equals(args.getEventName(), "clickRelevance")) {
            entityProcessor.clickRelevance(args);
        } else if (HRStringUtils.equals(args.getEventName(), "delEntity")) {
            entityProcessor.delEntity(args);
        } else if (HRStringUtils.equals(args.getEventName(), "modifyFieldName")) {
            fieldProcessor.openModifyFieldPage(args);
        } else if (HRStringUtils.equals(args.getEventName(), "getAllData")) {
            dataProcessor.getAllData(args);
        } else if (HRStringUtils.equals(args.getEventName(), "setSearchLabel")) {
            // 设置可搜索标签
            formProcessor.openConfigSearchTargetPage();
        }
    }

    /**
     * 数据加载事件
     */
    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        initProcessor.initData();
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        //隐藏上一步按钮和保存按钮
        this.getView().setVisible(Boolean.FALSE, "laststepbtn", "bar_save");
        // An id of null or 0 means the record has never been saved. "isNew" then makes the first
        // successful save generate the ES sync scheme even without a sync confirmation.
        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id == 0L) {
            getView().getPageCache().put("isNew", "true");
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        Tab tab = this.getView().getControl("tabap");
        // The target tab is worked out from the current tab before the click goes further, and
        // every branch below compares against it.
        String nextTab = formProcessor.getNextTab(tab);
        if (HRStringUtils.equals(evt.getOperationKey(), "nextstep")){
            //校验编码信息
            boolean numberValid = dataProcessor.validateNumber(nextTab);
            // An invalid code cancels the click, and none of the tab loading below runs.
            if (!numberValid){
                this.getView().showTipNotification(ResManager.loadKDString("编码仅支持字母、数字和下划线。", "SearchObjectEdit_3",
                        "hrmp-hrss-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The custom control is fully initialised only while "initCompleted" is not "1". Later
            // visits to "definefield" only send the step 2 flag.
            String initCompleted = this.getPageCache().get("initCompleted");
            if (HRStringUtils.equals(nextTab, "definefield") && !HRStringUtils.equals(initCompleted, "1")) {
                // 进入字段定义页签后加载面板数据、下拉树、字段树
                initProcessor.initCustomControl();
            } else if (nextTab.equals("definefield")) {
                // 向后台发送数据隔离标识
                formProcessor.sendFlagForToStep2();
            }
        }
        // Moving into "filterdata" through nextstep or save cancels the click itself. A loading
        // mask is shown, and the operation key and target tab are sent to the client through
        // sendFlagForGetAllData.
        if ((HRStringUtils.equals(evt.getOperationKey(), "nextstep") && HRStringUtils.equals(nextTab, "filterdata"))
                || (HRStringUtils.equals(evt.getOperationKey(), "save") && HRStringUtils.equals(nextTab, "filterdata"))) {
            this.getView().showLoading(new LocaleString(
                    ResManager.loadKDString("加载中，请稍候。", "SearchObjectEdit_2",
                            "hrmp-hrss-formplugin", new Object[0])));
            evt.setCancel(true);
            // 向后台发送初始化数据标识
            formProcessor.sendFlagForGetAllData(evt.getOperationKey(), nextTab);
        }
    }

    /**
     * 在操作执行之前触发
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        Tab tab = this.getView().getControl("tabap");

        // Only save, laststep and nextstep get pre-checks; every other operation passes through
        // unchanged.
        switch (operateKey) {
            // 提交前校验
            case "save":
                beforeSave(tab, args, operate);
                break;
            case "laststep":
                beforeLastStepOption(tab);
                break;
            case "nextstep":
                beforeNextStepOption(tab, args);
                break;
            default:
                break;
        }
    }

    /**
     * 操作执行之后触发的事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRStringUtils.equals(args.getOperateKey(), "save")) {
            this.getView().hideLoading();
            OperationResult operationResult = args.getOperationResult();
            // The scheme is generated only for a successful save that the user confirmed for data
            // sync, or for a record that was new when it was loaded.
            String dataSyncIsConfirm = this.getView().getPageCache().get("dataSyncIsConfirm");
            boolean isNewSave = HRStringUtils.equals(this.getPageCache().get("isNew"), "true");
            if (operationResult.isSuccess() &&
                    (HRStringUtils.equals(dataSyncIsConfirm, "true") || isNewSave)) {
                // 生成搜索数据同步方案
                ESSynSchemeConfigHelp.getInstance().generESSynScheme((Long) args.getOperationResult().getSuccessPkIds().get(0));
                // Once saved, the record is no longer new.
                this.getPageCache().remove("isNew");
            }
            // Runs whatever the save result was; it acts only on the step change flags in the
            // cache.
            saveIsChangeLog();
        } else if (HRStringUtils.equals(args.getOperateKey(), "nextstep")) {
            afterNextStepOption(args);
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                // After a successful step, status is set to "A" and the model is marked unchanged,
                // so moving between steps does not count as an unsaved edit.
                this.getModel().setValue("status", "A");
                this.getModel().setDataChanged(false);
            }
        }
        String pageStatus = this.getPageCache().get("pageStatus");
        // In view status the save button is hidden again, even after the step logic has changed
        // button visibility.
        if (HRStringUtils.equals(pageStatus, OperationStatus.VIEW.toString())) {
            this.getView().setVisible(Boolean.FALSE, "bar_save");
        }
    }

    private void saveIsChangeLog() {
        // 预设数据有变更时记录变更
        String isStepFirThrChange = this.getView().getPageCache().get("searchObjFirThrChange");
        String isStepSecChange = this.getView().getPageCache().get("searchObjSecondChange");
        // If either the step 1/3 flag or the step 2 flag is "true", the current data entity is
        // recorded as changed preset data. If neither is set, nothing is logged.
        if ("true".equals(isStepFirThrChange) || "true".equals(isStepSecChange)) {
            PresetDataChangedService.doPresetDataChanged(this.getModel().getDataEntity());
        }
    }

    /**
     * 子页面关闭回调方法
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // Each action id matches one child form. Null return data, meaning it was closed without
        // returning anything, is ignored, except for the sync confirmation dialog, which hands
        // back an operation key.
        if (HRStringUtils.equals("hbp_setentityrelation", event.getActionId()) && returnData != null) {
            //更新实体间关联信息
            entityProcessor.updateEntityRelation(returnData);

        } else if (HRStringUtils.equals("hbp_modifyfieldname", event.getActionId()) && returnData != null) {
            //修改字段名称后更新模型
            fieldProcessor.setFieldNewName(returnData);

        } else if (HRStringUtils.equals("hrss_searchconfigtarget", event.getActionId()) && returnData != null) {
            //设置可搜索标签后更新模型
            entityProcessor.setEntitySearchTarget((List<String>) returnData);

        } else if (HRStringUtils.equals("showConfirmReStartDataSync", event.getActionId())) {
            dataProcessor.handleReStartDataSyncCloseCallBack((String) event.getReturnData());
        }
    }

    /**
     * 删除关联实体和字段逻辑回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only the two delete callbacks are handled, and only a Yes answer runs the deletion.
        int result = event.getResult().getValue();
        if (HRStringUtils.equals(event.getCallBackId(), "deleteMainEntity") ||
                HRStringUtils.equals(event.getCallBackId(), "deleteEntity")) {
            if (result == MessageBoxResult.Yes.getValue()) {
                //执行删除
                entityProcessor.deleteEntityCustomEvent();
            }
            // 删除缓存的,相关计算字段数量信息
            this.getPageCache().remove("delRefCalculateFieldNums");
        }
    }

    /**
     * 提交前校验
     */
    private void beforeSave(Tab tab, BeforeDoOperationEventArgs args, AbstractOperate operate) {
        // Field definitions are checked and completed only when saving from "definefield". A
        // failed check hides the loading mask and cancels the save.
        if (HRStringUtils.equals(tab.getCurrentTab(), "definefield")) {
            if (!dataProcessor.validateFieldDefineData()) {
                this.getView().hideLoading();
                args.setCancel(true);
                return;
            }
            // 设置码表字段的idfield
            fieldProcessor.setBaseDataIdFields();
            // 设置数据类型子类型
            fieldProcessor.setFieldComplexType();
            // 设置字段控件类型
            fieldProcessor.setFieldControlType();
        }

        // If this cancels the save, the cached definitions below are never passed to the
        // operation.
        if (dataProcessor.isDataChangedAndCancelSave()) {
            args.setCancel(true);
            return;
        }

        // The save operation receives the entity, field and relation definitions from the page
        // cache as option variables. A key that was never cached passes null.
        String joinEntities = this.getPageCache().get("joinEntities");
        String queryFields = this.getPageCache().get("queryFields");
        String entityRelations = this.getPageCache().get("entityRelations");
        operate.getOption().setVariableValue("joinEntities", joinEntities);
        operate.getOption().setVariableValue("queryFields", queryFields);
        operate.getOption().setVariableValue("entityRelations", entityRelations);
        // 数据过滤
        this.getModel().setValue("datafilter", this.getHRFilter().getValue());

        // 是否数据改变修改标识
        dataProcessor.checkValueModify();
    }

    /**
     * 上一步操作之前事件
     */
    private void beforeLastStepOption(Tab tab) {
        // When leaving "filterdata", the filter is stored first. The custom control is then sent
        // the field aliases the filter uses, through the "updateFilterFieldAliasList" method.
        if ("filterdata".equals(tab.getCurrentTab())) {
            this.getModel().setValue("datafilter", this.getHRFilter().getValue());
            // 筛选字段名
            List<String> dataFilterRefFieldAlias = commonProcessor.getDataFilterRefFieldAlias();
            CustomControl customcontrol = this.getView().getControl("customcontrolap");
            Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
            dataMap.put("method", "updateFilterFieldAliasList");
            dataMap.put("filterFieldAliasList", dataFilterRefFieldAlias);
            customcontrol.setData(dataMap);
        }
        String lastTab = formProcessor.getLastTab(tab);
        // A null previous tab means the first tab is already active. The current tab stays, and
        // only the button visibility is refreshed for it.
        if (lastTab != null) {
            tab.activeTab(lastTab);
        } else {
            lastTab = tab.getCurrentTab();
        }
        // 设置操作按钮可见性
        formProcessor.setVisibleForBtn(lastTab, this.getView());
    }

    /**
     * 下一步操作之前事件
     */
    private void beforeNextStepOption(Tab tab, BeforeDoOperationEventArgs args) {
        String nextTab = formProcessor.getNextTab(tab);
        if (nextTab != null) {
            // Entering "filterdata" requires valid field definitions. If they are valid, the
            // complex type, control type and base data id fields are filled in before the
            // operation runs.
            if (nextTab.equals("filterdata") && !dataProcessor.validateFieldDefineData()) {
                args.setCancel(true);
                this.getView().hideLoading();
                return;
            } else if (nextTab.equals("filterdata")) {
                // 设置数据类型子类型
                fieldProcessor.setFieldComplexType();
                // 设置字段控件类型
                fieldProcessor.setFieldControlType();
                // 设置码表字段的idfield
                fieldProcessor.setBaseDataIdFields();
            }
        }
    }

    /**
     * 下一步事件之后
     */
    private void afterNextStepOption(AfterDoOperationEventArgs args) {
        // The tab switch happens only after a successful nextstep. A failure takes the else
        // branch, which only cleans up.
        if (args.getOperationResult().isSuccess()) {
            Tab tab = this.getView().getControl("tabap");
            String nextTab = formProcessor.getNextTab(tab);
            if (HRStringUtils.equals(nextTab, "filterdata")) {
                // The field definitions are checked again here. If they are invalid, the mask is
                // hidden and the current tab stays as it is.
                if (!dataProcessor.validateFieldDefineData()){
                    this.getView().hideLoading();
                    return;
                }
            }
            // With no next tab, the current tab is kept, and button visibility is computed for it.
            if (nextTab != null) {
                tab.activeTab(nextTab);
            } else {
                nextTab = tab.getCurrentTab();
            }
            // 界面按钮可见控制
            formProcessor.setVisibleForBtn(nextTab, this.getView());
            // Both "definefield" and "filterdata" initialise the data filter and preview panel
            // when they are entered.
            if (nextTab.equals("definefield") || nextTab.equals("filterdata")) {
                // 在定义字段面板初始化 数据过滤和预览面板
                initProcessor.initDataFilter();
            }
            this.getView().hideLoading();
        } else {
            Tab tab = this.getView().getControl("tabap");
            String nextTab = formProcessor.getNextTab(tab);
            // After a failed move into "definefield", these cache entries are removed so that the
            // next click rebuilds the custom control and field tree.
            if (HRStringUtils.equals(nextTab, "definefield")) {
                // 清空缓存
                this.getPageCache().remove("initCompleted");
                this.getPageCache().remove("allFieldTreeNodes");
            }
            this.getView().hideLoading();
        }
    }
}
