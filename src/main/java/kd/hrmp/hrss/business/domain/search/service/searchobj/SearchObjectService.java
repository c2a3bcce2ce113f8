package kd.hrmp.hrss.business.domain.search.service.searchobj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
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

    /**
     * The class holds no state, so one shared instance serves all callers.
     */
    private static final SearchObjectService INSTANCE = new SearchObjectService();

    private SearchObjectService() {
    }

    public static SearchObjectService getInstance() {
        return INSTANCE;
    }

    /** The joined entities of the search object in their saved order. Empty for a null or 0 id. */
    public List<SchObjJoinEntity> queryAndAssembleJoinEntities(Long searchObjId) {
        List<SchObjJoinEntity> entities = new ArrayList<>(16);
        for (DynamicObject row : queryRows(ENTITY_JOIN_ENTITY, searchObjId)) {
            SchObjJoinEntity entity = new SchObjJoinEntity();
            // The id is the pk as text, the same pk SearchObjectSaveOp reuses for an unchanged
            // alias.
            entity.setId(String.valueOf(row.getPkValue()));
            entity.setEntityNumber(row.getString("entitynumber"));
            entity.setEntityAlias(row.getString("entityalias"));
            LocaleString entityName = (LocaleString) row.get("entityname");
            entity.setEntityName(entityName);
            String displayName = row.getString("displayname");
            // An empty display name falls back to the entity name's text, matching the save side.
            entity.setDisplayName(displayName == null || displayName.isEmpty() ? entityName.getLocaleValue() : displayName);
            entity.setType(row.getString("type"));
            // The save side writes null as "", and this turns it back into null. entitynumber,
            // entityalias and type are not converted and stay "" when empty.
            entity.setLongNumber(emptyToNull(row.getString("longnumber")));
            entity.setParentLongNumber(emptyToNull(row.getString("parentlongnumber")));
            entity.setSearchTarget(row.getBoolean("searchtarget"));
            entities.add(entity);
        }
        return entities;
    }

    /** The query fields of the search object in their saved order; the id is the row's pk as text. */
    public List<SchObjQueryField> queryAndAssembleQueryFields(Long searchObjId) {
        List<SchObjQueryField> fields = new ArrayList<>(16);
        for (DynamicObject row : queryRows(ENTITY_QUERY_FIELD, searchObjId)) {
            SchObjQueryField field = new SchObjQueryField();
            field.setId(String.valueOf(row.getPkValue()));
            // fieldalias and entitynumber stay "" when empty. The other text fields return to
            // null.
            field.setFieldAlias(row.getString("fieldalias"));
            field.setFieldName((LocaleString) row.get("fieldname"));
            field.setFieldNumber(emptyToNull(row.getString("fieldnumber")));
            field.setEntityNumber(row.getString("entitynumber"));
            field.setEntityName((LocaleString) row.get("entityname"));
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
            // Blank text gives an empty list without parsing.
            if (conditions != null && !conditions.trim().isEmpty()) {
                conditionList = JSON.parseArray(conditions, JoinConditionBo.class);
            }
            // A null parse result is replaced as well, so getConditions is never null here.
            relation.setConditions(conditionList == null ? new ArrayList<>() : conditionList);
            relations.add(relation);
        }
        return relations;
    }

    /** Marks the entities that are the main entity of a label-tagging object. */
    public void setTargetMainObject(List<SchObjJoinEntity> entities) {
        for (SchObjJoinEntity entity : entities) {
            // This makes one remote service call per entity.
            entity.setTargetObjMainEntity(isTargetMainObject(entity.getEntityNumber()));
        }
    }

    /** True when the label app has a tagging object whose main entity is this entity. */
    public boolean isTargetMainObject(String entityNumber) {
        Map<?, ?> result = (Map<?, ?>) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService",
                "queryLabelObjectsByEntityNumber", new Object[]{entityNumber});
        // Anything but a success of TRUE counts as false. When success is TRUE, "data" must be a
        // collection.
        return Boolean.TRUE.equals(result.get("success")) && !((Collection<?>) result.get("data")).isEmpty();
    }

    /** The query field rows with these pks. */
    public DynamicObject[] getSearchFieldByIds(Object[] pks) {
        // The lookup is by pk, not by searchobj, so rows of any search object can come back.
        return new HRBaseServiceHelper(ENTITY_QUERY_FIELD).loadDynamicObjectArray(pks);
    }

    /** The join entity row with this pk, or null. */
    public DynamicObject getSearchJoinEntityById(Long id) {
        return new HRBaseServiceHelper(ENTITY_JOIN_ENTITY).loadDynamicObject(new QFilter[]{new QFilter("id", "=", id)});
    }

    /** The rows in insert order, which is the order SearchObjectSaveOp saves an object's lists in. */
    private DynamicObject[] queryRows(String entityNumber, Long searchObjId) {
        // 0 is treated like null: no query runs, and every assemble method returns an empty list.
        if (searchObjId == null || searchObjId == 0L) {
            return new DynamicObject[0];
        }
        return new HRBaseServiceHelper(entityNumber)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("searchobj", "=", searchObjId)});
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
