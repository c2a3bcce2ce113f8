package kd.hrmp.hrss.common.constants.search.searchobj;

/**
 * Constants of search objects.
 */
public interface SearchObjectConstants {
}
