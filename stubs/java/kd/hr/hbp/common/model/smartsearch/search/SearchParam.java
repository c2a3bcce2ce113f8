// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.smartsearch.search;

import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;

/** One search request of a scene: the words, the category and how the words combine. */
public class SearchParam {
    private Long sceneId;
    private SearchCategoryEnum searchCategory;
    private SearchKeyLogicEnum searchKeyLogic;
    private String searchContent;

    public SearchParam(Long sceneId, Object searchObject, SearchCategoryEnum searchCategory,
            SearchKeyLogicEnum searchKeyLogic, String pageId) {
        this.sceneId = sceneId;
        this.searchCategory = searchCategory;
        this.searchKeyLogic = searchKeyLogic;
    }

    public Long getSceneId() { return sceneId; }
    public SearchCategoryEnum getSearchCategory() { return searchCategory; }
    public SearchKeyLogicEnum getSearchKeyLogic() { return searchKeyLogic; }
    public String getSearchContent() { return searchContent; }
    public void setSearchContent(String searchContent) { this.searchContent = searchContent; }
}
