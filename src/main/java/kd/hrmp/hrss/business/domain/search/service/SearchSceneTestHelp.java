/*
 * Drives a scene test page by sending scene lists, scene configurations and search results to the
 * custom control as a JSON payload of method and data. getInitData and changeSearchScene both
 * build a scene configuration, and building it also stores the scene's filter field types in the
 * page cache, where getFieldType later reads them. searchSceneQuery turns the scene's search
 * object into an index name and picks the fields to match. It rewrites custom filter conditions,
 * searches once per keyword word and merges the hits by id with OR or AND. It then scores each
 * document with the scene's default field weights and sorts by score. The helper has no instance
 * fields, so per-page state lives only in the view's page cache.
 */
package kd.hrmp.hrss.business.domain.search.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchRuleFilterConverter;
import kd.hrmp.hrss.business.domain.search.service.filter.CustomFilterServiceHelper;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.business.domain.search.service.searchweight.SearchWeightConfHelper;
import kd.hrmp.hrss.common.enums.SearchModeEnum;
import kd.hrmp.hrss.common.enums.SearchSceneEnum;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;

/**
 * 搜索场景测试页：场景列表与场景配置下发给自定义控件 "customsearch"，按场景在搜索对象的索引上执行搜索。
 * 下发数据为 JSON：{method, data}，method 为 init、changeScene、searchResult。
 */
public class SearchSceneTestHelp {

    /**
     * Key of the custom control that send writes every JSON payload to.
     */
    private static final String CONTROL_KEY = "customsearch";
    /** 页面缓存：当前场景二次过滤项的字段类型（过滤项编码 → 字段类型） */
    private static final String CACHE_FILTER_FIELD_TYPES = "sceneFilterFieldTypes";
    /**
     * Field type that marks a filter row as a label filter; it is also the type recorded for every
     * label filter item in the cached type map.
     */
    private static final String LABEL = "label";

    /**
     * Only instance; the constructor is private, so callers go through getInstance.
     */
    private static final SearchSceneTestHelp INSTANCE = new SearchSceneTestHelp();

    private SearchSceneTestHelp() {
    }

    public static SearchSceneTestHelp getInstance() {
        return INSTANCE;
    }

