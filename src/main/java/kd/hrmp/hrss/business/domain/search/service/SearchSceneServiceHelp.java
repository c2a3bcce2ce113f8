/*
 * Works on the scene records of a search object and on the scene form's result-field entry. The
 * query methods load every scene of a search object and walk their three entries,
 * sceneentryentity, searchentryentity and filterentryentity, collecting field or entity aliases
 * into sets. The field-tree handlers read the field, entity and label lists from the page cache as
 * JSON, and add or remove sceneentryentity rows for a checked or unchecked node. hasRow keeps
 * those additions from duplicating rows. Page registrations are deleted and then rebuilt from the
 * scene's searchpage. The range-dialog helpers zip comma lists by position and build the
 * validation tips.
 */
package kd.hrmp.hrss.business.domain.search.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.constants.search.RangeEntityModel;
import kd.hrmp.hrss.common.constants.search.SearchFieldLabelVO;
import kd.hrmp.hrss.common.constants.search.SearchRangeModel;
import kd.hrmp.hrss.common.enums.SearchModeEnum;
import kd.hrmp.hrss.common.enums.SearchSceneEnum;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;
import kd.hrmp.hrss.common.searchscene.FieldType;

/**
 * Services of the search scene: what the scenes of a search object use, the scene's result-field entry fed from the
 * field tree, the search-range dialog's data, and the registration of the scene's search box on business pages.
 */
public final class SearchSceneServiceHelp {

    private static final String ENTITY_SCENE = "hrss_searchscene";

    /** The scene → business page registrations of the smart-search control. */
    private static final String ENTITY_PAGE_CONTROL = "hrss_searchpagecontrol";

    /**
     * Result-field entry. addFieldRow writes fieldsource "1" with a queryfield reference, and
     * addLabelRow writes "2" with a label reference; the other methods tell the two kinds of row
     * apart by this value.
     */
    private static final String SCENE_ENTRY = "sceneentryentity";

    /**
     * Prefix of label tree node ids, so "label_42" refers to label pk 42.
     */
    private static final String LABEL_PREFIX = "label_";

    private static final String RES_GROUP = "hrmp-hrss-business";

    private SearchSceneServiceHelp() {
    }

    /**
     * The field aliases that the scenes of the search object use: result fields, field ranges (without labels) and
     * second-level filter fields.
     */
    public static Set<String> queryUsedField(Long searchObjId) {
        Set<String> used = new HashSet<>(16);
        DynamicObject[] scenes = loadScenes(searchObjId);
        for (DynamicObject scene : scenes) {
            for (DynamicObject row : scene.getDynamicObjectCollection(SCENE_ENTRY)) {
                // Only query-field rows count here; label rows are gathered separately by
                // usedLabelEntity.
                if (!"1".equals(row.getString("fieldsource"))) {
                    continue;
                }
                // Falls back to fieldnumber when queryfield is empty. addFieldRow also stores the
                // field alias there.
                String alias = row.getDynamicObject("queryfield") == null ? row.getString("fieldnumber")
                        : row.getString("queryfield.fieldalias");
                addIfNotEmpty(used, alias);
            }
            for (DynamicObject row : scene.getDynamicObjectCollection("searchentryentity")) {
                // Only field-range rows are read. Their rangenumber is a comma list, and label
                // items in it are left out.
                if (SearchSceneEnum.FIELDS.getValue().equals(row.getString("searchinfotype"))) {
                    for (String item : split(row.getString("rangenumber"))) {
                        if (!LabelFieldUtil.isLabelField(item)) {
                            used.add(item);
                        }
                    }
                }
            }
            for (DynamicObject row : scene.getDynamicObjectCollection("filterentryentity")) {
                if (row.getDynamicObject("searchobjfield") != null) {
                    addIfNotEmpty(used, row.getString("searchobjfield.fieldalias"));
                }
            }
        }
        return used;
    }

