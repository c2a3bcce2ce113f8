/*
 * Runs the list page of ES data-sync schemes. It blocks task creation until the environment and
 * the scheme's existing records allow it, opens the sync-record, ES-config and record-history
 * forms, and starts an immediate full sync on a background thread. A new task goes through
 * afterDoOperation, which opens the sync-record form. That form's close callback caches the new
 * record id and asks for confirmation, and confirmCallBack then either starts the sync or deletes
 * the record. beforeBindData fills processDataMap with each scheme's latest sync record, and
 * packageData reads it to fill each row's status column.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hrss.business.domain.search.service.ESSynSchemeConfigHelp;
import kd.hrmp.hrss.business.domain.search.service.common.DataSyncCheckUtil;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjDataSyncService;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjSyncConfService;

public class ESSynSchemeListPlugin extends HRDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(ESSynSchemeListPlugin.class);

    /**
     * 同步异常
     */
    private static final String SYNSTATUS_EXCEPTION = "5";
    /**
     * Latest sync record per scheme id. beforeBindData rebuilds it and packageData reads it, so it
     * must be filled before rows are formatted. Records without a scheme are stored under key 0.
     */
    private Map<Long, DynamicObject> processDataMap = new HashMap<>();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Only createsyntask is checked here; every other operation passes through unchanged. The
        // three failure branches cancel when DTS is off or the ES service is not configured, so
        // both must hold before the record checks run.
        if (HRStringUtils.equals(formOperate.getOperateKey(), "createsyntask")) {
            // 当配置了dts，但是未配置es_service时
            boolean dtsEnable = DataSyncCheckUtil.dtsEnable();
            boolean esConfig = DataSyncCheckUtil.esServiceConfig();
            if (dtsEnable && !esConfig){
                getView().showTipNotification(ResManager.loadKDString("请配置ES环境后，再执行数据同步。", "ESSynSchemeListPlugin_0", "hrmp-hrss-formplugin", new Object[0]));
                args.setCancel(true);
            }else if(!dtsEnable && esConfig){
                getView().showTipNotification(ResManager.loadKDString("请启用DTS后再执行数据同步。", "ESSynSchemeListPlugin_1", "hrmp-hrss-formplugin", new Object[0]));
                args.setCancel(true);
            }else if(!dtsEnable && !esConfig){
                getView().showTipNotification(ResManager.loadKDString("请启用DTS后再执行数据同步。", "ESSynSchemeListPlugin_2", "hrmp-hrss-formplugin", new Object[0]));
                args.setCancel(true);
            }else{
                // Only the first selected row is examined, so at least one row must be selected
                // when createsyntask runs.
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                DynamicObject[] dynamicObjects = ESSynSchemeConfigHelp.getInstance().loadESSynRecordBySchemeId(listSelectedData.get(0).getPrimaryKeyValue());
                DynamicObject searchObjByScheme = ESSynSchemeConfigHelp.getInstance().getSearchObjByScheme(listSelectedData.get(0).getPrimaryKeyValue(),getView());
                // The first record of this scheme in status 1 (reported as not started) or 2
                // (reported as syncing) cancels the operation and stops the loop. This keeps a
                // second task from being created next to a pending or running one. The search
                // object's localized name fills the message.
                for( DynamicObject dynamicObject : dynamicObjects) {
                    String synstatus = dynamicObject.getString("synstatus");
                    if (HRStringUtils.equals("1", synstatus)) {
                        getView().showTipNotification(ResManager.loadKDString("%s当前存在状态为未开始的同步任务，无需重复创建同步任务。", "ESSynSchemeListPlugin_3", "hrmp-hrss-formplugin", new Object[]{searchObjByScheme.getLocaleString("name").getLocaleValue()}));
                        args.setCancel(true);
                        return;
                    } else if (HRStringUtils.equals("2", synstatus)) {
                        getView().showTipNotification(ResManager.loadKDString("%s正在数据同步中，无需重复创建同步任务。", "ESSynSchemeListPlugin_4", "hrmp-hrss-formplugin", new Object[]{searchObjByScheme.getLocaleString("name").getLocaleValue()}));
                        args.setCancel(true);
                        return;
                    }
                }

                DynamicObject synScheme = ESSynSchemeConfigHelp.getInstance().loadSynSchemeById(listSelectedData.get(0).getPrimaryKeyValue());
                String status = synScheme.getString("essynstatus");
                if (HRStringUtils.equals("1", status)) {
                    return;
                }
            }
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Clearing first removes entries for schemes whose records are gone since the last bind.
        processDataMap.clear();
        DynamicObject[] dynamicObjects = ESSynSchemeConfigHelp.getInstance().loadAllESSynRecordBySchemeIdOrderByPlanTime();
        // Groups every sync record by its scheme id; records whose essyncschemeid is null share
        // key 0.
        Map<Long, List<DynamicObject>> collect = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(records -> records.getDynamicObject("essyncschemeid") ==null ? 0l :records.getDynamicObject("essyncschemeid").getLong("id")));
        for (Map.Entry<Long, List<DynamicObject>> collectMap : collect.entrySet()){
            Long key = collectMap.getKey();
            List<DynamicObject> value = collectMap.getValue();
            if(!CollectionUtils.isEmpty(value)) {
                // Sorts by planned time, newest first, with null times last, so get(0) is the most
                // recent planned record. For example, 10:00, null and 12:00 sort to 12:00, 10:00,
                // null. In a group where every time is null, the sort keeps the existing order, so
                // the first loaded record is kept.
                value.sort((o1, o2) -> {
                    if (o1.getDate("plansynctime") == null) {
                        return o2.getDate("plansynctime") == null ? 0 : 1;
                    }
                    if (o2.getDate("plansynctime") == null) {
                        return -1;
                    }
                    return o2.getDate("plansynctime").compareTo(o1.getDate("plansynctime"));
                });
                processDataMap.put(key, value.get(0));
            }
        }
    }

    private void showErrorMesForm(String errorType, String searchObjName) {
        // Opens hrss_errormessage modally and passes the error type and search object name as
        // custom parameters for that form to read.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrss_errormessage");
        showParameter
       .setCustomParam("errorType", errorType);
        showParameter
       .setCustomParam("searchObjName", searchObjName);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Dispatches on the operation key after the operation has run. It opens the ES config
        // page, the sync-record form for a newly created task, or a 1100 by 600 lookup list of all
        // sync records.
        if (HRStringUtils.equals(operateKey, "donothing_esconfig")) {
            openEsConfigPage();
        } else if (HRStringUtils.equals(operateKey, "createsyntask")) {
            // Only successful primary keys are passed, so a failed createsyntask gives an empty
            // list and a tip instead of the form.
            openEssyncrecordPage(args.getOperationResult().getSuccessPkIds());
        } else if (HRStringUtils.equals(operateKey, "viewallrecord")) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("1100");
            css.setHeight("600");
            lsp.getOpenStyle().setInlineStyleCss(css);
            lsp.setShowTitle(false);
            lsp.setHasRight(true);
            lsp.setBillFormId("hrss_essynrecord");
            lsp.setLookUp(true);
            getView().showForm(lsp);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        // confirmHandsSyn comes from the confirmation shown in closedCallBack for an immediate
        // sync. Yes starts that sync, and Cancel discards the record created for it.
        if (actionId.equals("confirmHandsSyn") && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrss_essynrunning");
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection col = billList.getSelectedRows();
            if (col == null || col.size() == 0) {
                return;
            }

            Object primaryKeyValue = col.get(0).getPrimaryKeyValue();
            // closedCallBack put recordId in the page cache just before showing the confirmation.
            // Long.valueOf needs that value to be present and numeric.
            String recordId = getPageCache().get("recordId");
            showParameter.setCustomParam("recordId", Long.valueOf(recordId));
            DynamicObject synScheme = ESSynSchemeConfigHelp.getInstance().loadSynSchemeById(primaryKeyValue);
            DynamicObject dynamicObject = synScheme.getDynamicObject("searchobj");
            // Without a search object there is nothing to sync, so the method returns before the
            // scheme status is changed or a thread is started.
            if (null == dynamicObject){
                getView()
                        .showTipNotification(ResManager.loadKDString("搜索对象不存在。", "ESSynSchemeListPlugin_6", "hrmp-hrss-formplugin", new Object[0]));
                return;
            }
            Object pkValue = synScheme.getDynamicObject("searchobj").getPkValue();
            String searchObjNumber = synScheme.getDynamicObject("searchobj").getString("number");

            showParameter.setCustomParam("searchobj", pkValue);
            showParameter.setCustomParam("searchObjNumber", searchObjNumber);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "essynrunning"));
            //更改同步方案同步状态
            ESSynSchemeConfigHelp.getInstance().updateSchemeStatus(synScheme, "2");

            // The scheme is set to status 2 before the sync is queued. handsSyn returns at once
            // while the sync runs on a pool thread. The running form opened next follows it and
            // reports success or fail back through the essynrunning close callback.
            handsSyn((Long)pkValue, searchObjNumber, (Long)showParameter.getCustomParam("recordId"));
            this.getView().showForm(showParameter);
            writeOpLog("hrss_essynrecord");
        } else if (actionId.equals("confirmHandsSyn") && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            String recordId = getPageCache().get("recordId");
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrss_essynrecord");
            // Cancel deletes the sync record that the record form created, because no sync will
            // run for it.
            hrBaseServiceHelper.deleteOne(Long.valueOf(recordId));
        }

    }

    private void writeOpLog(String entityNumber) {
        // Adds one operation log entry named startSync against the given entity. The application
        // id is resolved from this form's app id, and the user comes from the current request.
        ILogService service = ServiceFactory.getService(ILogService.class);
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("立即同步", "ESSynSchemeListPlugin_7", "hrmp-hrss-formplugin");
        appLogInfo.setOpName("startSync", langEnumBridge);
        appLogInfo.setBizObjID(entityNumber);
        appLogInfo.setBizAppID(PermCommonUtil.getAppIdFromSuspectedAppNum(this.getView().getFormShowParameter().getAppId()));
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        service.addLog(appLogInfo);
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Each branch matches a callback id set when a child form was opened: essynrunning by
        // confirmCallBack and createsyntask by openEssyncrecordPage. Return values other than the
        // ones checked produce no notification.
        if (actionId.equals("essynrunning")) {
            String returnData = (String)event.getReturnData();
            if(HRStringUtils.equals("success",returnData)){
                //同步完成
                this.getView()
               .showSuccessNotification(ResManager.loadKDString("数据同步已完成。", "ESSynSchemeListPlugin_8", "hrmp-hrss-formplugin", new Object[0]));
            }else if(HRStringUtils.equals("fail",returnData)){
                //同步失败
                getView()
                        .showTipNotification(ResManager.loadKDString("数据同步失败。", "CustomFilterEditPlugin_13", "hrmp-hrss-formplugin", new Object[0]));
            }
        }else if(actionId.equals("esconfig")) {
            String returnData = (String) event.getReturnData();
            //取消
            if(HRStringUtils.equals("cancel",returnData)){
                this.getView().showSuccessNotification(ResManager.loadKDString("取消成功", "ESSynSchemeListPlugin_9", "hrmp-hrss-formplugin", new Object[0]));
            }
        }else if("createsyntask".equals(actionId)){
            // The record form returns a map; null means it closed without returning data, so
            // nothing follows.
            HashMap<Object, Object> returnData = (HashMap<Object, Object>) event.getReturnData();
            if(returnData == null){
                return;
            }
            String synType = (String) returnData.get("synType");
            // synType 2 starts the immediate-sync path. The new record id is cached for
            // confirmCallBack, and a confirmation is shown with its Yes button relabeled. Any
            // other synType only refreshes the list so the new task appears.
            if(HRStringUtils.equals("2",synType)) {
                Long recordId = (Long)returnData.get("pkId");
                getPageCache().put("recordId", recordId.toString());
                HashMap<Integer, String> btnNameMaps = Maps.newHashMapWithExpectedSize(16);
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立即同步", "ESSynSchemeListPlugin_7", "hrmp-hrss-formplugin", new Object[0]));
                getView().showConfirm(ResManager.loadKDString("系统将按搜索对象进行数据搜索，并将搜索结果数据同步到ES库。如搜索结果数据量较大，建议采用按“计划时间执行”在非工作时间执行。确认立即执行同步吗？", "ESSynSchemeListPlugin_10", "hrmp-hrss-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirmHandsSyn"), btnNameMaps);
            }else{
                //手动刷新页面
                getView().invokeOperation("refresh");
            }
        }

    }

    private void handsSyn(Long searchObjId, String searchObjNumber,Long recordId) {
        // executeOnce hands the task to the platform thread pool and returns without waiting. Any
        // exception is logged and passed to syncException with the record id and message, so the
        // failure is stored against that record.
        ThreadPools.executeOnce("handsSyn_thread", () -> {
            try {
                String traceId = RequestContext.get().getTraceId();
                LOGGER.info("handsSyn_thread searchObjId={}, searchObjNumber={},recordId={},traceId={}",new Object[]{searchObjId,searchObjNumber,recordId,traceId});
                SearchObjDataSyncService.getInstance().startFullSync(searchObjId, searchObjNumber,recordId);
            } catch (Exception exception) {
                LOGGER.info("ESSynSchemeListPlugin.handsSyn error",exception);
                SearchObjSyncConfService.syncException(recordId, exception.getMessage());
            }
        });
    }

    /**
     * 打开esconfig配置页面
     */
    private void openEsConfigPage() {
        // Opens hrcs_esconfig modally at 600 by 330. If an ES config already exists, its primary
        // key is set so that record opens; otherwise the form opens without one. hrssEsSynFlag 1
        // is passed as a custom parameter for that form.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("hrcs_esconfig");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("600");
        css.setHeight("330");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        DynamicObject esConfig = ESSynSchemeConfigHelp.getInstance().getEsConfig();
        if (!ObjectUtils.isEmpty(esConfig)) {
            showParameter.setPkId(esConfig.getPkValue());
        }

        showParameter.setCustomParam("hrssEsSynFlag", "1");
        this.getView().showForm(showParameter);
    }

    /**
     * 打开同步任务界面
     */
    private void openEssyncrecordPage(List<Object> successPkIds) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("hrss_essynrecord");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The first successful primary key is the scheme id and is sent as essyncschemeid. The
        // createsyntask close callback lets closedCallBack act on what the record form returns.
        if (successPkIds != null && successPkIds.size() != 0) {
            showParameter.setCloseCallBack(new CloseCallBack(this, "createsyntask"));
            showParameter.setCaption(ResManager.loadKDString("同步任务", "ESSynSchemeListPlugin_12", "hrmp-hrss-formplugin", new Object[0]));
            showParameter.setCustomParam("essyncschemeid", successPkIds.get(0));
            this.getView().showForm(showParameter);
        } else {
            getView()
           .showTipNotification(ResManager.loadKDString("同步配置方案不存在", "ESSynSchemeListPlugin_11", "hrmp-hrss-formplugin", new Object[0]));
        }
    }

    @Override
    public void packageData(PackageDataEvent dataEvent) {
        super.packageData(dataEvent);
        DynamicObject rowData = dataEvent.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)dataEvent.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // Only the essynstatus column is changed, using the latest record cached by
        // beforeBindData.
        String synStatus = rowData.getString("essynstatus");
        if (HRStringUtils.equals("essynstatus", fieldKey)) {
            // If the row's own status is 1, the default formatting is kept; otherwise the column
            // shows the latest record's synstatus. A scheme with no cached record shows an empty
            // value. For example, a scheme in status 2 whose latest record has synstatus 5
            // displays 5.
            if (processDataMap.containsKey(rowData.getPkValue())) {
                DynamicObject dynamicObject = processDataMap.get(rowData.getPkValue());
                if (dynamicObject != null) {
                    if (!HRStringUtils.equals("1", synStatus)) {
                        dataEvent.setFormatValue(dynamicObject.get("synstatus"));
                    }
                }else{
                    dataEvent.setFormatValue("");
                }
            }else {
                dataEvent.setFormatValue("");
            }
        }


    }


}
