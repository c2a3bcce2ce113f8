/*
 * Reads hrss_searchweight rows: all of them, one by pk, or those whose usescene equals a scene id.
 * The singleton holds no state, and each call builds a new HRBaseServiceHelper.
 */
package kd.hrmp.hrss.business.domain.search.service.searchweight;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 搜索结果排序权重配置（hrss_searchweight）的读取。
 */
public class SearchWeightConfHelper {

    private static final String ENTITY = "hrss_searchweight";

    private static final SearchWeightConfHelper INSTANCE = new SearchWeightConfHelper();

    private SearchWeightConfHelper() {
    }

    public static SearchWeightConfHelper getInstance() {
        return INSTANCE;
    }

    /** 全部排序权重配置（带适用场景） */
    public DynamicObject[] getAllSearchweight() {
        // An empty filter array applies no condition, so every row is loaded.
        return new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(new QFilter[0]);
    }

    public DynamicObject getSearchweightById(Long pk) {
        return new HRBaseServiceHelper(ENTITY).loadDynamicObject(new QFilter("id", "=", pk));
    }

    /** 适用于该场景的排序权重配置 */
    public DynamicObject[] getWeightBySceneId(Long sceneId) {
        // Matches rows whose usescene field equals sceneId.
        return new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(new QFilter[]{new QFilter("usescene", "=", sceneId)});
    }
}