    /**
     * The entity aliases that the scenes of the search object use: entity ranges, the entities of result fields and
     * labels, and label filters.
     */
    public static Set<String> queryUsedEntity(Long searchObjId) {
        Set<String> used = new HashSet<>(16);
        DynamicObject[] scenes = loadScenes(searchObjId);
        for (DynamicObject scene : scenes) {
            for (DynamicObject row : scene.getDynamicObjectCollection("searchentryentity")) {
                // Entity-range rows contribute every item of their list, with no label filter.
                if (SearchSceneEnum.ENTITY.getValue().equals(row.getString("searchinfotype"))) {
                    used.addAll(split(row.getString("rangenumber")));
                }
            }
            for (DynamicObject row : scene.getDynamicObjectCollection(SCENE_ENTRY)) {
                if (row.getDynamicObject("searchobjentityid") != null) {
                    addIfNotEmpty(used, row.getString("searchobjentityid.entityalias"));
                }
            }
            for (DynamicObject row : scene.getDynamicObjectCollection("filterentryentity")) {
                // labelentity is taken whatever the labeltype; blank values are skipped.
                addIfNotEmpty(used, row.getString("labelentity"));
            }
        }
        return used;
    }

    /** The aliases of the entities whose labels the scenes of the search object use. */
    public static Set<String> usedLabelEntity(Long searchObjId) {
        Set<String> used = new HashSet<>(16);
        DynamicObject[] scenes = loadScenes(searchObjId);
        // Returns early so that the join-entity query is skipped when the object has no scenes.
        if (scenes.length == 0) {
            return used;
        }
        // Alias of the first join entity whose type is "main". It stays null when there is none,
        // and then the unprefixed label items below add nothing, because addIfNotEmpty skips null.
        String mainAlias = null;
        for (SchObjJoinEntity entity : SearchObjectService.getInstance().queryAndAssembleJoinEntities(searchObjId)) {
            if ("main".equals(entity.getType())) {
                mainAlias = entity.getEntityAlias();
                break;
            }
        }
        for (DynamicObject scene : scenes) {
            for (DynamicObject row : scene.getDynamicObjectCollection(SCENE_ENTRY)) {
                // Only label rows with an entity reference count.
                if ("2".equals(row.getString("fieldsource")) && row.getDynamicObject("searchobjentityid") != null) {
                    addIfNotEmpty(used, row.getString("searchobjentityid.entityalias"));
                }
            }
            for (DynamicObject row : scene.getDynamicObjectCollection("filterentryentity")) {
                String labelType = row.getString("labeltype");
                // With labeltype "2" the labelentity is used. With "1", each "x.y" item of
                // labeldefaultviewid gives its prefix; for example, "per.v1,org.v2" adds per and
                // org. Items with no dot, or with a dot at position 0, are skipped.
                if ("2".equals(labelType)) {
                    addIfNotEmpty(used, row.getString("labelentity"));
                } else if ("1".equals(labelType)) {
                    for (String item : split(row.getString("labeldefaultviewid"))) {
                        int dot = item.indexOf('.');
                        if (dot > 0) {
                            used.add(item.substring(0, dot));
                        }
                    }
                }
            }
            for (DynamicObject row : scene.getDynamicObjectCollection("searchentryentity")) {
                for (String item : split(row.getString("rangenumber"))) {
                    if (!LabelFieldUtil.isLabelField(item)) {
                        continue;
                    }
                    // A label range item with a prefix gives that prefix; one without a prefix is
                    // counted under the main entity alias.
                    int dot = item.indexOf('.');
                    addIfNotEmpty(used, dot > 0 ? item.substring(0, dot) : mainAlias);
                }
            }
        }
        return used;
    }

