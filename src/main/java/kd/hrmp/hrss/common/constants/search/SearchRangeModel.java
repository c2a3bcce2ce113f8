/*
 * A serializable holder for one search range: its type, its localized name and input prompt, and
 * its ordered range entity rows.
 */
package kd.hrmp.hrss.common.constants.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A search range of a scene (one searchentryentity row) as handed to the hrss_searchrange dialog.
 */
public class SearchRangeModel implements Serializable {

    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = -4417251873027366093L;

    /** A SearchSceneEnum value. */
    private String rangeType;

    private LocaleString name;

    private LocaleString inputPrompt;

    /**
     * Starts as an empty list, so the getter returns null only after the setter is given null.
     */
    private List<RangeEntityModel> rangeEntityList = new ArrayList<>();

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getInputPrompt() {
        return inputPrompt;
    }

    public void setInputPrompt(LocaleString inputPrompt) {
        this.inputPrompt = inputPrompt;
    }

    public List<RangeEntityModel> getRangeEntityList() {
        return rangeEntityList;
    }

    public void setRangeEntityList(List<RangeEntityModel> rangeEntityList) {
        // Stores the given list itself, so later changes the caller makes to it show through the
        // getter.
        this.rangeEntityList = rangeEntityList;
    }
}
