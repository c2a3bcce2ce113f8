package kd.hrmp.hrss.common.constants.search.filter;

/**
 * Constants of custom filters.
 */
public interface CustomFilterConstants {
}