    /**
     * Whether the query field belongs under the join entity: its alias starts with the entity's alias, or, for an
     * alias without an entity prefix, the field comes from the same entity number.
     */
    public static boolean judgeEntityAlias(String fieldAlias, String entityAlias, String entityNumber,
                                           String fieldEntityNumber) {
        // A null or empty alias never belongs to any entity.
        if (fieldAlias == null || fieldAlias.isEmpty()) {
            return false;
        }
        // When the alias has a prefix, only the prefix is compared. For example,
        // "hrpi_person.name" belongs to the entity aliased "hrpi_person", while ".name" (dot at 0)
        // falls through to the entity-number check.
        int dot = fieldAlias.indexOf('.');
        if (dot > 0) {
            return fieldAlias.substring(0, dot).equals(entityAlias);
        }
        // An alias without a prefix matches by entity number; a null field entity number never
        // matches.
        return fieldEntityNumber != null && fieldEntityNumber.equals(entityNumber);
    }

    /**
     * The label maps {labelId: Long, labelType: String, labelNumber: String, labelName: {"GLang": text, ...}} of the
     * label service's reply, one per label id, in reply order. Never null.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Map<String, Object>> distinctLabelResult(Map<String, Object> labelServiceReply) {
        // The LinkedHashMap keeps reply order, and putIfAbsent keeps the first map seen for each
        // labelId. When "data" is missing or is not a collection, the result is empty. Each
        // element must be a Map, or the cast fails.
        Map<Object, Map<String, Object>> labels = new LinkedHashMap<>(16);
        Object data = labelServiceReply.get("data");
        if (data instanceof Collection) {
            for (Object label : (Collection<?>) data) {
                labels.putIfAbsent(((Map<String, Object>) label).get("labelId"), (Map<String, Object>) label);
            }
        }
        return new ArrayList<>(labels.values());
    }

    /**
     * Writes the field type of a result-field row into column fieldKey of sceneentryentity row "row": enum for
     * combos, money for amounts, basedata for a base-data end point (name, number or id), number for numeric value
     * types, boolean for booleans, otherwise the value type itself.
     */
    public static void setFieldType(IFormView view, int row, String fieldAlias, String complexType, String controlType,
                                    String valueType, String fieldKey, String baseDataNum) {
        // The type is worked out by fieldType and written at index row of the entry.
        view.getModel().setValue(fieldKey, fieldType(fieldAlias, complexType, controlType, valueType, baseDataNum), row);
    }

