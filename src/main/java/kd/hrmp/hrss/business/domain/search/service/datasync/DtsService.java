/*
 * Removes the DTS configuration of each entity in a comma-separated list, using the same business
 * type, app and mapping rule for every entity.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import kd.bos.dts.configoperator.DtsConfigOperator;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;

/**
 * DTS（数据传输服务）配置维护。
 */
public class DtsService {

    private DtsService() {
    }

    /**
     * 删除各实体（逗号分隔）的 DTS 配置。
     */
    public static void deleteDtsConfig(String entityNumbers, String businessType, String appId, String mappingRule) {
        DtsConfigOperator operator = DtsConfigOperatorFactory.getDefault();
        // The split does not trim, so "a, b" passes " b" with its leading space, and an empty
        // string yields one empty entity number.
        for (String entityNumber : entityNumbers.split(",")) {
            operator.deleteDtsConfig(entityNumber, businessType, appId, mappingRule);
        }
    }
}
