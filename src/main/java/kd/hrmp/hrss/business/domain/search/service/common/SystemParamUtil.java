package kd.hrmp.hrss.business.domain.search.service.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the product's GPT settings, kept in the settings record (hrss_gptconfig) edited on the GPT config form:
 * enablegpt, and which GPT is used, the platform's (bosgpt) or a purchased one (purchasegpt).
 */
public final class SystemParamUtil {

    private static final String ENABLE_GPT = "enablegpt";

    private static final String BOS_GPT = "bosgpt";

    private static final String PURCHASE_GPT = "purchasegpt";

    private static final String ENTITY_GPT_CONFIG = "hrss_gptconfig";

    private SystemParamUtil() {
    }

    /**
     * Returns the settings {enablegpt: Boolean, bosgpt: Boolean, purchasegpt: Boolean} of the latest settings record;
     * an empty map when nothing is configured.
     */
    public static Map<String, Object> queryHRSSSystemConfig() {
        Map<String, Object> config = new HashMap<>(4);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_GPT_CONFIG);
        // With "id desc", rows[0] is the record with the highest id, which is the one read as the
        // latest.
        DynamicObject[] rows = helper.query("id," + ENABLE_GPT + "," + BOS_GPT + "," + PURCHASE_GPT, new QFilter[0], "id desc");
        if (rows.length == 0) {
            return config;
        }
        DynamicObject setting = rows[0];
        // isTrue turns a missing flag into false. Once a record exists, gptEnable therefore never
        // returns null; it is null only when there is no record.
        config.put(ENABLE_GPT, isTrue(setting.get(ENABLE_GPT)));
        config.put(BOS_GPT, isTrue(setting.get(BOS_GPT)));
        config.put(PURCHASE_GPT, isTrue(setting.get(PURCHASE_GPT)));
        return config;
    }

    /** The chosen GPT, "bosgpt" or "purchasegpt", or null when none is chosen. */
    public static String getGptType(Map<String, Object> cfg) {
        // bosgpt is checked first, so when both flags are set the platform's GPT wins.
        if (isTrue(cfg.get(BOS_GPT))) {
            return BOS_GPT;
        }
        if (isTrue(cfg.get(PURCHASE_GPT))) {
            return PURCHASE_GPT;
        }
        return null;
    }

    /** Whether GPT is enabled, or null when it is not configured. */
    public static Boolean gptEnable(Map<String, Object> cfg) {
        if (cfg.get(ENABLE_GPT) == null) {
            return null;
        }
        return isTrue(cfg.get(ENABLE_GPT));
    }

    /** True when GPT is enabled and the platform's GPT is chosen. */
    public static boolean useBosGpt() {
        Map<String, Object> cfg = queryHRSSSystemConfig();
        // Reads the settings on every call. A null from gptEnable counts as not enabled.
        return Boolean.TRUE.equals(gptEnable(cfg)) && BOS_GPT.equals(getGptType(cfg));
    }

    private static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }
}
