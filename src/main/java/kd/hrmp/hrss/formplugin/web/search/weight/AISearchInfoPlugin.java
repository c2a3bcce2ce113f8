/*
 * Shows, in a dialog, the sort weights tied to one AI word category. preOpenForm puts the category
 * name into the caption, and beforeBindData passes the category id to setEntryHandle, which loads
 * a map from each usage scene to its search weight record. Each scene whose weight record has
 * detail rows gets its own embedded hrss_searchresult_info form inside the search_flex panel, fed
 * a list of AISearchInfoDTO built by convertToDTO. If no scene has rows, the nodata_flex panel is
 * shown instead.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hrss.business.domain.search.service.SearchQueryHelper;
import kd.hrmp.hrss.common.dto.AISearchInfoDTO;
import kd.hrmp.hrss.common.util.FormShowUtils;

/**
 * @Description：AI搜索权重详情
 */
public class AISearchInfoPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The name comes from the custom params set by the list that opened this dialog and fills
        // the %s placeholder of the caption.
        String aiWordName = (String) customParams.get("aiWordName");
        formShowParameter.setCaption(ResManager.loadKDString("AI词性排序权重详情_%s", "AISearchInfoPlugin_0", "hrmp-hrss-formplugin", aiWordName));
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The id is cast directly, so it must arrive as a Long; the opening list stores the
        // selected row's primary key under this key.
        Long aiWordId = (Long) customParams.get("aiWordId");
        setEntryHandle(aiWordId);
    }

    private void setEntryHandle(Long aiWordId) {
        // Keys are scene records, whose localized name is read below, and values are the matching
        // search weight records; an empty map means nothing is configured for this word.
        HashMap<DynamicObject, DynamicObject> searchWeightMap = SearchQueryHelper.getInstance().getSearchWeightByAi(aiWordId);
        if (CollectionUtils.isEmpty(searchWeightMap)) {
            this.getView().setVisible(Boolean.FALSE, "search_flex"); // 界面显示
            this.getView().setVisible(Boolean.TRUE, "nodata_flex"); // 界面显示
        } else {
            // flag turns true as soon as any weight record has at least one subentryentity row, so
            // a map whose records all have no rows still shows the no-data panel.
            boolean flag = false;
            for (Map.Entry<DynamicObject, DynamicObject> entry : searchWeightMap.entrySet()) {
                DynamicObject searchWeight = entry.getValue();
                DynamicObjectCollection dynamicObjectCollection = searchWeight.getDynamicObjectCollection("subentryentity");
                if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    flag = true;
                }
            }
            if (!flag) {
                this.getView().setVisible(Boolean.FALSE, "search_flex"); // 界面显示
                this.getView().setVisible(Boolean.TRUE, "nodata_flex"); // 界面显示
            } else {
                this.getView().setVisible(Boolean.TRUE, "search_flex"); // 界面显示
                this.getView().setVisible(Boolean.FALSE, "nodata_flex"); // 界面显示
            }
            // An AtomicInteger is used because the lambda cannot reassign a local int; it counts
            // only forms actually shown, so with three scenes where the second has no rows the
            // child keys are search_flex0 and search_flex1.
            AtomicInteger count = new AtomicInteger();
            // HashMap iteration order is not defined, so the embedded forms do not follow any
            // scene ordering.
            searchWeightMap.forEach((scene, searchWeight) -> {
                Container flexPanel = this.getControl("search_flex");
                List<AISearchInfoDTO> dtoList = convertToDTO(scene.getLocaleString("name").getLocaleValue(), searchWeight);

                // A scene with no detail rows gets no embedded form and does not advance the
                // counter.
                if (dtoList.size() == 0) {
                    return;
                }
                Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
                paramMap.put("searchWeight", dtoList);

                // Each child form sits in the search_flex container under the container key plus
                // the counter, which keeps the keys of the embedded forms distinct.
                FormShowParameter showParameter = FormShowUtils.setFlexFormShow(flexPanel, flexPanel.getKey().concat(String.valueOf(count)),
                        "hrss_searchresult_info", paramMap);
                this.getView().showForm(showParameter);
                count.getAndIncrement();
            });
        }
    }

    /**
     * Builds one DTO per detail row of the weight record, each carrying the same scene name; the
     * child form titles itself from the first element only.
     */
    private List<AISearchInfoDTO> convertToDTO(String useSceneName, DynamicObject searchWeight) {
        List<AISearchInfoDTO> dtoList = new ArrayList<>();
        DynamicObjectCollection subEntryEntity = searchWeight.getDynamicObjectCollection("subentryentity");
        subEntryEntity.forEach(searchWeightEntry -> {
            AISearchInfoDTO dto = new AISearchInfoDTO();
            dto.setSceneName(useSceneName);
            DynamicObject dynamicObject = searchWeightEntry.getDynamicObject("searchobjentityid");
            // When the row has no search object the DTO's searchObj stays unset, and the child
            // form then leaves that column blank.
            if (dynamicObject != null) {
                dto.setSearchObj(searchWeightEntry.getDynamicObject("searchobjentityid").getPkValue().toString());
            }
            dto.setSearchField(searchWeightEntry.getLocaleString("fieldname").getLocaleValue());
            // Grade name and weight value are read through the referenced grade record with dotted
            // property paths.
            dto.setSearchGrade(searchWeightEntry.getString("grade.name"));
            dto.setSearchValue(searchWeightEntry.getString("grade.weightvalue"));
            dtoList.add(dto);
        });
        return dtoList;
    }
}
