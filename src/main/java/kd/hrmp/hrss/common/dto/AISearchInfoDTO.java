/*
 * A serializable bean of five String fields with plain getters and setters. Every value is already
 * formatted as text for display.
 */
package kd.hrmp.hrss.common.dto;

import java.io.Serializable;

/**
 * One weight row shown in the AI word weight details: scene, join entity (pk as text), field, grade and value.
 */
public class AISearchInfoDTO implements Serializable {

    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 7920381452311406673L;

    private String sceneName;

    /**
     * Holds a pk as text rather than a Long, unlike the numeric ids used elsewhere.
     */
    private String searchObj;

    private String searchField;

    private String searchGrade;

    private String searchValue;

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getSearchObj() {
        return searchObj;
    }

    public void setSearchObj(String searchObj) {
        this.searchObj = searchObj;
    }

    public String getSearchField() {
        return searchField;
    }

    public void setSearchField(String searchField) {
        this.searchField = searchField;
    }

    public String getSearchGrade() {
        return searchGrade;
    }

    public void setSearchGrade(String searchGrade) {
        this.searchGrade = searchGrade;
    }

    public String getSearchValue() {
        return searchValue;
    }

    /**
     * Stored as given, with no parsing or check that the text is numeric.
     */
    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }
}
