/*
 * Answers lookups about scene weighting by walking every sort-weight configuration returned by
 * SearchWeightConfHelper. Each weight has entryentity rows that reference an AI word category, and
 * under those rows subentryentity rows that reference weight grades. getSearchWeightByAi and
 * getSearchAIWeightDyn match the rows by AI word pk through isRef, while isWeightQuoted gathers
 * the names of the grades that the subrows reference. Weight grades are read straight from their
 * own entity, either by pk or by scene, and scene lookups are passed on to SearchSceneServiceHelp.
 * The single eager instance holds no state.
 */
package kd.hrmp.hrss.business.domain.search.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.business.domain.search.service.searchweight.SearchWeightConfHelper;

/**
 * 搜索场景、排序权重与权重等级的查询。
 */
public class SearchQueryHelper {

    private static final String WEIGHT_GRADE_ENTITY = "hrss_searchweightgrade";
    public static final String WEIGHT_GRADE_ENTRY_ENTITY = "hrss_searchwgentries";

    private static final SearchQueryHelper INSTANCE = new SearchQueryHelper();

    private SearchQueryHelper() {
    }

    public static SearchQueryHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 配置了该AI词性的排序权重：场景 → 该词性的方案行（行的子分录为字段与权重等级）。
     */
    public HashMap<DynamicObject, DynamicObject> getSearchWeightByAi(Long aiWordId) {
        // Keyed by the scene object, so each weight contributes at most one entry.
        HashMap<DynamicObject, DynamicObject> result = new HashMap<>();
        for (DynamicObject weight : SearchWeightConfHelper.getInstance().getAllSearchweight()) {
            DynamicObject scene = weight.getDynamicObject("usescene");
            // A weight without a usescene cannot be keyed and is skipped.
            if (scene == null) {
                continue;
            }
            // Only the first row of a weight that references the word is kept; the break ignores
            // any later matching rows.
            for (DynamicObject row : weight.getDynamicObjectCollection("entryentity")) {
                DynamicObject aiWord = row.getDynamicObject("aiwordcategory");
                if (isRef(aiWord, aiWordId)) {
                    result.put(scene, row);
                    break;
                }
            }
        }
        return result;
    }

    public DynamicObject getWeightGradeDyn(Long pk) {
        return new HRBaseServiceHelper(WEIGHT_GRADE_ENTITY).loadDynamicObject(new QFilter("id", "=", pk));
    }

    /**
     * 场景的权重等级id（权重等级的适用场景为该场景）；没有时为0。
     */
    public Long getWeightGradeIdOfScene(long sceneId) {
        DynamicObject grade = new HRBaseServiceHelper(WEIGHT_GRADE_ENTITY).loadDynamicObject(new QFilter("usescene", "=", sceneId));
        // The pk is cast to Long, so the grade pk must be a Long. Returns 0 rather than null when
        // the scene has no grade; for example, an unused scene gives 0L.
        return grade == null ? 0L : (Long) grade.getPkValue();
    }

    /**
     * 权重等级行是否被排序权重引用：引用时返回 (true, 被引用等级的名称，以“、”连接)，否则 (false, null)。
     */
    public Pair<Boolean, String> isWeightQuoted(List<Long> weightEntryIds) {
        // LinkedHashSet keeps the names in first-seen order and drops repeats, so a grade
        // referenced by many subrows is named only once.
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject weight : SearchWeightConfHelper.getInstance().getAllSearchweight()) {
            for (DynamicObject row : weight.getDynamicObjectCollection("entryentity")) {
                DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subRow : subRows) {
                    DynamicObject grade = subRow.getDynamicObject("grade");
                    // Subrows with no grade are skipped. contains compares the boxed pk with the
                    // Long ids in the list.
                    if (grade != null && weightEntryIds.contains(grade.getPkValue())) {
                        names.add(grade.getString("name"));
                    }
                }
            }
        }
        if (names.isEmpty()) {
            return Pair.of(Boolean.FALSE, null);
        }
        // For example, grades named A and B give (true, "A、B").
        return Pair.of(Boolean.TRUE, String.join("、", names));
    }

    /** 全部搜索场景 */
    public DynamicObject[] queryAllScene() {
        return SearchSceneServiceHelp.getAllSearchScene();
    }

    public DynamicObject querySceneById(Long id) {
        return SearchSceneServiceHelp.getSearchSceneById(id);
    }

    /**
     * 该场景下已经配置了该AI词性的排序权重；没有时为空数组。
     */
    public DynamicObject[] getSearchAIWeightDyn(long sceneId, long aiWordId) {
        List<DynamicObject> result = new ArrayList<>();
        // Only the weights of this scene are scanned. The break adds each weight once, even when
        // several of its rows match.
        for (DynamicObject weight : SearchWeightConfHelper.getInstance().getWeightBySceneId(sceneId)) {
            for (DynamicObject row : weight.getDynamicObjectCollection("entryentity")) {
                if (isRef(row.getDynamicObject("aiwordcategory"), aiWordId)) {
                    result.add(weight);
                    break;
                }
            }
        }
        // An empty list gives an empty array, never null.
        return result.toArray(new DynamicObject[0]);
    }

    private static boolean isRef(DynamicObject ref, long id) {
        // The long id is boxed to Long before the comparison, so only a Long pk with the same
        // value matches; for example, pk 5L matches id 5. A null reference never matches.
        return ref != null && Objects.equals(id, ref.getPkValue());
    }
}
