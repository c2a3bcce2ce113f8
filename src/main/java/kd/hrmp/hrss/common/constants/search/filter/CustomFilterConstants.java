package kd.hrmp.hrss.common.constants.search.filter;

/**
 * Codes of custom filters and their items.
 */
public interface CustomFilterConstants {

    String ENTITY_CUSTOM_FILTER = "hrss_customfilter";

    /** entryentity.filtertype: a rule condition (JSON in filterrule). */
    String FILTER_TYPE_RULE = "1";

    /** entryentity.filtertype: a class path in filterrule. */
    String FILTER_TYPE_CLASS = "2";
}
