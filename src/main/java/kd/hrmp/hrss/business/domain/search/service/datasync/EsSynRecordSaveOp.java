/*
 * Runs after a sync record is saved. It stamps a missing createtime and saves again, then
 * schedules the job that will run the full sync at plansynctime for planned records (syntype "1")
 * still at status "1".
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 同步记录（hrss_essynrecord）保存后的服务端处理：补创建时间；计划同步的记录创建作业与计划。
 */
public class EsSynRecordSaveOp implements host.OperationPlugin {

    @Override
    public void execute(String operationKey, DynamicObject dataEntity, Map<String, String> variables) {
        // The extra save happens only when createtime is empty, so later saves keep the first
        // timestamp.
        if (dataEntity.getDate("createtime") == null) {
            dataEntity.set("createtime", new Date());
            new HRBaseServiceHelper(SearchObjSyncConfService.RECORD_ENTITY).saveOne(dataEntity);
        }
        if ("1".equals(dataEntity.getString("syntype")) && "1".equals(dataEntity.getString("synstatus"))) {
            // The primary key is cast to Long, and a job already registered for this record is
            // recreated with the current plansynctime.
            EsSynDataJobAndPlanService.createJobAndPlan((Long) dataEntity.getPkValue(), dataEntity.getDate("plansynctime"));
        }
    }
}
