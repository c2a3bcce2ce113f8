/*
 * Loads one search object's data in full into a search index named after the object's number, then
 * registers DTS for incremental sync. startFullSync reads the object's join entities, fields and
 * relations, loads the main-entity rows matching the data filter and clears the index. For each
 * row, RowJoiner attaches at most one matching row per related entity, buildDocument maps the
 * joined rows to a document keyed by field alias, SearchObjLabelValues adds label values, and the
 * document is added to the index. Progress and status are written to the sync record through
 * SearchObjSyncConfService, whose returned status is polled to stop early on "4" or "5".
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dts.configoperator.DtsConfigOperator;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hrmp.hrss.business.domain.search.service.ESSynSchemeConfigHelp;
import kd.hrmp.hrss.business.domain.search.service.common.DataSyncCheckUtil;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.model.searchobj.SchObjEntityRelation;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;

/**
 * 搜索对象数据全量同步到搜索索引（每个搜索对象一个索引，索引名为搜索对象编码；文档带上各行在标签服务上的标签值），
 * 并登记增量同步（DTS）配置。
 */
public class SearchObjDataSyncService {

    private static final Log LOGGER = LogFactory.getLog(SearchObjDataSyncService.class);

    /** DTS 业务类型 */
    private static final String DTS_BUSINESS_TYPE = "hrss_search";
    /** DTS 应用 */
    private static final String DTS_APP = "hr";
    /** 每同步多少行回写一次已同步行数并检查是否被终止 */
    private static final int COUNT_STEP = 20;

    /**
     * The service has no instance fields; per-sync state lives in the joiner and label objects
     * created inside each startFullSync call.
     */
    private static final SearchObjDataSyncService INSTANCE = new SearchObjDataSyncService();

    private SearchObjDataSyncService() {
    }

    public static SearchObjDataSyncService getInstance() {
        return INSTANCE;
    }

    /** 搜索对象的 DTS 映射规则 */
    private static String getMappingRule(String searchObjNumber) {
        // The rule ties registerDtsConfig to deleteDtsConfig, so both must build it the same way,
        // e.g. search object "emp" gives "hrss_search_emp".
        return "hrss_search_" + searchObjNumber;
    }

    /**
     * Returns the first entity whose type is "main", or null. startFullSync treats null as an
     * error, and queryNeedSyncDataCount treats it as zero rows.
     */
    static SchObjJoinEntity getMainEntity(List<SchObjJoinEntity> joinEntities) {
        for (SchObjJoinEntity entity : joinEntities) {
            if ("main".equals(entity.getType())) {
                return entity;
            }
        }
        return null;
    }

