package kd.hrmp.hrss.business.domain.search.service.searchobj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hrmp.hrss.common.model.searchobj.SchObjEntityRelation;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;

/**
 * Reads a search object's joined entities, query fields and entity relations, as SearchObjectSaveOp stored them.
 */
public class SearchObjectService {

    static final String ENTITY_JOIN_ENTITY = "hrss_schobjjoinentity";

    static final String ENTITY_QUERY_FIELD = "hrss_schobjqueryfield";

    static final String ENTITY_RELATION = "hrss_schobjentityrelation";

    private static final Log LOGGER = LogFactory.getLog(SearchObjectService.class);

    private static final SearchObjectService INSTANCE = new SearchObjectService();

    private SearchObjectService() {
    }

    public static SearchObjectService getInstance() {
        return INSTANCE;
    }

    /**
     * The joined entities of the search object, the main entity first, then the others in their saved order. Empty
     * for a null or 0 id.
     */
    public List<SchObjJoinEntity> queryAndAssembleJoinEntities(Long searchObjId) {
        List<SchObjJoinEntity> mainEntities = new ArrayList<>(1);
        List<SchObjJoinEntity> subEntities = new ArrayList<>(16);
        for (DynamicObject row : queryRows(ENTITY_JOIN_ENTITY, searchObjId)) {
            SchObjJoinEntity entity = new SchObjJoinEntity();
            entity.setId(String.valueOf(row.getPkValue()));
            entity.setEntityNumber(row.getString("entitynumber"));
            entity.setEntityAlias(row.getString("entityalias"));
            LocaleString entityName = toLocaleString(row.get("entityname"));
            entity.setEntityName(entityName);
            String displayName = row.getString("displayname");
            entity.setDisplayName(displayName == null || displayName.isEmpty() ? entityName.getLocaleValue() : displayName);
            entity.setType(row.getString("type"));
            entity.setLongNumber(emptyToNull(row.getString("longnumber")));
            entity.setParentLongNumber(emptyToNull(row.getString("parentlongnumber")));
            entity.setSearchTarget(row.getBoolean("searchtarget"));
            if ("main".equals(entity.getType())) {
                mainEntities.add(entity);
            } else {
                subEntities.add(entity);
            }
        }
        mainEntities.addAll(subEntities);
        return mainEntities;
    }

    /** The query fields of the search object in their saved order; the id is the row's pk as text. */
    public List<SchObjQueryField> queryAndAssembleQueryFields(Long searchObjId) {
        List<SchObjQueryField> fields = new ArrayList<>(16);
        for (DynamicObject row : queryRows(ENTITY_QUERY_FIELD, searchObjId)) {
            SchObjQueryField field = new SchObjQueryField();
            field.setId(String.valueOf(row.getPkValue()));
            field.setFieldAlias(row.getString("fieldalias"));
            field.setFieldName(toLocaleString(row.get("fieldname")));
            field.setFieldNumber(emptyToNull(row.getString("fieldnumber")));
            field.setEntityNumber(row.getString("entitynumber"));
            field.setEntityName(toLocaleString(row.get("entityname")));
            field.setFieldPath(emptyToNull(row.getString("fieldpath")));
            field.setValueType(emptyToNull(row.getString("valuetype")));
            field.setComplexType(emptyToNull(row.getString("complextype")));
            field.setControlType(emptyToNull(row.getString("controltype")));
            field.setBaseDataNum(emptyToNull(row.getString("basedatanum")));
            field.setBaseDataIdType(emptyToNull(row.getString("basedataidtype")));
            field.setVirtualEntityField(row.getBoolean("virtualentityfield"));
            fields.add(field);
        }
        return fields;
    }

    /** The entity relations of the search object in their saved order, each with a non-null condition list. */
    public List<SchObjEntityRelation> queryAndAssembleEntityRelations(Long searchObjId) {
        List<SchObjEntityRelation> relations = new ArrayList<>(16);
        for (DynamicObject row : queryRows(ENTITY_RELATION, searchObjId)) {
            SchObjEntityRelation relation = new SchObjEntityRelation();
            relation.setEntityNumber(row.getString("entitynumber"));
            relation.setEntityAlias(row.getString("entityalias"));
            relation.setJoinEntityNumber(row.getString("joinentitynumber"));
            relation.setJoinEntityAlias(row.getString("joinentityalias"));
            relation.setJoinType(row.getString("jointype"));
            String conditions = row.getString("conditions");
            List<JoinConditionBo> conditionList = null;
            if (conditions != null && !conditions.trim().isEmpty()) {
                conditionList = JSON.parseArray(conditions, JoinConditionBo.class);
            }
            relation.setConditions(conditionList == null ? new ArrayList<>() : conditionList);
            relations.add(relation);
        }
        return relations;
    }

    /** Marks the entities that are the main entity of a label-tagging object, asking once per entity number. */
    public void setTargetMainObject(List<SchObjJoinEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        Map<String, Boolean> targetByNumber = new HashMap<>(entities.size());
        for (SchObjJoinEntity entity : entities) {
            Boolean target = targetByNumber.computeIfAbsent(String.valueOf(entity.getEntityNumber()),
                    number -> isTargetMainObject(entity.getEntityNumber()));
            entity.setTargetObjMainEntity(target);
        }
    }

    /**
     * True when the label app has a tagging object whose main entity is this entity. Any failure of the label service
     * gives false.
     */
    public boolean isTargetMainObject(String entityNumber) {
        if (entityNumber == null || entityNumber.isEmpty()) {
            return false;
        }
        try {
            Object reply = HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService",
                    "queryLabelObjectsByEntityNumber", new Object[]{entityNumber});
            if (!(reply instanceof Map)) {
                return false;
            }
            Map<?, ?> result = (Map<?, ?>) reply;
            if (!Boolean.TRUE.equals(result.get("success"))) {
                return false;
            }
            Object data = result.get("data");
            if (data instanceof Collection) {
                return !((Collection<?>) data).isEmpty();
            }
            if (data instanceof Map) {
                return !((Map<?, ?>) data).isEmpty();
            }
            return data != null;
        } catch (RuntimeException e) {
            LOGGER.error(e);
            return false;
        }
    }

    /** The query field rows with these pks. */
    public DynamicObject[] getSearchFieldByIds(Object[] pks) {
        if (pks == null || pks.length == 0) {
            return new DynamicObject[0];
        }
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY_QUERY_FIELD).loadDynamicObjectArray(pks);
        return rows == null ? new DynamicObject[0] : rows;
    }

    /** The join entity row with this pk, or null. */
    public DynamicObject getSearchJoinEntityById(Long id) {
        if (id == null) {
            return null;
        }
        return new HRBaseServiceHelper(ENTITY_JOIN_ENTITY).loadDynamicObject(new QFilter[]{new QFilter("id", "=", id)});
    }

    private List<DynamicObject> queryRows(String entityNumber, Long searchObjId) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (searchObjId == null || searchObjId == 0L) {
            return result;
        }
        DynamicObject[] rows = new HRBaseServiceHelper(entityNumber)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("searchobj", "=", searchObjId)});
        if (rows == null) {
            return result;
        }
        // The store answers in insert order, and SearchObjectSaveOp inserts an object's rows in list order.
        for (DynamicObject row : rows) {
            result.add(row);
        }
        return result;
    }

    static LocaleString toLocaleString(Object value) {
        LocaleString result = new LocaleString();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    result.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        } else if (value instanceof ILocaleString) {
            result.setLocaleValue(((ILocaleString) value).getLocaleValue());
        } else if (value != null) {
            result.setLocaleValue(String.valueOf(value));
        }
        return result;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