    /**
     * 初始数据：可用的场景列表（配置了搜索对象的场景）和第一个场景的配置；第一个场景的id放入页面缓存 "sceneId"。
     */
    public void getInitData(IFormView view) {
        List<Map<String, Object>> scenes = new ArrayList<>();
        DynamicObject first = null;
        // Scenes without a search object are skipped, so both the list and the chosen first scene
        // contain only scenes that can be searched.
        for (DynamicObject scene : SearchSceneServiceHelp.getAllSearchScene()) {
            if (scene.getDynamicObject("searchobj") == null) {
                continue;
            }
            if (first == null) {
                first = scene;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", String.valueOf(scene.getPkValue()));
            item.put("number", scene.getString("number"));
            item.put("name", scene.getString("name"));
            scenes.add(item);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("scenes", scenes);
        // When no scene has a search object, data carries only an empty scene list and the page
        // cache is left unchanged.
        if (first != null) {
            view.getPageCache().put("sceneId", String.valueOf(first.getPkValue()));
            data.put("sceneId", String.valueOf(first.getPkValue()));
            // Building the config also refreshes the cached filter field types for this scene.
            data.put("scene", buildSceneConfig(view, first));
        }
        send(view, "init", data);
    }

    /**
     * 切换场景：下发该场景的精准搜索项、二次过滤项和结果列。
     */
    public void changeSearchScene(IFormView view, Long sceneId) {
        DynamicObject scene = SearchSceneServiceHelp.getSearchSceneById(sceneId);
        // A missing scene only shows a tip and sends nothing, so the control keeps its previous
        // configuration; unlike searchSceneQuery, this path does not throw.
        if (scene == null) {
            view.showTipNotification(ResManager.loadKDString("搜索场景不存在。", "SearchSceneTestHelp_0", "hrmp-hrss-business"));
            return;
        }
        // Rebuilding the config overwrites the cached filter field types, so getFieldType follows
        // the newly selected scene.
        send(view, "changeScene", buildSceneConfig(view, scene));
    }

    /**
     * 在场景搜索对象的索引上搜索：关键字（按空格分词，按 and/or 组合）在精准搜索项（accurateType 为其分录id，
     * 0 或找不到时为场景的全部搜索字段）的字段上匹配，精确/模糊由搜索项的搜索方式决定；再按过滤条件过滤，
     * 按场景的排序权重排序。结果下发给控件。
     */
    public void searchSceneQuery(IFormView view, SearchParam param, Long accurateType, List<QFilter> filters) {
        // The scene, its search object and an existing index must all be present; each missing one
        // throws a business exception before any search runs.
        DynamicObject scene = SearchSceneServiceHelp.getSearchSceneById(param.getSceneId());
        if (scene == null) {
            throw new KDBizException(ResManager.loadKDString("搜索场景不存在。", "SearchSceneTestHelp_0", "hrmp-hrss-business"));
        }
        DynamicObject searchObj = scene.getDynamicObject("searchobj");
        if (searchObj == null) {
            throw new KDBizException(ResManager.loadKDString("搜索场景未配置搜索对象。", "SearchSceneTestHelp_1", "hrmp-hrss-business"));
        }
        // The index is named after the search object's number.
        String index = searchObj.getString("number");
        if (!host.SearchIndex.exists(index)) {
            throw new KDBizException(ResManager.loadKDString("搜索对象“%s”尚未同步数据，请先执行数据同步。", "SearchSceneTestHelp_2",
                    "hrmp-hrss-business", searchObj.getString("name")));
        }
        Long searchObjId = (Long) searchObj.getPkValue();
        // Join entities and query fields are used only when the chosen search item ranges over
        // entities.
        List<SchObjJoinEntity> joinEntities = SearchObjectService.getInstance().queryAndAssembleJoinEntities(searchObjId);
        List<SchObjQueryField> queryFields = SearchObjectService.getInstance().queryAndAssembleQueryFields(searchObjId);

        String keyword = param.getSearchContent();
        // Words are deduplicated; a null or blank keyword gives no words.
        List<String> words = splitWords(keyword);
        Map<String, Boolean> searchFields = getSearchFields(scene, accurateType, joinEntities, queryFields, param.getSearchCategory());
        QFilter[] conditions = toIndexFilters(filters);

        Map<Object, Map<String, Object>> hits = null;
        // Without words the index is queried with no text and no fields, so every document passing
        // the conditions is returned and every score stays zero.
        if (words.isEmpty()) {
            hits = byId(host.SearchIndex.search(index, null, null, true, conditions));
        } else {
            // Per-word hits are combined: with OR, new ids are appended and the document first
            // seen for an id is kept; otherwise only ids found for every word survive. For
            // example, word1 hits {1,2} and word2 hits {2,3} give {1,2,3} with OR and {2} with
            // AND.
            boolean or = param.getSearchKeyLogic() == SearchKeyLogicEnum.OR;
            for (String word : words) {
                Map<Object, Map<String, Object>> wordHits = searchWord(index, word, searchFields, conditions);
                if (hits == null) {
                    hits = wordHits;
                } else if (or) {
                    wordHits.forEach(hits::putIfAbsent);
                } else {
                    hits.keySet().retainAll(wordHits.keySet());
                }
            }
        }

        Map<String, BigDecimal> weights = getFieldWeights(scene);
        List<Map<String, Object>> docs = new ArrayList<>(hits.values());
        // Scores are keyed by map identity, so two documents with equal contents each keep their
        // own score and no map hash is computed.
        Map<Map<String, Object>, BigDecimal> scores = new IdentityHashMap<>();
        for (Map<String, Object> doc : docs) {
            scores.put(doc, score(doc, words, weights));
        }
        // 稳定排序：分数相同保持索引中的顺序
        docs.sort((a, b) -> scores.get(b).compareTo(scores.get(a)));

        // Each row carries the id, one value per result column taken from the document under the
        // column's number, and the score; a column absent from the document yields null.
        List<Map<String, Object>> columns = getColumns(scene);
        List<Map<String, Object>> rows = new ArrayList<>(docs.size());
        for (Map<String, Object> doc : docs) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", doc.get("id"));
            for (Map<String, Object> column : columns) {
                String number = (String) column.get("number");
                row.put(number, doc.get(number));
            }
            row.put("score", scores.get(doc));
            rows.add(row);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sceneId", String.valueOf(scene.getPkValue()));
        data.put("searchWord", keyword);
        // total is the number of rows returned here, not a count reported by the index.
        data.put("total", rows.size());
        data.put("columns", columns);
        data.put("rows", rows);
        send(view, "searchResult", data);
    }

    /**
     * 主键按实体的主键类型转换：数值主键转为 Long，文本主键保持 String。
     */
    public List<Object> transformIDType(String entityNumber, List<String> ids) {
        List<Object> result = new ArrayList<>();
        String pkType = null;
        // A null or unknown entity number leaves pkType null, which falls through to the numeric
        // conversion.
        if (entityNumber != null && host.Meta.exists(entityNumber)) {
            pkType = EntityMetadataCache.getDataEntityType(entityNumber).getPkType();
        }
        for (String id : ids) {
            // For a non-string key, any id that is not a valid long throws NumberFormatException;
            // ids are trimmed only in the numeric branch.
            result.add("string".equalsIgnoreCase(pkType) ? id : Long.valueOf(id.trim()));
        }
        return result;
    }

    /**
     * 选中的自定义过滤项（分录id）：过滤项编码 → 取数规则（规则JSON）。
     * 搜索时 "字段别名$过滤项编码" 的条件按该规则改写为字段上的条件。
     */
    public HashMap<String, Object> queryCustomerFilter(List<String> selected, IFormView view) {
        HashMap<String, Object> result = new HashMap<>();
        // A null or empty selection returns an empty map without loading any filter.
        if (selected == null || selected.isEmpty()) {
            return result;
        }
        Set<String> ids = new HashSet<>(selected);
        // Every custom filter record is loaded with no condition and its entries are matched by
        // entry id as text, so the selected values must be entry ids, not filter ids.
        for (DynamicObject filter : new HRBaseServiceHelper(CustomFilterServiceHelper.ENTITY).loadDynamicObjectArray(new QFilter[0])) {
            for (DynamicObject row : filter.getDynamicObjectCollection("entryentity")) {
                if (!ids.contains(String.valueOf(row.getPkValue()))) {
                    continue;
                }
                String rule = row.getString("filterrule");
                // Blank rules are skipped; when two selected entries share a filter number, the
                // one read later wins.
                if (rule != null && !rule.trim().isEmpty()) {
                    result.put(row.getString("filternumber"), rule);
                }
            }
        }
        return result;
    }

    /**
     * 二次过滤项的字段类型：当前场景缓存的过滤项类型。
     */
    public static String getFieldType(IFormView view, String filterNumber, String realEntityNumber) {
        // Returns null if no scene config has been built on this page yet, if filterNumber is
        // null, or if the number is not among the cached items.
        String cached = view.getPageCache().get(CACHE_FILTER_FIELD_TYPES);
        if (cached == null || filterNumber == null) {
            return null;
        }
        Map<String, String> types = JSON.parseObject(cached, Map.class);
        return types.get(filterNumber);
    }

    // ---------------- scene configuration ----------------

    private Map<String, Object> buildSceneConfig(IFormView view, DynamicObject scene) {
        DynamicObject searchObj = scene.getDynamicObject("searchobj");
        // A scene without a search object gets no join entities, so mainAlias is null and only a
        // null or empty label alias yields an unprefixed key.
        List<SchObjJoinEntity> joinEntities = searchObj == null ? Collections.emptyList()
                : SearchObjectService.getInstance().queryAndAssembleJoinEntities((Long) searchObj.getPkValue());
        // The first join entity of type main gives the alias whose labels are written without an
        // alias prefix.
        String mainAlias = joinEntities.stream().filter(e -> "main".equals(e.getType())).map(SchObjJoinEntity::getEntityAlias)
                .findFirst().orElse(null);

        Map<String, Object> config = new LinkedHashMap<>();
        config.put("sceneId", String.valueOf(scene.getPkValue()));
        config.put("number", scene.getString("number"));
        config.put("name", scene.getString("name"));
        config.put("searchObj", searchObj == null ? null : searchObj.getString("number"));

        List<Map<String, Object>> searchItems = new ArrayList<>();
        for (DynamicObject row : scene.getDynamicObjectCollection("searchentryentity")) {
            Map<String, Object> item = new LinkedHashMap<>();
            // The accurateType sent to the control is the search entry id, and searchSceneQuery
            // later matches it against the same entries.
            item.put("accurateType", String.valueOf(row.getPkValue()));
            item.put("name", row.getString("searchdisplayname"));
            item.put("inputPrompt", row.getString("inputprompt"));
            item.put("searchInfoType", row.getString("searchinfotype"));
            item.put("searchMode", row.getString("searchmode"));
            item.put("rangeNumber", row.getString("rangenumber"));
            searchItems.add(item);
        }
        config.put("searchItems", searchItems);

        Map<String, String> fieldTypes = new LinkedHashMap<>();
        List<Map<String, Object>> filterItems = new ArrayList<>();
        for (DynamicObject row : scene.getDynamicObjectCollection("filterentryentity")) {
            // Rows marked as label, and rows with no search object field, go through the label
            // path and may expand to zero or several items.
            if (LABEL.equals(row.getString("fieldtype")) || row.getDynamicObject("searchobjfield") == null) {
                for (Map<String, Object> item : labelFilterItems(row, mainAlias)) {
                    // index is the item's position in the final filter list, counted across both
                    // label and field items.
                    item.put("index", filterItems.size());
                    // When a later item has the same number, it overwrites the earlier recorded
                    // type.
                    fieldTypes.put((String) item.get("number"), LABEL);
                    filterItems.add(item);
                }
                continue;
            }
            Map<String, Object> item = fieldFilterItem(row);
            item.put("index", filterItems.size());
            fieldTypes.put((String) item.get("number"), (String) item.get("filedType"));
            filterItems.add(item);
        }
        config.put("filterItems", filterItems);
        config.put("columns", getColumns(scene));
        // The type map is stored as JSON in the page cache so that getFieldType can look types up
        // on later requests from the same page.
        view.getPageCache().put(CACHE_FILTER_FIELD_TYPES, JSON.toJSONString(fieldTypes));
        return config;
    }

    private Map<String, Object> fieldFilterItem(DynamicObject row) {
        // The caller has already checked that searchobjfield is set, so field is not null here.
        DynamicObject field = row.getDynamicObject("searchobjfield");
        String alias = field.getString("fieldalias");
        String fieldType = row.getString("fieldtype");
        String baseDataNum = field.getString("basedatanum");
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("number", alias);
        // A non-empty row-level name or type wins; otherwise the search object field's name and
        // value type are used.
        item.put("name", row.getString("fieldname") == null || row.getString("fieldname").isEmpty()
                ? field.getString("fieldname") : row.getString("fieldname"));
        item.put("filedType", fieldType == null || fieldType.isEmpty() ? field.getString("valuetype") : fieldType);
        // Base data fields also carry the entity number and the id path used for selected ids; for
        // example, alias dept.name gives selectedID dept.id.
        if (baseDataNum != null && !baseDataNum.isEmpty()) {
            item.put("realEntityNumber", baseDataNum);
            item.put("selectedID", idPath(alias));
        }
        DynamicObject customFilter = row.getDynamicObject("customfilter");
        // A linked custom filter makes this a filterType 2 item whose options are the filter's
        // entries, with each entry id as the option id; without one it is a plain filterType 1
        // item.
        if (customFilter != null) {
            item.put("filterType", "2");
            List<Map<String, Object>> options = new ArrayList<>();
            DynamicObjectCollection entries = customFilter.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                Map<String, Object> option = new LinkedHashMap<>();
                option.put("id", String.valueOf(entry.getPkValue()));
                option.put("number", entry.getString("filternumber"));
                option.put("name", entry.getString("filtername"));
                option.put("description", entry.getString("filterdescription"));
                options.add(option);
            }
            item.put("customFilters", options);
        } else {
            item.put("filterType", "1");
        }
        return item;
    }

    /** 标签过滤项：单个标签（labeltype "2"），或全量标签时默认显示的各个标签 */
    private List<Map<String, Object>> labelFilterItems(DynamicObject row, String mainAlias) {
        List<Map<String, Object>> items = new ArrayList<>();
        // labeltype 1 expands the default view list; any other type yields one item for
        // labelfilterid, or none when that is empty.
        if ("1".equals(row.getString("labeltype"))) {
            String ids = row.getString("labeldefaultviewid");
            // Names line up with ids by position, and a missing name falls back to the label id.
            String[] names = row.getString("labeldefaultview") == null ? new String[0] : row.getString("labeldefaultview").split(",");
            if (ids == null || ids.isEmpty()) {
                return items;
            }
            String[] parts = ids.split(",");
            for (int i = 0; i < parts.length; i++) {
                // Each id part may be alias.labelId, with the alias taken up to the last dot; a
                // part with no dot uses mainAlias. For example, with mainAlias m, 101 gives
                // label_101 and dept.205 gives dept.label_205.
                int dot = parts[i].lastIndexOf('.');
                String alias = dot < 0 ? mainAlias : parts[i].substring(0, dot);
                String labelId = parts[i].substring(dot + 1).trim();
                items.add(labelItem(labelKey(alias, labelId, mainAlias), i < names.length ? names[i] : labelId));
            }
            return items;
        }
        DynamicObject label = row.getDynamicObject("labelfilterid");
        if (label != null) {
            // For a single label, labelentity supplies the alias; an empty one, or the main alias,
            // gives the unprefixed key.
            items.add(labelItem(labelKey(row.getString("labelentity"), String.valueOf(label.getPkValue()), mainAlias),
                    label.getString("name")));
        }
        return items;
    }

    private static Map<String, Object> labelItem(String number, String name) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("number", number);
        item.put("name", name);
        item.put("filedType", LABEL);
        // Label items are plain filterType 1 items carrying the label type.
        item.put("filterType", "1");
        return item;
    }

