/*
 * execute handles each variable on its own: parse turns the JSON into a list, and the matching
 * save method rebuilds the rows. Each save method follows the same order. replaceRows first
 * collects the old pks by alias and deletes all of the object's rows. newRow then creates each new
 * row, setting a collected pk when one exists. Finally one batch save writes all rows. The three
 * variables touch different tables, so their order in execute does not matter.
 */
package kd.hrmp.hrss.business.domain.search.service.searchobj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.OperationPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.common.model.searchobj.SchObjEntityRelation;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;

/**
 * Server side of the search object's save: stores the joined entities, query fields and entity relations that the
 * page hands over as the option variables "joinEntities", "queryFields" and "entityRelations" (JSON lists). Each
 * list replaces the object's previous rows, in list order. An entity or field that was already stored under the same
 * alias keeps its pk, because scenes and weights refer to those rows. A variable that is not given leaves its rows
 * as they are.
 */
public class SearchObjectSaveOp implements OperationPlugin {

    @Override
    public void execute(String operationKey, DynamicObject dataEntity, Map<String, String> variables) {
        String joinEntities = variables.get("joinEntities");
        if (joinEntities != null) {
            // If the JSON parses to no list, parse returns an empty list. The object's rows are
            // then deleted and none are saved.
            saveJoinEntities(dataEntity, parse(joinEntities, SchObjJoinEntity.class));
        }
        String queryFields = variables.get("queryFields");
        if (queryFields != null) {
            saveQueryFields(dataEntity, parse(queryFields, SchObjQueryField.class));
        }
        String entityRelations = variables.get("entityRelations");
        if (entityRelations != null) {
            saveEntityRelations(dataEntity, parse(entityRelations, SchObjEntityRelation.class));
        }
    }

