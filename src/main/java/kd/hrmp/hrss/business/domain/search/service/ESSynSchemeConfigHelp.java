/*
 * Reads and writes search-object sync schemes and their sync records through HRBaseServiceHelper,
 * building a new helper on every call and keeping no state beyond the shared instance. A scheme is
 * found by its search object or by its pk. Records are found through their essyncschemeid, either
 * loaded whole or queried as a few columns in a fixed order. Scheme status changes save the passed
 * object back, while record status changes are handed to SearchObjSyncConfService. The ES
 * configuration is read from another application's entity, and its first row is used.
 */
package kd.hrmp.hrss.business.domain.search.service;

import static kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjSyncConfService.RECORD_ENTITY;
import static kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjSyncConfService.SCHEME_ENTITY;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjSyncConfService;

/**
 * 同步方案（hrss_essyncscheme）与同步记录（hrss_essynrecord）的读写。
 */
public class ESSynSchemeConfigHelp {

    private static final String ES_CONFIG_ENTITY = "hrcs_esconfig";

    /**
     * Created eagerly. The class has no other fields, so this one instance carries nothing from
     * one call to the next.
     */
    private static final ESSynSchemeConfigHelp INSTANCE = new ESSynSchemeConfigHelp();

    private ESSynSchemeConfigHelp() {
    }

    public static ESSynSchemeConfigHelp getInstance() {
        return INSTANCE;
    }

    /**
     * 生成（或重置为“待同步”）搜索对象的同步方案，每个搜索对象一个方案。
     */
    public void generESSynScheme(Long searchObjId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SCHEME_ENTITY);
        // A second call finds the scheme saved by the first one instead of creating another, so it
        // only resets the status.
        DynamicObject scheme = helper.loadDynamicObject(new QFilter("searchobj", "=", searchObjId));
        if (scheme == null) {
            scheme = helper.generateEmptyDynamicObject();
            // Only the pk of the search object is set; the reference object itself is not loaded.
            scheme.set("searchobj_id", searchObjId);
        }
        // Overwrites whatever status an existing scheme had before, so a scheme in any state goes
        // back to "1".
        scheme.set("essynstatus", "1");
        helper.saveOne(scheme);
    }

    public DynamicObject[] loadESSynRecordBySchemeId(Object schemeId) {
        // Loads the full record objects with no ordering applied.
        return new HRBaseServiceHelper(RECORD_ENTITY).loadDynamicObjectArray(new QFilter[]{new QFilter("essyncschemeid", "=", schemeId)});
    }

    /**
     * 方案下的同步记录，按创建时间倒序（最新的在前）。
     */
    public DynamicObject[] loadESSynRecordBySchemeIdOrderByCreateTime(Long schemeId) {
        // Reads only three columns. The "id desc" tie-breaker keeps the order fixed when two
        // records share a createtime.
        return new HRBaseServiceHelper(RECORD_ENTITY).query("id,synstatus,syntype",
                new QFilter[]{new QFilter("essyncschemeid", "=", schemeId)}, "createtime desc, id desc");
    }

    /**
     * 全部同步记录，按计划同步时间倒序。
     */
    public DynamicObject[] loadAllESSynRecordBySchemeIdOrderByPlanTime() {
        // Applies no filter, so the records of every scheme are returned; essyncschemeid is
        // included so callers can tell them apart.
        return new HRBaseServiceHelper(RECORD_ENTITY).query("id,essyncschemeid,plansynctime,synstatus", new QFilter[0],
                "plansynctime desc");
    }

    /**
     * 方案对应的搜索对象；方案或搜索对象不存在时提示并抛出业务异常。
     */
    public DynamicObject getSearchObjByScheme(Object schemeId, IFormView view) {
        // A missing scheme and a scheme with an empty searchobj both lead to the same failure.
        DynamicObject scheme = loadSynSchemeById(schemeId);
        DynamicObject searchObj = scheme == null ? null : scheme.getDynamicObject("searchobj");
        if (searchObj == null) {
            String msg = ResManager.loadKDString("搜索对象不存在。", "ESSynSchemeConfigHelp_0", "hrmp-hrss-business");
            // The tip is shown before the exception aborts the action, so view must not be null
            // when nothing is found.
            view.showTipNotification(msg);
            throw new KDBizException(msg);
        }
        return searchObj;
    }

    public DynamicObject loadSynSchemeById(Object pk) {
        return new HRBaseServiceHelper(SCHEME_ENTITY).loadDynamicObject(new QFilter("id", "=", pk));
    }

    /**
     * Saves the passed object as it is, so it must be a scheme loaded from SCHEME_ENTITY.
     */
    public void updateSchemeStatus(DynamicObject scheme, String status) {
        scheme.set("essynstatus", status);
        new HRBaseServiceHelper(SCHEME_ENTITY).saveOne(scheme);
    }

    public void updateSynRecordStatus(Object recordId, String status) {
        // Delegates entirely to SearchObjSyncConfService; this method adds no checks of its own.
        SearchObjSyncConfService.updateRecordStatusUnless(recordId, status);
    }

    public DynamicObject querySynRecordOne(Object pk) {
        return new HRBaseServiceHelper(RECORD_ENTITY).loadDynamicObject(new QFilter("id", "=", pk));
    }

    /**
     * 同步记录的状态，记录不存在时为null。进度条每次刷新都会调用。
     */
    public String querySyncStatus(Object recordId) {
        // Queries only two columns instead of loading the whole record, which keeps this frequent
        // call light.
        DynamicObject[] rows = new HRBaseServiceHelper(RECORD_ENTITY).query("id,synstatus",
                new QFilter[]{new QFilter("id", "=", recordId)});
        return rows.length == 0 ? null : rows[0].getString("synstatus");
    }

    /**
     * ES服务配置（其他应用的 hrcs_esconfig），未配置时为null。
     */
    public DynamicObject getEsConfig() {
        // Loads every configuration row. When several exist, only the first one in load order is
        // returned.
        DynamicObject[] configs = new HRBaseServiceHelper(ES_CONFIG_ENTITY).loadDynamicObjectArray(new QFilter[0]);
        return configs.length == 0 ? null : configs[0];
    }
}
