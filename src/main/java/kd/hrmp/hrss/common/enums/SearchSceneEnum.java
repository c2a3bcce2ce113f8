package kd.hrmp.hrss.common.enums;

/**
 * What a search range of a scene searches in: fields (and labels) or whole entities. The value is the combo value of
 * hrss_searchrange.rangetype and of the scene's searchentryentity.searchinfotype.
 */
public enum SearchSceneEnum {

    /**
     * These values are stored in saved ranges and scenes. Renumbering them changes what stored
     * rows mean.
     */
    FIELDS("1"),
    ENTITY("2");

    private final String value;

    SearchSceneEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
