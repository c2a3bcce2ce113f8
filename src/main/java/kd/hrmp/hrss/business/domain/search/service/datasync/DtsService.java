package kd.hrmp.hrss.business.domain.search.service.datasync;

import kd.bos.dts.configoperator.DtsConfigOperator;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * DTS（数据传输服务）配置维护。
 */
public class DtsService {

    private static final Log LOGGER = LogFactory.getLog(DtsService.class);

    private DtsService() {
    }

    /**
     * 删除各实体（逗号分隔）的 DTS 配置；空的实体编码跳过。
     */
    public static void deleteDtsConfig(String entityNumbers, String businessType, String appId, String mappingRule) {
        if (entityNumbers == null || entityNumbers.trim().isEmpty()) {
            return;
        }
        DtsConfigOperator operator = DtsConfigOperatorFactory.getDefault();
        for (String entityNumber : entityNumbers.split(",")) {
            String number = entityNumber.trim();
            if (number.isEmpty()) {
                continue;
            }
            boolean deleted = operator.deleteDtsConfig(number, businessType, appId, mappingRule);
            LOGGER.info("deleteDtsConfig entity=" + number + ", businessType=" + businessType + ", rule=" + mappingRule + ", deleted=" + deleted);
        }
    }
}
