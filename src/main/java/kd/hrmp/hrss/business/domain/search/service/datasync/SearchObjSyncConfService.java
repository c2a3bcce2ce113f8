/*
 * Reads and writes the sync record and its scheme: status codes, synced row count and error
 * message. Each read-modify-write of a record runs inside RECORD_LOCK, so the sync loop's count
 * writes and status changes made through this class do not interleave within the process. Scheme
 * updates are not locked. updateSyncCount and updateRecordStatusUnless return the record's status,
 * which the sync loop checks for cancel ("4") or termination ("5").
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;

/**
 * 同步记录的状态、计数与异常信息。
 */
public class SearchObjSyncConfService {

    /** 同步记录行的读改写都在这把锁内，避免同步线程与页面操作互相覆盖状态。 */
    private static final Object RECORD_LOCK = new Object();

    public static final String RECORD_ENTITY = "hrss_essynrecord";
    public static final String SCHEME_ENTITY = "hrss_essyncscheme";

    private SearchObjSyncConfService() {
    }

    /**
     * 同步异常：记录置为“5”并记下异常信息，所属方案同样置为“5”。
     */
    public static void syncException(Long recordId, String message) {
        // The record is kept outside the lock so the scheme update runs after the lock is
        // released.
        DynamicObject record;
        synchronized (RECORD_LOCK) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(RECORD_ENTITY);
            record = helper.loadDynamicObject(new QFilter("id", "=", recordId));
            if (record == null) {
                // A missing record writes nothing and leaves the scheme unchanged.
                return;
            }
            record.set("synstatus", "5");
            record.set("errormsg", message);
            helper.saveOne(record);
        }
        DynamicObject scheme = record.getDynamicObject("essyncschemeid");
        if (scheme != null) {
            updateSchemeStatus(scheme.getPkValue(), "5");
        }
    }

    /**
     * 同步记录已同步的行数，记录不存在时为0。
     */
    public static int querySyncDataCount(Long recordId) {
        // Read without the lock, so during a sync it reflects the last multiple-of-20 count saved.
        DynamicObject record = new HRBaseServiceHelper(RECORD_ENTITY).loadDynamicObject(new QFilter("id", "=", recordId));
        return record == null ? 0 : record.getInt("syncount");
    }

    /**
     * 需要同步的总行数：搜索对象主实体中满足数据过滤条件的行数。
     */
    public static int queryNeedSyncDataCount(Long searchObjId) {
        // Uses the same filter conversion as startFullSync, so the total matches the rows it
        // loads. Rows later dropped by an inner join are still counted, so the synced count can
        // end below this total.
        SchObjJoinEntity main = SearchObjDataSyncService.getMainEntity(SearchObjectService.getInstance().queryAndAssembleJoinEntities(searchObjId));
        DynamicObject searchObj = new HRBaseServiceHelper("hrss_searchobject").loadDynamicObject(new QFilter("id", "=", searchObjId));
        if (main == null || searchObj == null) {
            return 0;
        }
        QFilter filter = SearchRuleFilterConverter.toMainEntityFilter(searchObj.getString("datafilter"), main);
        // A null filter counts every row of the main entity.
        return new HRBaseServiceHelper(main.getEntityNumber()).count(filter == null ? new QFilter[0] : new QFilter[]{filter});
    }

    /**
     * 写入同步记录的已同步行数；返回记录当前状态（记录不存在时为null）。
     */
    static String updateSyncCount(Long recordId, int count) {
        synchronized (RECORD_LOCK) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(RECORD_ENTITY);
            DynamicObject record = helper.loadDynamicObject(new QFilter("id", "=", recordId));
            if (record == null) {
                return null;
            }
            record.set("syncount", count);
            helper.saveOne(record);
            // The status comes from the record just loaded, so a cancel saved before this call is
            // returned to the sync loop.
            return record.getString("synstatus");
        }
    }

    /**
     * 只在记录不处于 exceptStatuses 之一时改状态；返回改之前的状态（记录不存在时为null）。
     */
    public static String updateRecordStatusUnless(Object recordId, String status, String... exceptStatuses) {
        synchronized (RECORD_LOCK) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(RECORD_ENTITY);
            DynamicObject record = helper.loadDynamicObject(new QFilter("id", "=", recordId));
            if (record == null) {
                return null;
            }
            String old = record.getString("synstatus");
            // Example: status "4" with exceptions "4", "5" returns "4" untouched, while status "1"
            // becomes "2" and returns "1". With no exceptions the status is always set.
            for (String except : exceptStatuses) {
                if (except.equals(old)) {
                    return old;
                }
            }
            record.set("synstatus", status);
            helper.saveOne(record);
            return old;
        }
    }

    static void updateSchemeStatus(Object schemeId, String status) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SCHEME_ENTITY);
        // A missing scheme is ignored, and the write runs outside RECORD_LOCK.
        DynamicObject scheme = helper.loadDynamicObject(new QFilter("id", "=", schemeId));
        if (scheme != null) {
            scheme.set("essynstatus", status);
            helper.saveOne(scheme);
        }
    }
}
