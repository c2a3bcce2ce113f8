/*
 * Adds label values from the HRCS label service to index documents. For each joined entity that
 * has a row, all label assignments of that entity number are fetched once, kept for the life of
 * this object, and keyed by object id string then label id. They are copied into the document as
 * label_<id> for the main entity or <alias>.label_<id> for the others. startFullSync creates one
 * instance per sync, so each entity is queried once per run.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;

/**
 * 标签服务上的打标数据，写入索引文档：键为 label_<标签id>（主实体）或 <别名>.label_<标签id>，值为该行的标签值id列表。
 * 每个实体只向标签服务取一次。
 */
final class SearchObjLabelValues {

    /** 实体编码 → 记录主键 → 标签id → 标签值id */
    private final Map<String, Map<String, Map<Long, List<Long>>>> tagsByEntity = new HashMap<>();

    void addTo(Map<String, Object> doc, Map<String, DynamicObject> rowsByAlias, SchObjJoinEntity main, List<SchObjJoinEntity> joinEntities) {
        for (SchObjJoinEntity entity : joinEntities) {
            DynamicObject row = rowsByAlias.get(entity.getEntityAlias());
            Map<Long, List<Long>> values = row == null ? null
                    : tagsByEntity.computeIfAbsent(entity.getEntityNumber(), SearchObjLabelValues::query).get(String.valueOf(row.getPkValue()));
            if (values != null) {
                // Example: alias "d" with label 7 gives "d.label_7", and the main entity gives
                // "label_7", the form LabelFieldUtil recognises. A later entity writing the same
                // key overwrites it.
                String prefix = entity == main ? "" : entity.getEntityAlias() + ".";
                values.forEach((labelId, valueIds) -> doc.put(prefix + "label_" + labelId, valueIds));
            }
        }
    }

    private static Map<String, Map<Long, List<Long>>> query(String entityNumber) {
        Map<?, ?> reply = (Map<?, ?>) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService",
                "queryLabelValuesByEntityNumber", new Object[]{entityNumber});
        Map<String, Map<Long, List<Long>>> tags = new HashMap<>();
        // An unsuccessful reply yields an empty map that is still cached, so rows of that entity
        // get no labels for the rest of the sync.
        if (!Boolean.TRUE.equals(reply.get("success"))) {
            return tags;
        }
        for (Object item : (Collection<?>) reply.get("data")) {
            Map<?, ?> tag = (Map<?, ?>) item;
            // Example: items (objectId 5, labelId 7, value 70) and (5, 7, 71) give "5" mapped to
            // {7: [70, 71]}. labelId and labelValueId must be Long for the casts.
            tags.computeIfAbsent(String.valueOf(tag.get("objectId")), k -> new LinkedHashMap<>())
                    .computeIfAbsent((Long) tag.get("labelId"), k -> new ArrayList<>()).add((Long) tag.get("labelValueId"));
        }
        return tags;
    }
}
