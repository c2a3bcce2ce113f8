/*
 * Drives the form for a single data sync execution record, which is either a scheduled plan or an
 * immediate run. On a new record it fills in default status, type and scheme, and makes the plan
 * time required. Before saving a scheduled run, it checks that the plan time is at least five
 * minutes ahead. After a successful save it hands the sync type and the saved id back to the
 * parent form. The cancel-plan action first asks for confirmation, then removes the plan and marks
 * the record cancelled. A page-cache flag set by the close button tells beforeClosed to clear the
 * changed state.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import com.google.common.collect.Maps;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hrss.business.domain.search.service.ESSynSchemeConfigHelp;
import kd.hrmp.hrss.business.domain.search.service.datasync.EsSynDataJobAndPlanService;

/**
 * 执行记录明细
 */
public class EsSynRecordFormPlugin extends HRDataBaseEdit {
    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button closeButton = this.getView().getControl("btnclose");
        closeButton.addClickListener(this);
    }
    /**
     * 页面数据加载前
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // A null or zero primary key means the record has not been saved yet, so only new records
        // get these defaults. Opening an existing record leaves the cancel-sync button visible.
        if (pkValue == null || pkValue.longValue() == 0) {
            // 新建时设置默认的同步方式和执行状态
            this.getModel().setValue("synstatus", "1");
            // The scheme id comes from the custom parameter named essyncschemeid, which the
            // opening form supplies.
            Object schemeId = this.getView().getFormShowParameter().getCustomParam("essyncschemeid");
            this.getModel().setValue("essyncschemeid", schemeId);
            this.getModel().setValue("syntype", "1");
            this.getView().setVisible(Boolean.FALSE, new String[]{"know","btncancelsync"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"btnclose","btnsave"});
            DateTimeEdit plansynctime = (DateTimeEdit) this.getControl("plansynctime");
            plansynctime.setMustInput(true);
        }
    }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(key, "btnclose")) {
            // This flag is read later in beforeClosed. It marks that the close came from this
            // button rather than from another way of closing the form.
            this.getPageCache().put("btnclose", "1");
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String btnclose = this.getPageCache().get("btnclose");
        if (HRStringUtils.isNotEmpty(btnclose)) {
            // Clearing the changed flag lets a close started by the close button go through
            // without treating the form's edits as unsaved work.
            this.getModel().setDataChanged(false);
        }
    }
    /**
     * 界面工具栏操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 保存按钮
        if (HRStringUtils.equals(operateKey, "save")) {
            // 拿到前端的值
            String synType = (String) this.getModel().getValue("radiogroupfield");
            Date planDate = (Date) this.getModel().getValue("plansynctime");
            // Any choice other than "1" is taken as an immediate run. The plan time is stamped
            // with the current moment and the five-minute check is skipped.
            if(!HRStringUtils.equals("1",synType)){
                this.getModel().setValue("plansynctime",new Date());
                return;
            }
            if(planDate == null){
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“执行计划时间”。","EsSynRecordFormPlugin_5","hrmp-hrss-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
            // 传入参数 (结束时间Date , 设置 toInstant)
            Instant endInstant = planDate.toInstant();
            // 现在的时间
            Instant startInstant = Instant.now();
            ZoneId zone = KDDateUtils.getSysTimeZone().toZoneId();
            LocalDateTime startLocalDateTime = LocalDateTime.ofInstant(startInstant, zone);
            LocalDateTime endLocalDateTime  = LocalDateTime.ofInstant(endInstant, zone);
            // ChronoUnit.between truncates toward zero. A target 4 minutes 59 seconds ahead
            // therefore yields 0 days, 0 hours and 4 minutes, and is rejected.
            long betweenDay = ChronoUnit.DAYS.between(startLocalDateTime,endLocalDateTime);
            long betweenHours = ChronoUnit.HOURS.between(startLocalDateTime,endLocalDateTime);
            long betweenMinutes = ChronoUnit.MINUTES.between(startLocalDateTime,endLocalDateTime);
            // 减去天
            Long hours = betweenHours-betweenDay*24;
            // 减去分钟
            Long minutes  = betweenMinutes - betweenDay*24*60 - hours*60;
            //计划时间大于等于当前时间5分钟以上,天小时分钟为0间隔小于分钟5分钟就报错
            if(betweenDay>=0 && hours>=0 && minutes>=0){
                if(betweenDay==0 && hours==0 && minutes==0){
                    this.getView().showTipNotification(ResManager.loadKDString("计划时间应大于当前时间五分钟以上","EsSynRecordFormPlugin_3","hrmp-hrss-formplugin",new Object[0]));
                    args.setCancel(true);
                }else if(betweenDay==0 && hours==0 && minutes<5){
                    this.getView().showTipNotification(ResManager.loadKDString("计划时间应大于当前时间五分钟以上","EsSynRecordFormPlugin_3","hrmp-hrss-formplugin",new Object[0]));
                    args.setCancel(true);
                }
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("计划时间应大于当前时间五分钟以上","EsSynRecordFormPlugin_3","hrmp-hrss-formplugin",new Object[0]));
                args.setCancel(true);
            }
        }else if(HRStringUtils.equals(operateKey, "btncancelsync")){
            this.getView().showConfirm(ResManager.loadKDString("确认要取消同步计划？","EsSynRecordFormPlugin_6","hrmp-hrss-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmCancelSyn"));
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        if (success && HRStringUtils.equals("save", operateKey)) {
            // The parent receives the radio group value under synType and the first saved primary
            // key under pkId. The form then closes itself.
            HashMap<Object, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("synType", this.getModel().getValue("radiogroupfield"));
            returnData.put("pkId", afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
    /**
     * 字段值变化处理
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        // 计划同步时间
        if(HRStringUtils.equals(name,"plansynctime")){
            // This uses the same day/hour/minute split as the save check. It is computed at the
            // moment of the change, so the label is not refreshed as time passes.
            Label labelap = (Label) this.getControl("labelap");
            Date planDate = (Date) this.getModel().getValue("plansynctime");
            if (planDate == null) {
                // When the plan time is cleared, the label keeps its previous text.
                return;
            }
            // 传入参数 (结束时间Date , 设置 toInstant)
            Instant endInstant = planDate.toInstant();
            // 现在的时间
            Instant startInstant = Instant.now();
            ZoneId zone = KDDateUtils.getSysTimeZone().toZoneId();
            LocalDateTime startLocalDateTime = LocalDateTime.ofInstant(startInstant, zone);
            LocalDateTime endLocalDateTime  = LocalDateTime.ofInstant(endInstant, zone);
            long betweenDay = ChronoUnit.DAYS.between(startLocalDateTime,endLocalDateTime);
            long betweenHours = ChronoUnit.HOURS.between(startLocalDateTime,endLocalDateTime);
            long betweenMinutes = ChronoUnit.MINUTES.between(startLocalDateTime,endLocalDateTime);
            // 减去天
            Long hours =betweenHours-betweenDay*24;
            // 减去分钟
            Long minutes = betweenMinutes - betweenDay*24*60 - hours*60;
            labelap.setText(
                    String.format(Locale.ROOT,
                            ResManager.loadKDString("距离计划执行预计还有%1$s天%2$s时%3$s分钟。","EsSynRecordFormPlugin_1",
                                    "hrmp-hrss-formplugin",
                                    new Object[0]),
                            betweenDay,hours,minutes));
        }else if(HRStringUtils.equals("radiogroupfield",name)){
            ChangeData[] changeDataArr = evt.getChangeSet();
            String newValue = (String)changeDataArr[0].getNewValue();
            // Only "2" and "1" are handled, and any other value leaves the form unchanged. "2"
            // makes the plan time optional, sets type and status to "2", and hides the plan panel.
            // "1" restores all three.
            if("2".equals(newValue)){
                DateTimeEdit plansynctime = (DateTimeEdit) this.getControl("plansynctime");
                plansynctime.setMustInput(false);
                this.getModel().setValue("syntype","2");
                this.getModel().setValue("synstatus","2");
                this.getView().setVisible(false,new String[]{"flexpanelap6"});
            }
            if("1".equals(newValue)){
                DateTimeEdit plansynctime = (DateTimeEdit) this.getControl("plansynctime");
                plansynctime.setMustInput(true);
                this.getModel().setValue("syntype","1");
                this.getModel().setValue("synstatus","1");
                this.getView().setVisible(true,new String[]{"flexpanelap6"});
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        // The action runs only for this dialog's callback id and only when the user answers Yes.
        if (actionId.equals("confirmCancelSyn") && messageBoxClosedEvent.getResult()== MessageBoxResult.Yes) {
            Long recordId = (Long) this.getModel().getDataEntity().getPkValue();
          // The plan number is built from the record id, for example record 1001 gives
          // "hrss_es_1001". It must match the number used when the job and plan were created.
          String planNumber = "hrss_es_" + recordId;
            EsSynDataJobAndPlanService.deleteJobAndPlan(planNumber);
            // After the job and plan are deleted, the record's status is set to "4". The parent
            // then receives the string "cancel" instead of the map sent after a save.
            ESSynSchemeConfigHelp.getInstance().updateSynRecordStatus(this.getModel().getDataEntity().getPkValue(), "4");
            this.getView().returnDataToParent("cancel");
            this.getView().close();
        }
    }
}
