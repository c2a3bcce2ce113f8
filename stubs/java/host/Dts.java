// Stand-in of the data transfer service (DTS) server: an on/off setting and configs, for running the plugins here.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Dts {
    private static volatile boolean enabled = true;
    private static final Map<String, Boolean> CONFIGS = new LinkedHashMap<>();

    static {
        Store.onReset(Dts::reset);
    }

    private Dts() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean enabled() {
        return enabled;
    }

    /** The configs, key "entity|businessType|app|mappingRule" → enabled (the live map). */
    public static Map<String, Boolean> configs() {
        return CONFIGS;
    }

    private static void reset() {
        enabled = true;
        CONFIGS.clear();
    }
}
