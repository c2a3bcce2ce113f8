/*
 * Gives the two environment checks used before data sync, whether DTS is enabled and whether a
 * search index service is configured, each delegating to a single host call.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

/**
 * 数据同步前的环境检查。
 */
public class DataSyncCheckUtil {

    private DataSyncCheckUtil() {
    }

    /** 当前环境是否启用了 DTS */
    public static boolean dtsEnable() {
        return host.Dts.enabled();
    }

    /** 是否已配置 ES 服务（hrcs_esconfig） */
    public static boolean esServiceConfig() {
        return host.SearchIndex.configured();
    }
}
