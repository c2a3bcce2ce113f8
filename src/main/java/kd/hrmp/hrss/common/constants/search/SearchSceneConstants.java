package kd.hrmp.hrss.common.constants.search;

/**
 * Entity numbers, entry keys and codes of search scenes.
 */
public interface SearchSceneConstants {

    String ENTITY_SEARCH_SCENE = "hrss_searchscene";

    String ENTITY_SEARCH_PAGE = "hrss_searchpage";

    String ENTITY_SEARCH_WEIGHT = "hrss_searchweight";

    String ENTRY_SCENE_FIELD = "sceneentryentity";

    String ENTRY_SEARCH_RANGE = "searchentryentity";

    String ENTRY_FILTER = "filterentryentity";

    /** sceneentryentity.fieldsource: a query field. */
    String FIELD_SOURCE_FIELD = "1";

    /** sceneentryentity.fieldsource: a label. */
    String FIELD_SOURCE_LABEL = "2";

    /** filterentryentity.labeltype: all labels. */
    String LABEL_TYPE_ALL = "1";

    /** filterentryentity.labeltype: one label. */
    String LABEL_TYPE_ONE = "2";

    String FIELD_TYPE_LABEL = "label";

    String LABEL_PREFIX = "label_";

    String NODE_ROOT = "1";

    String NODE_ENTITY_PREFIX = "entity_";

    String NODE_FIELD_PREFIX = "field_";

    String NODE_LABEL_PREFIX = "label_";
}