    /** Deletes these rows of sceneentryentity in one go. */
    public static void deleteEntryRows(IFormView view, List<Integer> rows) {
        // Returns before calling the model when there is nothing to delete.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // Passes all indices in one call, so callers collect the indices in a single pass over the
        // current entry before deleting any row.
        view.getModel().deleteEntryRows(SCENE_ENTRY, rows.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Adds the result-field rows of a checked tree node: the field ("field_<id>"), the label ("label_<id>"), all fields
     * and labels of an entity ("entity_<id>") or of every entity ("1"). Rows that exist already are skipped.
     */
    public static void addFieldEntry(IFormView view, String nodeId, String parentNodeId) {
        // Each cache key holds a JSON array. A missing key yields an empty list, and then the node
        // adds nothing, so the tree code must fill these keys before this is called.
        List<SchObjQueryField> fields = readCache(view, "searchFieldCach", SchObjQueryField.class);
        List<SchObjJoinEntity> entities = readCache(view, "searchEntityCach", SchObjJoinEntity.class);
        List<SearchFieldLabelVO> labels = readCache(view, "searchFieldLabelCach", SearchFieldLabelVO.class);
        // Node "1" adds every join entity's rows. A field that matches several entities is added
        // only once, under the first entity, because addFieldRow skips existing rows.
        if ("1".equals(nodeId)) {
            for (SchObjJoinEntity entity : entities) {
                addEntityRows(view, entity, fields, labels);
            }
        } else if (nodeId.startsWith("entity_")) {
            // The text after "entity_" is compared with the entity id as a string.
            SchObjJoinEntity entity = findEntityById(entities, nodeId.substring("entity_".length()));
            if (entity != null) {
                addEntityRows(view, entity, fields, labels);
            }
        } else if (nodeId.startsWith("field_")) {
            String fieldId = nodeId.substring("field_".length());
            for (SchObjQueryField field : fields) {
                if (fieldId.equals(field.getId())) {
                    // The parent entity node wins; otherwise the entity is worked out from the
                    // field alias.
                    addFieldRow(view, field, parentEntity(entities, parentNodeId, field));
                    break;
                }
            }
        } else if (nodeId.startsWith(LABEL_PREFIX)) {
            String labelId = nodeId.substring(LABEL_PREFIX.length());
            for (SearchFieldLabelVO label : labels) {
                if (label.getId() != null && labelId.equals(String.valueOf(label.getId()))) {
                    // A checked parent entity node wins; otherwise the label's entity number is
                    // matched against the entity aliases, the same pairing that addEntityRows
                    // uses.
                    SchObjJoinEntity entity = parentNodeId != null && parentNodeId.startsWith("entity_")
                            ? findEntityById(entities, parentNodeId.substring("entity_".length()))
                            : findEntityByAlias(entities, label.getEntityNumber());
                    addLabelRow(view, label, entity);
                    break;
                }
            }
        }
        // The entry is refreshed once, after all rows are added.
        view.updateView(SCENE_ENTRY);
    }

    /** Removes the result-field rows of an unchecked tree node (field, label, entity, or all for "1"). */
    public static void deleteFieldEntry(IFormView view, String nodeId) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(SCENE_ENTRY);
        List<Integer> deleteRows = new ArrayList<>(16);
        // Indices are collected in ascending order and deleted together after the loop, so the
        // loop never sees rows shift under it.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            boolean delete;
            if ("1".equals(nodeId)) {
                delete = true;
            } else if (nodeId.startsWith("entity_")) {
                // An entity node removes every row, field or label, whose searchobjentityid pk
                // equals the id as text.
                delete = samePk(row.getDynamicObject("searchobjentityid"), nodeId.substring("entity_".length()));
            } else if (nodeId.startsWith("field_")) {
                // Requiring fieldsource "1" keeps a label row that has the same pk number from
                // being removed.
                delete = "1".equals(row.getString("fieldsource"))
                        && samePk(row.getDynamicObject("queryfield"), nodeId.substring("field_".length()));
            } else if (nodeId.startsWith(LABEL_PREFIX)) {
                delete = "2".equals(row.getString("fieldsource"))
                        && samePk(row.getDynamicObject("label"), nodeId.substring(LABEL_PREFIX.length()));
            } else {
                // An unknown node id deletes nothing, but the view is still refreshed.
                delete = false;
            }
            if (delete) {
                deleteRows.add(i);
            }
        }
        deleteEntryRows(view, deleteRows);
        view.updateView(SCENE_ENTRY);
    }

    /** All scenes, with their search pages. */
    public static DynamicObject[] getAllSearchScene() {
        return new HRBaseServiceHelper(ENTITY_SCENE).loadDynamicObjectArray(new QFilter[0]);
    }

