package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;

/**
 * 同步记录的状态、计数与异常信息。
 */
public class SearchObjSyncConfService {

    private static final Log LOGGER = LogFactory.getLog(SearchObjSyncConfService.class);

    /** 同步记录行的读改写都在这把锁内，避免同步线程与页面操作互相覆盖状态。 */
    public static final Object RECORD_LOCK = new Object();

    public static final String RECORD_ENTITY = "hrss_essynrecord";
    public static final String SCHEME_ENTITY = "hrss_essyncscheme";
    /** 已同步行数 */
    public static final String FIELD_SYNC_COUNT = "syncount";
    /** 同步异常信息 */
    public static final String FIELD_ERROR_MSG = "errormsg";
    public static final int ERROR_MSG_MAX_LENGTH = 2000;

    private SearchObjSyncConfService() {
    }

    /**
     * 同步异常：记录置为“5”并记下异常信息，所属方案同样置为“5”。不抛异常。
     */
    public static void syncException(Long recordId, String message) {
        if (recordId == null) {
            return;
        }
        try {
            DynamicObject record;
            synchronized (RECORD_LOCK) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(RECORD_ENTITY);
                record = helper.loadDynamicObject(new QFilter("id", "=", recordId));
                if (record == null) {
                    return;
                }
                record.set("synstatus", "5");
                if (hasProperty(record, FIELD_ERROR_MSG)) {
                    String msg = message == null ? "" : message;
                    record.set(FIELD_ERROR_MSG, msg.length() > ERROR_MSG_MAX_LENGTH ? msg.substring(0, ERROR_MSG_MAX_LENGTH) : msg);
                }
                helper.saveOne(record);
            }
            DynamicObject scheme = record.getDynamicObject("essyncschemeid");
            if (scheme != null) {
                updateSchemeStatus(scheme.getPkValue(), "5");
            }
        } catch (Exception e) {
            LOGGER.error("syncException save error, recordId=" + recordId, e);
        }
    }

    /**
     * 同步记录已同步的行数，未知时为0。
     */
    public static int querySyncDataCount(Long recordId) {
        if (recordId == null) {
            return 0;
        }
        DynamicObject record = new HRBaseServiceHelper(RECORD_ENTITY).loadDynamicObject(new QFilter("id", "=", recordId));
        if (record == null || !hasProperty(record, FIELD_SYNC_COUNT)) {
            return 0;
        }
        return Math.max(0, record.getInt(FIELD_SYNC_COUNT));
    }

    /**
     * 需要同步的总行数：搜索对象主实体中满足数据过滤条件的行数。
     */
    public static int queryNeedSyncDataCount(Long searchObjId) {
        if (searchObjId == null || searchObjId == 0L) {
            return 0;
        }
        try {
            List<SchObjJoinEntity> joinEntities = SearchObjectService.getInstance().queryAndAssembleJoinEntities(searchObjId);
            SchObjJoinEntity main = SearchObjDataSyncService.getMainEntity(joinEntities);
            if (main == null) {
                return 0;
            }
            List<SchObjQueryField> fields = SearchObjectService.getInstance().queryAndAssembleQueryFields(searchObjId);
            DynamicObject searchObj = new HRBaseServiceHelper("hrss_searchobject").loadDynamicObject(new QFilter("id", "=", searchObjId));
            String dataFilter = searchObj == null ? null : searchObj.getString("datafilter");
            QFilter filter = SearchRuleFilterConverter.toMainEntityFilter(dataFilter, main, joinEntities, fields);
            return new HRBaseServiceHelper(main.getEntityNumber()).count(filter == null ? new QFilter[0] : new QFilter[]{filter});
        } catch (Exception e) {
            LOGGER.error("queryNeedSyncDataCount error, searchObjId=" + searchObjId, e);
            return 0;
        }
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
            String status = record.getString("synstatus");
            if (hasProperty(record, FIELD_SYNC_COUNT)) {
                record.set(FIELD_SYNC_COUNT, count);
                helper.saveOne(record);
            }
            return status;
        }
    }

    /**
     * 只在记录不处于 exceptStatuses 之一时改状态；返回改之前的状态（记录不存在时为null）。
     */
    static String updateRecordStatusUnless(Long recordId, String status, String... exceptStatuses) {
        synchronized (RECORD_LOCK) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(RECORD_ENTITY);
            DynamicObject record = helper.loadDynamicObject(new QFilter("id", "=", recordId));
            if (record == null) {
                return null;
            }
            String old = record.getString("synstatus");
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
        if (schemeId == null) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SCHEME_ENTITY);
        DynamicObject scheme = helper.loadDynamicObject(new QFilter("id", "=", schemeId));
        if (scheme != null) {
            scheme.set("essynstatus", status);
            helper.saveOne(scheme);
        }
    }

    static boolean hasProperty(DynamicObject obj, String name) {
        return obj.getDynamicObjectType().getProperty(name) != null;
    }
}
