// Stand-in of the host platform (data transfer service configs), for running the plugins here.
package kd.bos.dts.configoperator;

public interface DtsConfigOperator {
    boolean addDtsConfig(String entityNumber, String businessType, String appTag, String mappingRule);

    boolean enableDtsConfig(String entityNumber, String businessType, String appTag, String mappingRule);

    boolean disableDtsConfig(String entityNumber, String businessType, String appTag, String mappingRule);

    boolean deleteDtsConfig(String entityNumber, String businessType, String appTag, String mappingRule);
}