    private void saveJoinEntities(DynamicObject searchObj, List<SchObjJoinEntity> entities) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SearchObjectService.ENTITY_JOIN_ENTITY);
        // Each old pk is removed from the map when reused, so it goes to at most one row. If two
        // entities share an alias, the first gets the old pk and the second does not.
        Map<String, Object> oldIds = replaceRows(helper, searchObj.getPkValue(), "entityalias");
        List<DynamicObject> rows = new ArrayList<>(entities.size());
        for (SchObjJoinEntity entity : entities) {
            DynamicObject row = newRow(helper, searchObj, oldIds.remove(entity.getEntityAlias()));
            row.set("entitynumber", nullToEmpty(entity.getEntityNumber()));
            row.set("entityalias", nullToEmpty(entity.getEntityAlias()));
            OrmLocaleValue entityName = OrmLocaleValue.from(entity.getEntityName());
            // When the localized name has no value for the current locale, the display name fills
            // it, e.g. an empty name with display "Employee" stores "Employee".
            if (entityName.getLocaleValue().isEmpty() && entity.getDisplayName() != null) {
                entityName.setLocaleValue(entity.getDisplayName());
            }
            row.set("entityname", entityName);
            // With no display name given, the name's locale value is stored in its place.
            row.set("displayname", entity.getDisplayName() == null ? entityName.getLocaleValue() : entity.getDisplayName());
            row.set("type", nullToEmpty(entity.getType()));
            row.set("longnumber", nullToEmpty(entity.getLongNumber()));
            row.set("parentlongnumber", nullToEmpty(entity.getParentLongNumber()));
            row.set("searchtarget", entity.isSearchTarget());
            rows.add(row);
        }
        save(helper, rows);
    }

    private void saveQueryFields(DynamicObject searchObj, List<SchObjQueryField> fields) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SearchObjectService.ENTITY_QUERY_FIELD);
        Map<String, Object> oldIds = replaceRows(helper, searchObj.getPkValue(), "fieldalias");
        List<DynamicObject> rows = new ArrayList<>(fields.size());
        for (SchObjQueryField field : fields) {
            DynamicObject row = newRow(helper, searchObj, oldIds.remove(field.getFieldAlias()));
            row.set("fieldalias", nullToEmpty(field.getFieldAlias()));
            row.set("fieldname", OrmLocaleValue.from(field.getFieldName()));
            row.set("fieldnumber", nullToEmpty(field.getFieldNumber()));
            row.set("entitynumber", nullToEmpty(field.getEntityNumber()));
            row.set("entityname", OrmLocaleValue.from(field.getEntityName()));
            row.set("fieldpath", nullToEmpty(field.getFieldPath()));
            row.set("valuetype", nullToEmpty(field.getValueType()));
            row.set("complextype", nullToEmpty(field.getComplexType()));
            row.set("controltype", nullToEmpty(field.getControlType()));
            row.set("basedatanum", nullToEmpty(field.getBaseDataNum()));
            row.set("basedataidtype", nullToEmpty(field.getBaseDataIdType()));
            row.set("virtualentityfield", field.isVirtualEntityField());
            rows.add(row);
        }
        save(helper, rows);
    }

    private void saveEntityRelations(DynamicObject searchObj, List<SchObjEntityRelation> relations) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SearchObjectService.ENTITY_RELATION);
        // Relations have no alias key. All their rows are deleted, and none of their old pks are
        // reused.
        replaceRows(helper, searchObj.getPkValue(), null);
        List<DynamicObject> rows = new ArrayList<>(relations.size());
        for (SchObjEntityRelation relation : relations) {
            DynamicObject row = newRow(helper, searchObj, null);
            row.set("entitynumber", nullToEmpty(relation.getEntityNumber()));
            row.set("entityalias", nullToEmpty(relation.getEntityAlias()));
            row.set("joinentitynumber", nullToEmpty(relation.getJoinEntityNumber()));
            row.set("joinentityalias", nullToEmpty(relation.getJoinEntityAlias()));
            row.set("jointype", nullToEmpty(relation.getJoinType()));
            // Conditions are stored as JSON text. A null list is stored as "[]", so the column
            // always holds a parsable array.
            row.set("conditions", relation.getConditions() == null ? "[]" : JSON.toJSONString(relation.getConditions()));
            rows.add(row);
        }
        save(helper, rows);
    }

    /** Deletes the object's rows and returns their pks by the value of aliasKey (an empty map without a key). */
    private Map<String, Object> replaceRows(HRBaseServiceHelper helper, Object searchObjId, String aliasKey) {
        // All rows of the search object are matched by the searchobj field. The same filter drives
        // both the load and the delete.
        QFilter[] filters = new QFilter[]{new QFilter("searchobj", "=", searchObjId)};
        Map<String, Object> oldIds = new HashMap<>(16);
        if (aliasKey != null) {
            for (DynamicObject oldRow : helper.loadDynamicObjectArray(filters)) {
                // putIfAbsent keeps the first loaded pk when stored rows share an alias.
                oldIds.putIfAbsent(oldRow.getString(aliasKey), oldRow.getPkValue());
            }
        }
        // The delete runs before any save. Rows that reuse a pk are written again under that id,
        // and any old row whose alias is no longer listed stays deleted.
        helper.deleteByFilter(filters);
        return oldIds;
    }

    private DynamicObject newRow(HRBaseServiceHelper helper, DynamicObject searchObj, Object oldId) {
        DynamicObject row = helper.generateEmptyDynamicObject();
        if (oldId != null) {
            // Without an old pk the row keeps whatever id generateEmptyDynamicObject gave it.
            row.set("id", oldId);
        }
        row.set("searchobj", searchObj);
        return row;
    }

    private void save(HRBaseServiceHelper helper, List<DynamicObject> rows) {
        // An empty list skips the save call entirely; the delete has already run.
        if (!rows.isEmpty()) {
            helper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static <T> List<T> parse(String json, Class<T> type) {
        List<T> list = JSON.parseArray(json, type);
        // parseArray yields null for an absent array, which is mapped to an empty list here.
        return list == null ? new ArrayList<>() : list;
    }

    private static String nullToEmpty(String value) {
        // Absent strings are stored as "". SearchObjectService maps several of these columns back
        // to null when reading.
        return value == null ? "" : value;
    }
}
