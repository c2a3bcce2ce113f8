package kd.hrmp.hrss.common.constants.search;

/**
 * Constants of search scenes.
 */
public interface SearchSceneConstants {
}