    /**
     * 全量同步。完成时记录与方案置为“3”；期间记录被终止（“5”）或取消（“4”）则提前结束。失败时抛出异常，由调用方记到记录上。
     */
    public void startFullSync(Long searchObjId, String searchObjNumber, Long recordId) {
        // Checked before the record is touched, so a missing ES config throws while the record
        // status is unchanged.
        if (!DataSyncCheckUtil.esServiceConfig()) {
            throw new KDBizException(ResManager.loadKDString("请配置ES环境后，再执行数据同步。", "SearchObjDataSyncService_0", "hrmp-hrss-business"));
        }
        // Moves the record to "2" unless it is already "4" or "5", and uses the returned old
        // status to decide whether to quit. A missing record returns null and the sync proceeds.
        if (isStopped(SearchObjSyncConfService.updateRecordStatusUnless(recordId, "2", "4", "5"))) {
            return;
        }
        DynamicObject searchObj = new HRBaseServiceHelper("hrss_searchobject").loadDynamicObject(new QFilter("id", "=", searchObjId));
        if (searchObj == null) {
            throw new KDBizException(ResManager.loadKDString("搜索对象不存在。", "SearchObjDataSyncService_1", "hrmp-hrss-business"));
        }
        SearchObjectService objectService = SearchObjectService.getInstance();
        List<SchObjJoinEntity> joinEntities = objectService.queryAndAssembleJoinEntities(searchObjId);
        List<SchObjQueryField> fields = objectService.queryAndAssembleQueryFields(searchObjId);
        List<SchObjEntityRelation> relations = objectService.queryAndAssembleEntityRelations(searchObjId);
        SchObjJoinEntity main = getMainEntity(joinEntities);
        if (main == null) {
            throw new KDBizException(ResManager.loadKDString("搜索对象未配置主实体。", "SearchObjDataSyncService_2", "hrmp-hrss-business"));
        }

        // A null filter means no data filter, so every main-entity row is loaded.
        QFilter dataFilter = SearchRuleFilterConverter.toMainEntityFilter(searchObj.getString("datafilter"), main);
        DynamicObject[] rows = new HRBaseServiceHelper(main.getEntityNumber())
                .loadDynamicObjectArray(dataFilter == null ? new QFilter[0] : new QFilter[]{dataFilter});

        // The index is emptied before any write, so documents from an earlier sync do not remain.
        // A stop after this point leaves only the documents added so far.
        host.SearchIndex.clear(searchObjNumber);
        // Both helpers cache lookups, and being created per call their caches last only for this
        // sync.
        RowJoiner joiner = new RowJoiner(main, joinEntities, relations);
        SearchObjLabelValues labels = new SearchObjLabelValues();
        int synced = 0;
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> rowsByAlias = joiner.join(row);
            // Null means an inner join found no match, so the row is neither indexed nor counted.
            if (rowsByAlias == null) {
                continue;
            }
            Map<String, Object> doc = buildDocument(row, rowsByAlias, main, joinEntities, fields);
            labels.addTo(doc, rowsByAlias, main, joinEntities);
            host.SearchIndex.add(searchObjNumber, doc);
            synced++;
            // With COUNT_STEP 20, the count is written and the status checked after 20, 40, 60
            // documents, so a cancel saved at row 45 is noticed at row 60.
            if (synced % COUNT_STEP == 0 && isStopped(SearchObjSyncConfService.updateSyncCount(recordId, synced))) {
                LOGGER.info("startFullSync stopped, recordId=" + recordId);
                return;
            }
        }
        // The final count is written even when it is not a multiple of 20, e.g. 47.
        if (isStopped(SearchObjSyncConfService.updateSyncCount(recordId, synced))) {
            return;
        }

        // DTS is registered only after every row has been indexed, and the call returns at once
        // when DTS is disabled.
        registerDtsConfig(main.getEntityNumber(), searchObjNumber);

