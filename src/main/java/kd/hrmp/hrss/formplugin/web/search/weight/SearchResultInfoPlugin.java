/*
 * Fills one embedded panel listing the search weights of a single scene. beforeBindData reads the
 * searchWeight custom parameter as an array of AISearchInfoDTO-shaped objects, sets the panel
 * title from the first element and then writes one entry row per element. An empty array leaves
 * the panel untouched.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hrss.common.dto.AISearchInfoDTO;

/**
 * @Description：搜索结果排序权重设置动态表单插件
 */
public class SearchResultInfoPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The parameter must be present; the list put in by the parent dialog is read here as a
        // fastjson JSONArray.
        JSONArray jsonArray = (JSONArray)customParams.get("searchWeight");
        if (jsonArray.size() == 0) {
            return;
        }
        // 标题设置
        titleHandle(jsonArray);
        // 分录赋值
        entryHandle(jsonArray);
    }

    /**
     * 分录赋值
     * @param jsonArray
     */
    private void entryHandle(JSONArray jsonArray) {
        // 新增插入分录行
        this.getModel().batchCreateNewEntryRow("entryentity", jsonArray.size());
        // Rows are created in one batch before this loop, so element index i fills row i.
        for (int index = 0; index < jsonArray.size(); index++) {
            // Each element is round-tripped through a JSON string to bind it to the DTO type.
            AISearchInfoDTO dto = JSONObject.parseObject(jsonArray.getJSONObject(index).toJSONString(), AISearchInfoDTO.class);
            if (HRStringUtils.isNotEmpty(dto.getSearchObj())) {
                // searchObj holds a primary key as text and must parse as a long; an empty value
                // leaves the reference field blank.
                this.getModel().setValue("searchobjentityid", Long.valueOf(dto.getSearchObj()), index);
            }
            this.getModel().setValue("fieldnamecopy", dto.getSearchField(), index);
            this.getModel().setValue("grade", dto.getSearchGrade(), index);
            this.getModel().setValue("value", dto.getSearchValue(), index);
        }
    }

    /**
     * 标题设置
     * @param jsonArray
     */
    private void titleHandle(JSONArray jsonArray) {
        Map<String, Object> nameMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Object> textMap = Maps.newHashMapWithExpectedSize(16);
        // All elements of one array share a scene name, so the first element is enough for the
        // title.
        AISearchInfoDTO dto = JSONObject.parseObject(jsonArray.getJSONObject(0).toJSONString(), AISearchInfoDTO.class);
        nameMap.put("zh_CN", ResManager.loadKDString("搜索结果排序权重设置_%s", "SearchResultInfoPlugin_0", "hrmp-hrss-formplugin", dto.getSceneName()));
        textMap.put("text", nameMap);
        // The new text is set only under the zh_CN key of the advconap control's metadata.
        this.getView().updateControlMetadata("advconap", textMap);
    }
}
