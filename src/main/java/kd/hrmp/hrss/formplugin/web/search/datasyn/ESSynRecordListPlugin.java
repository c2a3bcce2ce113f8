/*
 * Controls the actions on a list of sync records. While each row's operation column is built, it
 * shows or hides the cancel-sync and stop-task buttons according to the row's synstatus. When one
 * of those operations runs, it follows the selected record to its scheme, search object and main
 * join entity. It then deletes the scheduled job and plan or the DTS config and writes a new
 * record status. Both handlers rely on the operation keys "btncancelsync" and "stoptask", and each
 * operation ends with updateView so the buttons are worked out again against the new status.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hrss.business.domain.search.service.ESSynSchemeConfigHelp;
import kd.hrmp.hrss.business.domain.search.service.datasync.EsSynDataJobAndPlanService;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjDataSyncService;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;

/**
 * 同步记录列表
 */
public class ESSynRecordListPlugin extends HRDataBaseList {

    @Override
    public void packageData(PackageDataEvent dataEvent) {
        // The base class runs first, so the formatted value already holds the operation items
        // before their visibility is adjusted here.
        super.packageData(dataEvent);
        // Only cells of the operation column are changed; every other column passes through
        // untouched.
        if (dataEvent.getSource() instanceof ListOperationColumnDesc) {

            final DynamicObject rowData = dataEvent.getRowData();
            final String synStatus = rowData.getString("synstatus");

            // The formatted value of an operation cell is the list of its items; only items keyed
            // "btncancelsync" or "stoptask" are changed and the others keep their visibility.
            final List<OperationColItem> operationColItems = (List<OperationColItem>) dataEvent.getFormatValue();
            for (OperationColItem item: operationColItems) {
                // Status "1" shows cancel and hides stop, and status "2" does the reverse. Any
                // other value, null included, hides both, so for example status "4" or "5" leaves
                // neither button visible.
                if ("1".equals(synStatus)) {
                    if ("btncancelsync".equals(item.getOperationKey())) {
                        item.setVisible(true);
                    } else if ("stoptask".equals(item.getOperationKey())) {
                        item.setVisible(false);
                    }
                } else if ("2".equals(synStatus)) {
                    if ("btncancelsync".equals(item.getOperationKey())) {
                        item.setVisible(false);
                    } else if ("stoptask".equals(item.getOperationKey())) {
                        item.setVisible(true);
                    }
                } else {
                    if ("btncancelsync".equals(item.getOperationKey())) {
                        item.setVisible(false);
                    } else if ("stoptask".equals(item.getOperationKey())) {
                        item.setVisible(false);
                    }
                }

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        final FormOperate fo = (FormOperate) args.getSource();
        // The key is matched ignoring case here, while packageData compares keys exactly.
        if ("btncancelsync".equalsIgnoreCase(fo.getOperateKey())) {
            final ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            final Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();

            // Only the first selected primary key is used, so with several rows selected only the
            // first record is cancelled.
            final Object recordPkValue = primaryKeyValues[0];
            final DynamicObject recordDy = ESSynSchemeConfigHelp.getInstance().querySynRecordOne(recordPkValue);
            // The record leads to its scheme, the scheme's id to the search object, and the search
            // object's id to the join entities.
            final DynamicObject scheme = recordDy.getDynamicObject("essyncschemeid");
            final Long schemeId = (Long) scheme.getPkValue();

            final DynamicObject searchObjByScheme = ESSynSchemeConfigHelp.getInstance().getSearchObjByScheme(schemeId, getView());
            final List<SchObjJoinEntity> joinEntities = SearchObjectService.getInstance().queryAndAssembleJoinEntities((Long) searchObjByScheme.getPkValue());
            // The first join entity of type "main" supplies the entity number for the DTS config.
            // If there is none, the method returns without changing any status or showing a
            // message.
            final Optional<SchObjJoinEntity> mainEntityBo = joinEntities.stream().filter(entity -> HRStringUtils.equals(entity.getType(), "main")).findFirst();
            if (!mainEntityBo.isPresent()) {
                return;
            }

            final String mainEntityNumber = mainEntityBo.get().getEntityNumber();

            final String synType = recordDy.getString("syntype");
            final Object recordId = recordDy.getPkValue();
            // 同步类型为1时删除作业和计划
            if (HRStringUtils.equals("1", synType)) {
                // The plan number is built from the record key, so record 1001 gives
                // "hrss_es_1001", and the job and plan are deleted by that number.
                final String planNumber = "hrss_es_" + String.valueOf(recordId);
                EsSynDataJobAndPlanService.deleteJobAndPlan(planNumber);
                // Cancelling a type "1" record deletes its job and plan and writes status "4". Any
                // other type has its DTS config deleted and gets status "5".
                ESSynSchemeConfigHelp.getInstance().updateSynRecordStatus(recordId, "4");
            } else {
                SearchObjDataSyncService.getInstance().deleteDtsConfig(searchObjByScheme.getString("number"), mainEntityNumber);
                ESSynSchemeConfigHelp.getInstance().updateSynRecordStatus(recordId, "5");
            }
            getView().showSuccessNotification(ResManager.loadKDString("取消成功", "ESSynRecordListPlugin_1", "hrmp-hrss-formplugin", new Object[0]));

            // Reloading the list runs packageData again, so the buttons follow the new status.
            getView().updateView();
        } else if ("stoptask".equalsIgnoreCase(fo.getOperateKey())) {
            final ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            final Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();

            final Object recordPkValue = primaryKeyValues[0];
            final DynamicObject recordDy = ESSynSchemeConfigHelp.getInstance().querySynRecordOne(recordPkValue);
            final DynamicObject scheme = recordDy.getDynamicObject("essyncschemeid");
            final Long schemeId = (Long) scheme.getPkValue();

            final DynamicObject searchObjByScheme = ESSynSchemeConfigHelp.getInstance().getSearchObjByScheme(schemeId, getView());
            final List<SchObjJoinEntity> joinEntities = SearchObjectService.getInstance().queryAndAssembleJoinEntities((Long) searchObjByScheme.getPkValue());
            final Optional<SchObjJoinEntity> mainEntityBo = joinEntities.stream().filter(entity -> HRStringUtils.equals(entity.getType(), "main")).findFirst();
            if (!mainEntityBo.isPresent()) {
                return;
            }

            final String mainEntityNumber = mainEntityBo.get().getEntityNumber();
            final String synType = recordDy.getString("syntype");
            final Object recordId = recordDy.getPkValue();
            // 同步类型为1时删除作业和计划
            if (HRStringUtils.equals("1", synType)) {
                final String planNumber = "hrss_es_" + String.valueOf(recordId);
                EsSynDataJobAndPlanService.deleteJobAndPlan(planNumber);
                SearchObjDataSyncService.getInstance().deleteDtsConfig(searchObjByScheme.getString("number"), mainEntityNumber);
                ESSynSchemeConfigHelp.getInstance().updateSynRecordStatus(recordId, "5");
            } else {
                SearchObjDataSyncService.getInstance().deleteDtsConfig(searchObjByScheme.getString("number"), mainEntityNumber);
                ESSynSchemeConfigHelp.getInstance().updateSynRecordStatus(recordId, "5");
            }
            // The message appears only after the deletions and the status update have returned,
            // and the list is then refreshed in the same way as after a cancel.
            getView().showSuccessNotification(ResManager.loadKDString("终止成功", "ESSynRecordListPlugin_0", "hrmp-hrss-formplugin", new Object[0]));

            getView().updateView();
        }
    }
}
