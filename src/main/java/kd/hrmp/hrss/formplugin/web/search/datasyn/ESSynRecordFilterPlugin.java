/*
 * Lists a scheme's sync records in the entryentity grid and acts on them through the operate
 * hyperlink. beforeBindData loads the records of the pkId scheme in creation-time order, keeps the
 * scheme id in the page cache and fills each row with the record reference and a status-dependent
 * link text. A link click finds the scheme's search object and its main entity, then cancels or
 * terminates the record by removing the job plan and/or DTS configuration and updating the record
 * status.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hrss.business.domain.search.service.ESSynSchemeConfigHelp;
import kd.hrmp.hrss.business.domain.search.service.datasync.EsSynDataJobAndPlanService;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjDataSyncService;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;

public class ESSynRecordFilterPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getControl("entryentity");
        // The grid's hyperlink clicks are routed to the lambda built by getHyperClickListener.
        entryGrid.addHyperClickListener(getHyperClickListener());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //方案表id
        Long schemeId = Long.parseLong((String)formShowParameter.getCustomParam("pkId"));
        this.getPageCache().put("schemeId",schemeId.toString());
        //根据方案id加载当前方案下的所有同步记录，并排序
        DynamicObject[] dynamicObjects = ESSynSchemeConfigHelp.getInstance().loadESSynRecordBySchemeIdOrderByCreateTime(schemeId);

        // With no records the method returns before clearing, so the grid keeps whatever rows it
        // held.
        if(dynamicObjects.length == 0){
            return;
        }
        getModel().deleteEntryData("entryentity");
        getModel().beginInit();
        // The call returns the indexes of the new rows, so record i is written into row
        // indexArr[i].
        int[] indexArr = getModel().batchCreateNewEntryRow("entryentity",dynamicObjects.length);
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            String synstatus = dynamicObject.getString("synstatus");
            getModel().setValue("recordid",dynamicObject.getPkValue(),indexArr[i]);
            // Status 2 gets a "terminate task" link text, status 1 a "cancel task" text, and any
            // other status an empty text.
            if(HRStringUtils.equals("2",synstatus)){
                getModel().setValue("operate",ResManager.loadKDString("终止任务","ESSynRecordFilterPlugin_0","hrmp-hrss-formplugin"), indexArr[i]);
            }else if(HRStringUtils.equals("1",synstatus)){
                getModel().setValue("operate",ResManager.loadKDString("取消任务","ESSynRecordFilterPlugin_1","hrmp-hrss-formplugin"), indexArr[i]);
            }else{
                getModel().setValue("operate", "", indexArr[i]);
            }
        }
        // endInit closes the block opened by beginInit, and updateView then sends the filled grid
        // to the client.
        getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operKey = formOperate.getOperateKey();
        if (HRStringUtils.equals("canceltask", operKey)) {

        }
    }

    private HyperLinkClickListener getHyperClickListener() {
        return event -> {
            String key = event.getFieldName();
            int rowIndex = event.getRowIndex();

            DynamicObject row = getModel().getEntryRowEntity("entryentity", rowIndex);
            if(key.equals("operate")){
                String schemeId = this.getPageCache().get("schemeId");
                // Long.valueOf throws if the cached scheme id is missing, so beforeBindData must
                // have run first.
                DynamicObject searchObjByScheme = ESSynSchemeConfigHelp.getInstance().getSearchObjByScheme(Long.valueOf(schemeId),this.getView());
                List<SchObjJoinEntity> joinEntities = SearchObjectService.getInstance()
                        .queryAndAssembleJoinEntities((Long) searchObjByScheme.getPkValue());
                Optional<SchObjJoinEntity> mainEntityBo = joinEntities.stream()
                        .filter(entity -> HRStringUtils.equals(entity.getType(), "main")).findFirst();
                // Without a main-type join entity the click does nothing and shows no message.
                if (!mainEntityBo.isPresent()) {
                    return;
                }
                //主表实体编码
                String mainEntityNumber = mainEntityBo.get().getEntityNumber();
                //同步类型
                String synType = row.getDynamicObject("recordid").getString("syntype");
                String synStatus = row.getDynamicObject("recordid").getString("synstatus");
                // recordId also names the job plan in the type 1 branch, e.g. record 1001 gives
                // plan hrss_es_1001.
                Object recordId = row.getDynamicObject("recordid").getPkValue();

                //同步类型为1时，先删除作业计划；未开始则取消，否则删除DTS配置并终止
                if(HRStringUtils.equals("1",synType)){
                    //作业计划编码: hrss_es_(同步记录id)
                    String planNumber = "hrss_es_"+String.valueOf(recordId);
                    // 删除 任务
                    EsSynDataJobAndPlanService.deleteJobAndPlan(planNumber);
                    if(HRStringUtils.equals("1",synStatus)){
                        //修改状态为**“已取消”**；
                        ESSynSchemeConfigHelp.getInstance().updateSynRecordStatus(recordId,"4");
                        getView().showSuccessNotification(ResManager.loadKDString("取消成功","ESSynRecordFilterPlugin_2","hrmp-hrss-formplugin"));
                    }else{
                        // The DTS configuration is removed by search object number and main entity
                        // number before the status becomes terminated.
                        SearchObjDataSyncService.getInstance().deleteDtsConfig(searchObjByScheme.getString("number"), mainEntityNumber);
                        //修改状态为**“已终止”**；
                        ESSynSchemeConfigHelp.getInstance().updateSynRecordStatus(recordId,"5");
                        getView().showSuccessNotification(ResManager.loadKDString("终止成功","ESSynRecordFilterPlugin_3","hrmp-hrss-formplugin"));
                    }
                }else{//其他同步类型：删除DTS配置，修改同步记录状态为已终止
                    // Other sync types are always terminated, whatever their status.
                    SearchObjDataSyncService.getInstance().deleteDtsConfig(searchObjByScheme.getString("number"), mainEntityNumber);
                    ESSynSchemeConfigHelp.getInstance().updateSynRecordStatus(recordId,"5");
                    getView().showSuccessNotification(ResManager.loadKDString("终止成功","ESSynRecordFilterPlugin_3","hrmp-hrss-formplugin"));
                }
                // Only the view is refreshed; row link texts are set only in beforeBindData, so
                // they keep their old values here.
                getView().updateView();
            }
        };
    }
}