    /** 标签的过滤键：主实体为 label_<id>，其他实体为 <别名>.label_<id> */
    private static String labelKey(String alias, String labelId, String mainAlias) {
        // Example: alias emp, labelId 12 and mainAlias main give emp.label_12, while an alias of
        // main, null or empty gives label_12.
        return alias == null || alias.isEmpty() || alias.equals(mainAlias) ? "label_" + labelId : alias + ".label_" + labelId;
    }

    /** 基础资料字段同路径的id，例如 dept.org.name → dept.org.id */
    private static String idPath(String alias) {
        // Examples: dept.id stays as it is, dept.number gives dept.id, and dept gives dept.id.
        if (alias.endsWith(".id")) {
            return alias;
        }
        if (alias.endsWith(".name") || alias.endsWith(".number")) {
            return alias.substring(0, alias.lastIndexOf('.')) + ".id";
        }
        return alias + ".id";
    }

    /**
     * Result columns come from the scene's field entries in entry order; both the config and the
     * search rows use this list.
     */
    private List<Map<String, Object>> getColumns(DynamicObject scene) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (DynamicObject row : scene.getDynamicObjectCollection("sceneentryentity")) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("number", row.getString("fieldnumber"));
            column.put("name", row.getString("fieldtext"));
            column.put("fieldType", row.getString("searchfieldtype"));
            column.put("source", row.getString("fieldsource"));
            columns.add(column);
        }
        return columns;
    }

    // ---------------- search ----------------

    /** 搜索字段 → 是否模糊匹配 */
    private Map<String, Boolean> getSearchFields(DynamicObject scene, Long accurateType, List<SchObjJoinEntity> joinEntities,
            List<SchObjQueryField> queryFields, SearchCategoryEnum category) {
        Map<String, Boolean> fields = new LinkedHashMap<>();
        DynamicObject range = null;
        for (DynamicObject row : scene.getDynamicObjectCollection("searchentryentity")) {
            // accurateType is matched against search entry ids; null, 0 or an unknown id leaves
            // range null, which falls back to all scene fields.
            if (Objects.equals(accurateType, row.getPkValue())) {
                range = row;
                break;
            }
        }
        if (range != null) {
            // rangenumber and searchmode are parallel lists, and when there are more numbers than
            // modes the last mode is reused; numbers a,b,c with modes x,y give c the mode y. No
            // modes at all means fuzzy, and any mode other than precise is fuzzy.
            List<String> numbers = SearchSceneServiceHelp.split(range.getString("rangenumber"));
            List<String> modes = SearchSceneServiceHelp.split(range.getString("searchmode"));
            // In a non-entity range each number is itself a field alias; in an entity range each
            // number is an entity alias that is expanded to its query fields.
            boolean entityRange = SearchSceneEnum.ENTITY.getValue().equals(range.getString("searchinfotype"));
            for (int i = 0; i < numbers.size(); i++) {
                String mode = modes.isEmpty() ? null : modes.get(Math.min(i, modes.size() - 1));
                boolean fuzzy = !SearchModeEnum.PRECISE_SEARCH.getValue().equals(mode);
                if (!entityRange) {
                    fields.putIfAbsent(numbers.get(i), fuzzy);
                    continue;
                }
                for (SchObjJoinEntity entity : joinEntities) {
                    for (SchObjQueryField field : queryFields) {
                        // A query field is added when the range number equals the join entity's
                        // alias and judgeEntityAlias accepts the field for that entity.
                        if (numbers.get(i).equals(entity.getEntityAlias()) && SearchSceneServiceHelp.judgeEntityAlias(
                                field.getFieldAlias(), entity.getEntityAlias(), entity.getEntityNumber(), field.getEntityNumber())) {
                            // putIfAbsent keeps the mode of the first range entry that names a
                            // field.
                            fields.putIfAbsent(field.getFieldAlias(), fuzzy);
                        }
                    }
                }
            }
        } else {
            // Fallback fields are all matched fuzzily; label-sourced columns (fieldsource 2) are
            // searched under label_<id> when a label is set.
            for (DynamicObject row : scene.getDynamicObjectCollection("sceneentryentity")) {
                String number = row.getString("fieldnumber");
                if (number != null && !number.isEmpty()) {
                    fields.putIfAbsent("2".equals(row.getString("fieldsource")) ? labelNumber(row) : number, true);
                }
            }
        }
        // Category FIELD drops label fields, LABEL keeps only label fields, and any other category
        // keeps all fields.
        if (category == SearchCategoryEnum.FIELD) {
            fields.keySet().removeIf(LabelFieldUtil::isLabelField);
        } else if (category == SearchCategoryEnum.LABEL) {
            fields.keySet().removeIf(key -> !LabelFieldUtil.isLabelField(key));
        }
        return fields;
    }

    private static String labelNumber(DynamicObject row) {
        DynamicObject label = row.getDynamicObject("label");
        // Without a linked label, the column's own field number is used.
        return label == null ? row.getString("fieldnumber") : "label_" + label.getPkValue();
    }

    private Map<Object, Map<String, Object>> searchWord(String index, String word, Map<String, Boolean> searchFields, QFilter[] conditions) {
        Map<Object, Map<String, Object>> hits = new LinkedHashMap<>();
        // With no search fields a word matches nothing, which under AND empties the whole result.
        if (searchFields.isEmpty()) {
            return hits;
        }
        List<String> fuzzyFields = new ArrayList<>();
        List<String> exactFields = new ArrayList<>();
        // Fields are split by match mode, so the index is queried at most twice per word, once
        // fuzzy and once exact.
        searchFields.forEach((field, fuzzy) -> (fuzzy ? fuzzyFields : exactFields).add(field));
        if (!fuzzyFields.isEmpty()) {
            // Fuzzy hits are added first, so for an id found by both queries the fuzzy document is
            // kept.
            byId(host.SearchIndex.search(index, word, fuzzyFields, true, conditions)).forEach(hits::putIfAbsent);
        }
        if (!exactFields.isEmpty()) {
            byId(host.SearchIndex.search(index, word, exactFields, false, conditions)).forEach(hits::putIfAbsent);
        }
        return hits;
    }

    private static Map<Object, Map<String, Object>> byId(List<Map<String, Object>> docs) {
        Map<Object, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map<String, Object> doc : docs) {
            // The first document for an id wins, and documents without an id all fall under the
            // null key, so only the first of them is kept.
            result.putIfAbsent(doc.get("id"), doc);
        }
        return result;
    }

    /**
     * 过滤条件转换为索引上的条件：自定义过滤 "字段别名$过滤项编码" 按过滤项的规则改写为字段上的条件。
     */
    private QFilter[] toIndexFilters(List<QFilter> filters) {
        // Null input gives no conditions, and null entries in the list are skipped.
        if (filters == null) {
            return new QFilter[0];
        }
        List<QFilter> result = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter != null) {
                // Each filter goes through QFilter.trans with resolveCustomFilter, which rewrites
                // only properties that contain $.
                result.add(filter.trans(this::resolveCustomFilter));
            }
        }
        return result.toArray(new QFilter[0]);
    }

    private QFilter resolveCustomFilter(QFilter filter) {
        String property = filter.getProperty();
        // Properties without $ are returned unchanged; otherwise the part before the first $ is
        // the field alias, so dept.name$F01 gives dept.name.
        int mark = property == null ? -1 : property.indexOf('$');
        if (mark < 0) {
            return filter;
        }
        String alias = property.substring(0, mark);
        Object value = filter.getValue();
        // A collection value contributes only its first element as the rule, and an empty
        // collection gives no rule.
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            value = values.isEmpty() ? null : values.iterator().next();
        }
        String rule = value == null ? null : value.toString().trim();
        QFilter resolved = null;
        // Only text starting with { or [ is treated as rule JSON. Names passed to the mapping that
        // start with basedata. or end in .id map to the alias's id path, such as dept.id; all
        // others map to the alias itself.
        if (rule != null && (rule.startsWith("{") || rule.startsWith("["))) {
            resolved = SearchRuleFilterConverter.toFilter(rule,
                    param -> param.startsWith("basedata.") || param.endsWith(".id") ? idPath(alias) : alias);
        }
        // 无法使用的取数规则不限制结果
        return resolved != null ? resolved : new QFilter("1", "=", 1);
    }

    /**
     * 场景排序权重（默认方案）的字段权重：字段别名 → 权重值。
     */
    private Map<String, BigDecimal> getFieldWeights(DynamicObject scene) {
        Map<String, BigDecimal> weights = new HashMap<>();
        // Only the first weight configuration returned for the scene is used; having none gives no
        // weights and therefore zero scores.
        DynamicObject[] configs = SearchWeightConfHelper.getInstance().getWeightBySceneId((Long) scene.getPkValue());
        if (configs.length == 0) {
            return weights;
        }
        for (DynamicObject row : configs[0].getDynamicObjectCollection("entryentity")) {
            // Only default scheme entries count, meaning those with isdefault equal to 1.
            if (!"1".equals(row.getString("isdefault"))) {
                continue;
            }
            for (DynamicObject subRow : row.getDynamicObjectCollection("subentryentity")) {
                DynamicObject grade = subRow.getDynamicObject("grade");
                // Sub-rows without a grade or without a grade value are skipped.
                BigDecimal value = grade == null ? null : grade.getBigDecimal("weightvalue");
                if (value == null) {
                    continue;
                }
                // A field may get weights from several sub-rows, through fieldid lists or its
                // search field, and the highest wins; grades 3 and 5 leave 5.
                for (String alias : SearchSceneServiceHelp.split(subRow.getString("fieldid"))) {
                    weights.merge(alias, value, BigDecimal::max);
                }
                DynamicObject field = subRow.getDynamicObject("searchfieldid");
                if (field != null && field.getString("fieldalias") != null) {
                    weights.merge(field.getString("fieldalias"), value, BigDecimal::max);
                }
            }
        }
        return weights;
    }

    private static BigDecimal score(Map<String, Object> doc, List<String> words, Map<String, BigDecimal> weights) {
        // Without words every score is zero, so the stable sort keeps the hit order.
        BigDecimal score = BigDecimal.ZERO;
        if (words.isEmpty()) {
            return score;
        }
        for (Map.Entry<String, BigDecimal> weight : weights.entrySet()) {
            Object value = doc.get(weight.getKey());
            // A weighted field adds its weight once if its text contains any word as a substring.
            // For example, weights name 5 and dept 3, the word Tom, and a doc with name Tom Lee
            // and dept HR give a score of 5.
            if (value != null && words.stream().anyMatch(word -> value.toString().contains(word))) {
                score = score.add(weight.getValue());
            }
        }
        return score;
    }

    private static List<String> splitWords(String keyword) {
        Set<String> words = new LinkedHashSet<>();
        if (keyword != null) {
            // Text is split on whitespace, commas and full-width commas, dropping empties and
            // keeping first-seen order without duplicates; Tom, Ann Tom gives Tom and Ann.
            for (String word : keyword.trim().split("[\\s,，]+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return new ArrayList<>(words);
    }

    private static void send(IFormView view, String method, Object data) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("method", method);
        payload.put("data", data);
        CustomControl control = view.getControl(CONTROL_KEY);
        // Each call writes one JSON string holding both the method and the data to the control.
        control.setData(SerializationUtils.toJsonString(payload));
    }
}