        // The record is set to "3" unless it was cancelled or terminated meanwhile, in which case
        // the scheme is left as it is.
        if (isStopped(SearchObjSyncConfService.updateRecordStatusUnless(recordId, "3", "4", "5"))) {
            return;
        }
        // The scheme is looked up by search object id rather than through the record.
        DynamicObject scheme = new HRBaseServiceHelper(SearchObjSyncConfService.SCHEME_ENTITY).loadDynamicObject(new QFilter("searchobj", "=", searchObjId));
        if (scheme != null) {
            ESSynSchemeConfigHelp.getInstance().updateSchemeStatus(scheme, "3");
        }
    }

    private static boolean isStopped(String status) {
        // Only "4" and "5" stop a sync; null, returned for a missing record, lets it continue.
        return "4".equals(status) || "5".equals(status);
    }

    /**
     * 停止搜索对象的增量同步：删除 startFullSync 登记的 DTS 配置，配置不存在时无影响。
     */
    public void deleteDtsConfig(String searchObjNumber, String mainEntityNumber) {
        // The main entity number is passed as a one-item list to DtsService, matching the entity
        // registered in registerDtsConfig.
        DtsService.deleteDtsConfig(mainEntityNumber, DTS_BUSINESS_TYPE, DTS_APP, getMappingRule(searchObjNumber));
    }

    private void registerDtsConfig(String mainEntityNumber, String searchObjNumber) {
        if (!DataSyncCheckUtil.dtsEnable()) {
            return;
        }
        DtsConfigOperator operator = DtsConfigOperatorFactory.getDefault();
        String rule = getMappingRule(searchObjNumber);
        // The configuration is added and then enabled under the same four keys.
        operator.addDtsConfig(mainEntityNumber, DTS_BUSINESS_TYPE, DTS_APP, rule);
        operator.enableDtsConfig(mainEntityNumber, DTS_BUSINESS_TYPE, DTS_APP, rule);
    }

    /**
     * 一行主实体数据的索引文档：id 为主实体主键，其余键为搜索对象的字段别名。
     * 基础资料字段（以及其 name/number 子字段）同时写入同路径的 id，便于按主键过滤。
     */
    static Map<String, Object> buildDocument(DynamicObject mainRow, Map<String, DynamicObject> rowsByAlias, SchObjJoinEntity main,
            List<SchObjJoinEntity> joinEntities, List<SchObjQueryField> fields) {
        // LinkedHashMap keeps "id" first, followed by aliases in field order.
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("id", mainRow.getPkValue());
        for (SchObjQueryField field : fields) {
            String alias = field.getFieldAlias();
            // Skips blank aliases and any key already present, including "id" and ".id" keys
            // written earlier for a base-data field, so the first value written for a key wins.
            if (alias == null || alias.isEmpty() || doc.containsKey(alias)) {
                continue;
            }
            // target[0] is the entity alias used to pick the joined row, and target[1] is the
            // property path read from it.
            String[] target = resolve(alias, main, joinEntities);
            DynamicObject row = rowsByAlias.get(target[0]);
            Object raw = row == null ? null : read(row, target[1]);
            // The alias is written even when its joined row is missing, as null, so every field
            // alias has a key in the document.
            doc.put(alias, plain(raw));
            if (row == null) {
                continue;
            }
            // Example: a field "dept" holding a base-data object yields "dept" = pk and "dept.id"
            // = the same pk.
            if (raw instanceof DynamicObject) {
                doc.putIfAbsent(alias + ".id", ((DynamicObject) raw).getPkValue());
            } else if (alias.endsWith(".name") || alias.endsWith(".number")) {
                // Example: alias "dept.name" on the main entity has path "dept.name", so idAlias
                // is "dept.id" and idPath is "dept.id". A one-segment path such as "name" has no
                // idPath and adds nothing.
                String idAlias = alias.substring(0, alias.lastIndexOf('.')) + ".id";
                String idPath = target[1].contains(".") ? target[1].substring(0, target[1].lastIndexOf('.')) + ".id" : null;
                if (idPath != null && !doc.containsKey(idAlias)) {
                    Object id = read(row, idPath);
                    if (id != null) {
                        doc.put(idAlias, plain(id));
                    }
                }
            }
        }
        return doc;
    }

    /** {实体别名, 属性路径} */
    static String[] resolve(String alias, SchObjJoinEntity main, List<SchObjJoinEntity> joinEntities) {
        int dot = alias.indexOf('.');
        if (dot > 0) {
            String head = alias.substring(0, dot);
            for (SchObjJoinEntity entity : joinEntities) {
                if (head.equals(entity.getEntityAlias())) {
                    return new String[]{head, alias.substring(dot + 1)};
                }
            }
        }
        return new String[]{main.getEntityAlias(), alias};
    }

    /**
     * Any runtime exception from get, such as for a path the row does not have, yields null
     * instead of aborting the sync.
     */
    static Object read(DynamicObject row, String path) {
        try {
            return row.get(path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Reduces values to what the document stores: a referenced object becomes its pk, a locale
     * string its current-locale value, a collection a list of such values; anything else is
     * returned unchanged.
     */
    static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> items = new ArrayList<>();
            for (DynamicObject item : (DynamicObjectCollection) value) {
                // Multi-select entries carry the referenced object in fbasedataid, so the list
                // holds that object's pk. Other entries contribute their own pk.
                Object ref = item.getDynamicObjectType().getProperty("fbasedataid") != null ? item.get("fbasedataid") : item;
                items.add(plain(ref));
            }
            return items;
        }
        return value;
    }

    /**
     * 按实体关系把关联实体的行连接到主实体行上（每个关联实体取第一条匹配行）。
     * 内连接没有匹配时整行不同步；"none"（仅父子关系）或无条件的关系不连接。
     */
    private static final class RowJoiner {
        private final SchObjJoinEntity main;
        private final List<SchObjJoinEntity> subs = new ArrayList<>();
        /**
         * One relation per join alias; a later relation with the same join alias replaces an
         * earlier one.
         */
        private final Map<String, SchObjEntityRelation> relationByJoinAlias = new HashMap<>();
        /**
         * Maps a lookup key to its row, null misses included, and is shared by all main rows of a
         * sync, so identical lookups hit the database once.
         */
        private final Map<String, DynamicObject> cache = new HashMap<>();

        RowJoiner(SchObjJoinEntity main, List<SchObjJoinEntity> joinEntities, List<SchObjEntityRelation> relations) {
            this.main = main;
            for (SchObjJoinEntity entity : joinEntities) {
                // Compared by identity, so only the main object itself is excluded from the
                // sub-entities.
                if (entity != main) {
                    subs.add(entity);
                }
            }
            for (SchObjEntityRelation relation : relations) {
                relationByJoinAlias.put(relation.getJoinEntityAlias(), relation);
            }
        }

        /** 别名→行；内连接无匹配时为null */
        Map<String, DynamicObject> join(DynamicObject mainRow) {
            Map<String, DynamicObject> rows = new HashMap<>();
            rows.put(main.getEntityAlias(), mainRow);
            // Repeated passes resolve each sub-entity once its parent alias is in the map, so
            // chained relations (A to B to C) work in any list order. The loop stops when a pass
            // adds nothing, leaving entities with no relation or an unreachable parent out of the
            // map.
            List<SchObjJoinEntity> pending = new ArrayList<>(subs);
            boolean progress = true;
            while (!pending.isEmpty() && progress) {
                progress = false;
                for (int i = 0; i < pending.size(); i++) {
                    SchObjJoinEntity sub = pending.get(i);
                    SchObjEntityRelation relation = relationByJoinAlias.get(sub.getEntityAlias());
                    if (relation == null || !rows.containsKey(relation.getEntityAlias())) {
                        continue;
                    }
                    // Decrementing i after removal keeps the next pending entity from being
                    // skipped.
                    pending.remove(i--);
                    progress = true;
                    DynamicObject joined = findJoinedRow(sub, relation, rows);
                    // A failed non-inner join still stores null under the alias, and buildDocument
                    // then writes null fields for it.
                    if (joined == null && isInner(relation)) {
                        return null;
                    }
                    // A null row still makes containsKey true, so dependants of this alias are
                    // processed, and their findJoinedRow returns null because the left row is
                    // null.
                    rows.put(sub.getEntityAlias(), joined);
                }
            }
            return rows;
        }

        private static boolean isInner(SchObjEntityRelation relation) {
            String type = relation.getJoinType();
            // Case-insensitive substring match, so "inner" and "INNER JOIN" both count as inner
            // joins.
            return type != null && type.toLowerCase().contains("inner");
        }

        private DynamicObject findJoinedRow(SchObjJoinEntity sub, SchObjEntityRelation relation, Map<String, DynamicObject> rows) {
            List<JoinConditionBo> conditions = relation.getConditions();
            // These cases return null, so an inner relation with no conditions makes join drop the
            // main row.
            if ("none".equals(relation.getJoinType()) || conditions == null || conditions.isEmpty()) {
                return null;
            }
            List<QFilter> filters = new ArrayList<>();
            StringBuilder key = new StringBuilder(sub.getEntityAlias());
            for (JoinConditionBo condition : conditions) {
                // A condition without its own entity alias reads from the relation's left entity.
                String leftAlias = condition.getEntityAlias() == null ? relation.getEntityAlias() : condition.getEntityAlias();
                DynamicObject leftRow = rows.get(leftAlias);
                if (leftRow == null) {
                    return null;
                }
                // The left value passes through plain so references compare by pk. A null value
                // means no match.
                Object leftValue = plain(read(leftRow, strip(condition.getFieldAlias(), leftAlias)));
                if (leftValue == null) {
                    return null;
                }
                // A missing or empty compare type defaults to "=".
                String cp = condition.getCompareType() == null || condition.getCompareType().isEmpty() ? "=" : condition.getCompareType();
                String rightPath = strip(condition.getJoinFieldAlias(), sub.getEntityAlias());
                filters.add(new QFilter(rightPath, cp, leftValue));
                // Example: sub alias "d" with condition number = D01 gives the cache key
                // "d|number=D01".
                key.append('|').append(rightPath).append(cp).append(leftValue);
            }
            String cacheKey = key.toString();
            // containsKey is used rather than a null check from get, so a cached miss is not
            // queried again.
            if (cache.containsKey(cacheKey)) {
                return cache.get(cacheKey);
            }
            // A single object is loaded, so only one matching row is joined per main row.
            DynamicObject found = new HRBaseServiceHelper(sub.getEntityNumber()).loadDynamicObject(filters.toArray(new QFilter[0]));
            cache.put(cacheKey, found);
            return found;
        }

        private static String strip(String fieldAlias, String entityAlias) {
            if (fieldAlias == null) {
                return "id";
            }
            // Example: strip("d.number", "d") gives "number", while "e.number" is returned
            // unchanged. A null alias means the key field "id".
            return fieldAlias.startsWith(entityAlias + ".") ? fieldAlias.substring(entityAlias.length() + 1) : fieldAlias;
        }
    }
}
