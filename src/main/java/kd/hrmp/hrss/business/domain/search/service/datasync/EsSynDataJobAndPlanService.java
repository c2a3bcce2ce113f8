/*
 * Manages scheduler jobs for planned search-index syncs. createJobAndPlan registers a job numbered
 * "hrss_es_" plus the record id that calls runPlannedSync at the given time, and deleteJobAndPlan
 * removes it by that number. runPlannedSync re-reads the record, runs only while its status is
 * still "1", marks the scheme "2" and starts the full sync. Any failure is written to the record
 * and its scheme through SearchObjSyncConfService.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 计划同步的调度作业与计划，编码 "hrss_es_" + 同步记录id。
 */
public class EsSynDataJobAndPlanService {

    private static final Log LOGGER = LogFactory.getLog(EsSynDataJobAndPlanService.class);

    private EsSynDataJobAndPlanService() {
    }

    /**
     * 删除作业与计划，不存在时无影响。
     */
    public static void deleteJobAndPlan(String planNumber) {
        host.Scheduler.deleteJobAndPlan(planNumber);
    }

    /**
     * 为计划同步记录创建（或重建）作业与计划：到 runAt 时执行该记录的全量同步。
     */
    public static void createJobAndPlan(Long recordId, Date runAt) {
        // The plan number is derived from the record id, so deleting needs the same string, e.g.
        // record 1001 gives "hrss_es_1001". The lambda captures only the id, so the record is
        // re-read when the job runs.
        host.Scheduler.createJobAndPlan("hrss_es_" + recordId, runAt, () -> runPlannedSync(recordId));
    }

    /**
     * 计划到点：记录仍为“未开始”时，方案置为“同步中”并执行全量同步；失败时记到记录上。
     */
    static void runPlannedSync(Long recordId) {
        DynamicObject record = new HRBaseServiceHelper(SearchObjSyncConfService.RECORD_ENTITY).loadDynamicObject(new QFilter("id", "=", recordId));
        // The status check makes a job that fires after the record was cancelled, started or
        // failed do nothing.
        if (record == null || !"1".equals(record.getString("synstatus"))) {
            return;
        }
        try {
            DynamicObject scheme = record.getDynamicObject("essyncschemeid");
            DynamicObject searchObj = scheme.getDynamicObject("searchobj");
            // The scheme is set to "2" here. startFullSync then sets the record to "2", and on
            // completion sets both the record and the scheme to "3".
            SearchObjSyncConfService.updateSchemeStatus(scheme.getPkValue(), "2");
            SearchObjDataSyncService.getInstance().startFullSync((Long) searchObj.getPkValue(), searchObj.getString("number"), recordId);
        } catch (Exception e) {
            LOGGER.error("planned sync failed, recordId=" + recordId, e);
            SearchObjSyncConfService.syncException(recordId, e.getMessage());
        }
    }
}
