// Stand-in of the host platform (data transfer service configs), for running the plugins here.
package kd.bos.dts.configoperator;

import host.Dts;

/** The operator works on host.Dts.configs(): key "entity|businessType|app|mappingRule" → enabled. */
public class DtsConfigOperatorFactory {
    private DtsConfigOperatorFactory() {
    }

    public static DtsConfigOperator getDefault() {
        return new DtsConfigOperator() {
            @Override
            public boolean addDtsConfig(String entityNumber, String businessType, String appTag, String mappingRule) {
                Dts.configs().put(key(entityNumber, businessType, appTag, mappingRule), Boolean.TRUE);
                return true;
            }

            @Override
            public boolean enableDtsConfig(String entityNumber, String businessType, String appTag, String mappingRule) {
                return Dts.configs().replace(key(entityNumber, businessType, appTag, mappingRule), Boolean.TRUE) != null;
            }

            @Override
            public boolean disableDtsConfig(String entityNumber, String businessType, String appTag, String mappingRule) {
                return Dts.configs().replace(key(entityNumber, businessType, appTag, mappingRule), Boolean.FALSE) != null;
            }

            @Override
            public boolean deleteDtsConfig(String entityNumber, String businessType, String appTag, String mappingRule) {
                return Dts.configs().remove(key(entityNumber, businessType, appTag, mappingRule)) != null;
            }
        };
    }

    private static String key(String entityNumber, String businessType, String appTag, String mappingRule) {
        return entityNumber + "|" + businessType + "|" + appTag + "|" + mappingRule;
    }
}