    /** The scene with this pk, or null. */
    public static DynamicObject getSearchSceneById(Long id) {
        return new HRBaseServiceHelper(ENTITY_SCENE).loadDynamicObject(new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Registers the scene's search box on the business pages chosen in its searchpage: one registration per page
     * (scene, page, page form number). Registrations of pages no longer chosen are dropped, so calling it again is
     * harmless.
     */
    public static void addDynamicFormControl(Long sceneId) {
        // A null or 0 id leaves the existing registrations untouched.
        if (sceneId == null || sceneId == 0L) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PAGE_CONTROL);
        // All registrations of the scene are deleted before they are rebuilt, so pages dropped
        // from searchpage lose theirs. When the scene no longer exists, they stay deleted.
        helper.deleteByFilter(new QFilter[]{new QFilter("searchscene", "=", sceneId)});
        DynamicObject scene = getSearchSceneById(sceneId);
        if (scene == null) {
            return;
        }
        List<DynamicObject> registrations = new ArrayList<>(4);
        for (DynamicObject pageRow : scene.getDynamicObjectCollection("searchpage")) {
            // Each searchpage row references its page through fbasedataid; empty references are
            // skipped.
            DynamicObject page = pageRow.getDynamicObject("fbasedataid");
            if (page == null) {
                continue;
            }
            DynamicObject registration = helper.generateEmptyDynamicObject();
            registration.set("searchscene", scene);
            registration.set("searchpage", page);
            // The page's number is copied onto the registration as its form number.
            registration.set("formnumber", page.getString("number"));
            registrations.add(registration);
        }
        // Nothing is saved when no page is chosen.
        if (!registrations.isEmpty()) {
            helper.save(registrations.toArray(new DynamicObject[0]));
        }
    }

    /** Drops the page registrations of these scenes. */
    public static void removeDynamicFormControl(List<Object> sceneIds) {
        if (sceneIds == null || sceneIds.isEmpty()) {
            return;
        }
        // The ids are copied into a new ArrayList for the "in" filter.
        new HRBaseServiceHelper(ENTITY_PAGE_CONTROL)
                .deleteByFilter(new QFilter[]{new QFilter("searchscene", "in", new ArrayList<>(sceneIds))});
    }

    /**
     * The range of a searchentryentity row for the range dialog: the comma lists of display names, range numbers and
     * search modes zipped by position (a shorter mode list repeats its last mode).
     */
    public static SearchRangeModel getSearchRangeModel(String rangeType, OrmLocaleValue name, String entityOrField,
                                                       String rangeNumbers, String searchModes,
                                                       OrmLocaleValue inputPrompt) {
        SearchRangeModel model = new SearchRangeModel();
        model.setRangeType(rangeType);
        // The name and prompt are copied into new LocaleStrings; a null value gives an empty one.
        model.setName(copy(name));
        model.setInputPrompt(copy(inputPrompt));
        // Empty items are kept so the positions line up across the three lists. For example,
        // numbers "a,,c", names "A,B,C" and modes "m" give (A,a,m) and (C,c,m): the empty middle
        // item is skipped, yet C still pairs with c.
        List<String> numbers = splitKeepEmpty(rangeNumbers);
        List<String> names = splitKeepEmpty(entityOrField);
        List<String> modes = splitKeepEmpty(searchModes);
        List<RangeEntityModel> rangeEntities = new ArrayList<>(numbers.size());
        for (int i = 0; i < numbers.size(); i++) {
            if (numbers.get(i).isEmpty()) {
                continue;
            }
            // A missing name becomes "".
            String displayName = i < names.size() ? names.get(i) : "";
            // The index is clamped to the last mode, so a shorter mode list repeats its last mode;
            // an empty mode list gives "".
            String mode = modes.isEmpty() ? "" : modes.get(Math.min(i, modes.size() - 1));
            rangeEntities.add(new RangeEntityModel(displayName, numbers.get(i), mode));
        }
        model.setRangeEntityList(rangeEntities);
        return model;
    }

    /**
     * True when every range row has a range number and a search mode, and the rows do not mix word/phrase search
     * with precise or fuzzy search.
     */
    public static boolean checkEntity(DynamicObjectCollection rangeRows) {
        // An empty collection passes. Any row that lacks a number or a mode fails at once.
        boolean wordOrPhrase = false;
        boolean preciseOrFuzzy = false;
        for (DynamicObject row : rangeRows) {
            String rangeNumber = row.getString("rangenumber");
            String searchMode = row.getString("searchmode");
            if (isEmpty(rangeNumber) || isEmpty(searchMode)) {
                return false;
            }
            // Any mode other than word or phrase search counts as precise or fuzzy.
            if (SearchModeEnum.WORD_OR_PHRASE_SEARCH.getValue().equals(searchMode)) {
                wordOrPhrase = true;
            } else {
                preciseOrFuzzy = true;
            }
        }
        return !(wordOrPhrase && preciseOrFuzzy);
    }

    /** The tip naming what the range dialog still misses. */
    public static String getVerificationText(Object rangeType, Object name, Object inputPrompt,
                                             DynamicObjectCollection rangeRows) {
        List<String> missing = new ArrayList<>(4);
        // The range type is checked by its text. The name and prompt go through isEmptyText, which
        // reads the current-locale text of multilingual values.
        if (rangeType == null || rangeType.toString().isEmpty()) {
            missing.add(ResManager.loadKDString("“范围类型”", "SearchSceneServiceHelp_0", RES_GROUP));
        }
        if (isEmptyText(name)) {
            missing.add(ResManager.loadKDString("“名称”", "SearchSceneServiceHelp_1", RES_GROUP));
        }
        if (isEmptyText(inputPrompt)) {
            missing.add(ResManager.loadKDString("“输入提示”", "SearchSceneServiceHelp_2", RES_GROUP));
        }
        List<String> tips = new ArrayList<>(4);
        if (!missing.isEmpty()) {
            // All missing headers are joined with "、" into a single sentence.
            tips.add(ResManager.loadKDString("请填写%s。", "SearchSceneServiceHelp_3", RES_GROUP,
                    String.join("、", missing)));
        }
        if (rangeRows.isEmpty()) {
            tips.add(ResManager.loadKDString("请添加搜索范围。", "SearchSceneServiceHelp_4", RES_GROUP));
        } else {
            List<String> noNumberRows = new ArrayList<>(4);
            List<String> noModeRows = new ArrayList<>(4);
            // Row numbers in the tips start at 1; for example, rows 0 and 2 without a number give
            // "1、3".
            for (int i = 0; i < rangeRows.size(); i++) {
                DynamicObject row = rangeRows.get(i);
                if (isEmpty(row.getString("rangenumber"))) {
                    noNumberRows.add(String.valueOf(i + 1));
                }
                if (isEmpty(row.getString("searchmode"))) {
                    noModeRows.add(String.valueOf(i + 1));
                }
            }
            if (!noNumberRows.isEmpty()) {
                tips.add(ResManager.loadKDString("第%s行未选择搜索范围。", "SearchSceneServiceHelp_5", RES_GROUP,
                        String.join("、", noNumberRows)));
            }
            if (!noModeRows.isEmpty()) {
                tips.add(ResManager.loadKDString("第%s行请填写“搜索方式”。", "SearchSceneServiceHelp_6", RES_GROUP,
                        String.join("、", noModeRows)));
            }
            // The mixing check runs only when every row is complete; checkEntity would also fail
            // on incomplete rows and would add a tip that does not fit.
            if (noNumberRows.isEmpty() && noModeRows.isEmpty() && !checkEntity(rangeRows)) {
                tips.add(ResManager.loadKDString("“分词搜索”不能与“精确搜索”或“模糊搜索”同时使用。",
                        "SearchSceneServiceHelp_7", RES_GROUP));
            }
        }
        // The tips are joined with no separator, and the result is "" when nothing is missing.
        return String.join("", tips);
    }

    /**
     * Joins each row's value of fieldKey with ",", in row order: a reference gives its pk, a multilingual value its
     * text, null an empty item (so the positions of several lists stay aligned).
     */
    public static String spliceStringNoMapping(DynamicObjectCollection rows, String fieldKey) {
        List<String> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Object value = row.get(fieldKey);
            // Null gives an empty item so that the positions stay aligned.
            if (value == null) {
                values.add("");
            } else if (value instanceof DynamicObject) {
                Object pk = ((DynamicObject) value).getPkValue();
                // A reference with a null pk also gives an empty item.
                values.add(pk == null ? "" : pk.toString());
            } else if (value instanceof ILocaleString) {
                // A multilingual value gives its text in the current locale.
                values.add(((ILocaleString) value).getLocaleValue());
            } else {
                values.add(value.toString());
            }
        }
        return String.join(",", values);
    }

