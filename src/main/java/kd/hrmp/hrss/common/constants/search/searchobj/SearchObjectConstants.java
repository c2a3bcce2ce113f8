package kd.hrmp.hrss.common.constants.search.searchobj;

/**
 * Entity numbers and codes of search objects and their data sync.
 */
public interface SearchObjectConstants {

    String ENTITY_SEARCH_OBJECT = "hrss_searchobject";

    String ENTITY_JOIN_ENTITY = "hrss_schobjjoinentity";

    String ENTITY_QUERY_FIELD = "hrss_schobjqueryfield";

    String ENTITY_ENTITY_RELATION = "hrss_schobjentityrelation";

    String ENTITY_SYNC_SCHEME = "hrss_essyncscheme";

    String ENTITY_SYNC_RECORD = "hrss_essynrecord";

    /** Option variables of the search object's save operation (JSON lists of the three models). */
    String VAR_JOIN_ENTITIES = "joinEntities";

    String VAR_QUERY_FIELDS = "queryFields";

    String VAR_ENTITY_RELATIONS = "entityRelations";

    String ENTITY_TYPE_MAIN = "main";

    String ENTITY_TYPE_SUB = "sub";

    String JOIN_TYPE_NONE = "none";

    /** Number prefix of the schedule plan and job of a planned sync record. */
    String PLAN_NUMBER_PREFIX = "hrss_es_";

    String SYNSTATUS_NOT_STARTED = "1";

    String SYNSTATUS_SYNCING = "2";

    String SYNSTATUS_SYNCED = "3";

    String SYNSTATUS_CANCELLED = "4";

    String SYNSTATUS_EXCEPTION = "5";

    String SYNTYPE_PLAN = "1";

    String SYNTYPE_NOW = "2";

    String STATUS_SAVED = "A";
}
