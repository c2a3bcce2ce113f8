package kd.hrmp.hrss.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Search modes of a search range row. The value is the combo value of rangeentryentity.searchmode (and of the comma
 * list in the scene's searchentryentity.searchmode). Entity ranges always use WORD_OR_PHRASE_SEARCH, and a range may
 * not mix it with the other two.
 */
public enum SearchModeEnum {

    /**
     * The values are stored as combo values in saved range and scene rows. Renumbering one changes
     * the meaning of rows already stored.
     */
    PRECISE_SEARCH("1", "精确搜索", "SearchModeEnum_0"),
    FUZZY_SEARCH("2", "模糊搜索", "SearchModeEnum_1"),
    WORD_OR_PHRASE_SEARCH("3", "分词搜索", "SearchModeEnum_2");

    private final String value;

    private final String caption;

    private final String resId;

    SearchModeEnum(String value, String caption, String resId) {
        this.value = value;
        this.caption = caption;
        this.resId = resId;
    }

    /** The localized caption. */
    public String getKey() {
        // Looked up on each call from resource resId of hrmp-hrss-common, with the Chinese caption
        // as the default text.
        return ResManager.loadKDString(caption, resId, "hrmp-hrss-common");
    }

    public String getValue() {
        return value;
    }
}