    private static String fieldType(String fieldAlias, String complexType, String controlType, String valueType,
                                    String baseDataNum) {
        // The order of the checks matters: the control type is checked first, so a combo with a
        // numeric value type is enum, and an amount is money rather than number.
        if (FieldControlType.COMBO.getValue().equals(controlType)
                || FieldControlType.MUL_COMBO.getValue().equals(controlType)) {
            return FieldType.ENUM.getValue();
        }
        if (FieldControlType.AMOUNT.getValue().equals(controlType)) {
            return FieldType.MONEY.getValue();
        }
        // Needs a base-data complex type or a base data number, and also an alias that ends in
        // name, number or id. For example, "org.name" of base-data type gives basedata, while
        // "org.code" falls through to its value type.
        if ((AnalyseObjectUtil.isBaseDataType(complexType) || !isEmpty(baseDataNum)) && isBaseDataEnd(fieldAlias)) {
            return FieldType.BASE_DATA.getValue();
        }
        if ("integer".equals(valueType) || "long".equals(valueType) || "bigdecimal".equals(valueType)) {
            return FieldType.NUMBER.getValue();
        }
        if ("boolean".equals(valueType)) {
            return FieldType.BOOLEAN.getValue();
        }
        // Any other value type is returned unchanged, which may be null.
        return valueType;
    }

