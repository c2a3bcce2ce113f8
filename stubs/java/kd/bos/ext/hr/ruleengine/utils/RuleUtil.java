// Stand-in of the host platform (HR rule engine and filter controls), for running the plugins here.
package kd.bos.ext.hr.ruleengine.utils;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;

public class RuleUtil {
    private RuleUtil() {
    }

    /** The condition in the current format: {conditionList, expression}. */
    public static String getNewestConditionValue(String conditionJson) {
        return JSON.toJSONString(JSON.parseObject(conditionJson, RuleConditionInfo.class));
    }
}