    private static boolean isBaseDataEnd(String alias) {
        // A plain suffix match on the whole alias.
        return alias != null && (alias.endsWith("name") || alias.endsWith("number") || alias.endsWith("id"));
    }

    private static void addEntityRows(IFormView view, SchObjJoinEntity entity, List<SchObjQueryField> fields,
                                      List<SearchFieldLabelVO> labels) {
        for (SchObjQueryField field : fields) {
            if (judgeEntityAlias(field.getFieldAlias(), entity.getEntityAlias(), entity.getEntityNumber(),
                    field.getEntityNumber())) {
                addFieldRow(view, field, entity);
            }
        }
        // Labels are added only for entities that are search targets.
        if (!entity.isSearchTarget()) {
            return;
        }
        for (SearchFieldLabelVO label : labels) {
            // The label's entity number is compared with the entity alias.
            if (Objects.equals(label.getEntityNumber(), entity.getEntityAlias())) {
                addLabelRow(view, label, entity);
            }
        }
    }

    private static void addFieldRow(IFormView view, SchObjQueryField field, SchObjJoinEntity entity) {
        // A field with no id, or with a query-field row already present, is skipped, so checking a
        // node twice adds no duplicates.
        if (field.getId() == null || hasRow(view, "1", "queryfield", field.getId())) {
            return;
        }
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow(SCENE_ENTRY);
        model.setValue("fieldsource", "1", row);
        // The field id text is parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException.
        model.setValue("queryfield", Long.valueOf(field.getId()), row);
        model.setValue("fieldnumber", field.getFieldAlias(), row);
        model.setValue("fieldtext", field.getFieldName(), row);
        setFieldType(view, row, field.getFieldAlias(), field.getComplexType(), field.getControlType(),
                field.getValueType(), "searchfieldtype", field.getBaseDataNum());
        // The entity reference is set only when an entity with an id is known.
        if (entity != null && entity.getId() != null) {
            model.setValue("searchobjentityid", Long.valueOf(entity.getId()), row);
        }
    }

    private static void addLabelRow(IFormView view, SearchFieldLabelVO label, SchObjJoinEntity entity) {
        // Duplicates are found by comparing the label id as text.
        if (label.getId() == null || hasRow(view, "2", "label", String.valueOf(label.getId()))) {
            return;
        }
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow(SCENE_ENTRY);
        model.setValue("fieldsource", "2", row);
        model.setValue("label", label.getId(), row);
        model.setValue("fieldnumber", label.getNumber(), row);
        model.setValue("fieldtext", new LocaleString(label.getName()), row);
        // The type is fixed to "label" rather than worked out by fieldType.
        model.setValue("searchfieldtype", "label", row);
        if (entity != null && entity.getId() != null) {
            model.setValue("searchobjentityid", Long.valueOf(entity.getId()), row);
        }
    }

    /**
     * Matching on both fieldsource and pk keeps a field and a label that share a pk number from
     * being taken for each other.
     */
    private static boolean hasRow(IFormView view, String fieldSource, String refKey, String pk) {
        for (DynamicObject row : view.getModel().getEntryEntity(SCENE_ENTRY)) {
            if (fieldSource.equals(row.getString("fieldsource")) && samePk(row.getDynamicObject(refKey), pk)) {
                return true;
            }
        }
        return false;
    }

    private static SchObjJoinEntity parentEntity(List<SchObjJoinEntity> entities, String parentNodeId,
                                                 SchObjQueryField field) {
        // A parent entity node comes first; otherwise the first entity that the alias matches is
        // used, or null when none does.
        if (parentNodeId != null && parentNodeId.startsWith("entity_")) {
            SchObjJoinEntity entity = findEntityById(entities, parentNodeId.substring("entity_".length()));
            if (entity != null) {
                return entity;
            }
        }
        for (SchObjJoinEntity entity : entities) {
            if (judgeEntityAlias(field.getFieldAlias(), entity.getEntityAlias(), entity.getEntityNumber(),
                    field.getEntityNumber())) {
                return entity;
            }
        }
        return null;
    }

    /**
     * id must not be null; callers pass the text after "entity_".
     */
    private static SchObjJoinEntity findEntityById(List<SchObjJoinEntity> entities, String id) {
        for (SchObjJoinEntity entity : entities) {
            if (id.equals(entity.getId())) {
                return entity;
            }
        }
        return null;
    }

    private static SchObjJoinEntity findEntityByAlias(List<SchObjJoinEntity> entities, String alias) {
        for (SchObjJoinEntity entity : entities) {
            if (Objects.equals(alias, entity.getEntityAlias())) {
                return entity;
            }
        }
        return null;
    }

    private static boolean samePk(DynamicObject ref, String pk) {
        // The pk is compared as a string, so a Long pk matches the digits in a node id.
        return ref != null && ref.getPkValue() != null && ref.getPkValue().toString().equals(pk);
    }

    private static <T> List<T> readCache(IFormView view, String key, Class<T> type) {
        String json = view.getPageCache().get(key);
        if (json == null || json.isEmpty()) {
            // A missing or empty cache entry gives an immutable empty list, so callers only read
            // the result.
            return Collections.emptyList();
        }
        List<T> list = JSON.parseArray(json, type);
        return list == null ? Collections.emptyList() : list;
    }

    private static DynamicObject[] loadScenes(Long searchObjId) {
        // A null or 0 id gives an empty array without running a query.
        if (searchObjId == null || searchObjId == 0L) {
            return new DynamicObject[0];
        }
        return new HRBaseServiceHelper(ENTITY_SCENE)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("searchobj", "=", searchObjId)});
    }

    private static LocaleString copy(OrmLocaleValue value) {
        LocaleString copy = new LocaleString();
        if (value != null) {
            copy.putAll(value);
        }
        return copy;
    }

    /**
     * Trims each item and drops blank ones; for example, " a, ,b" gives [a, b].
     */
    static List<String> split(String commaList) {
        List<String> items = new ArrayList<>(4);
        if (commaList == null) {
            return items;
        }
        for (String item : commaList.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static List<String> splitKeepEmpty(String commaList) {
        List<String> items = new ArrayList<>(4);
        if (commaList == null || commaList.isEmpty()) {
            return items;
        }
        // The -1 limit keeps trailing empty items, so "a,,c," gives [a, "", c, ""]. Only an empty
        // input gives [] rather than [""].
        for (String item : commaList.split(",", -1)) {
            items.add(item.trim());
        }
        return items;
    }

    private static void addIfNotEmpty(Set<String> set, String value) {
        if (!isEmpty(value)) {
            set.add(value);
        }
    }

    private static boolean isEmptyText(Object value) {
        if (value == null) {
            return true;
        }
        // For a multilingual value, only the current-locale text is checked.
        if (value instanceof ILocaleString) {
            return isEmpty(((ILocaleString) value).getLocaleValue());
        }
        return value.toString().trim().isEmpty();
    }

    private static boolean isEmpty(String value) {
        // Whitespace-only text counts as empty.
        return value == null || value.trim().isEmpty();
    }
}
