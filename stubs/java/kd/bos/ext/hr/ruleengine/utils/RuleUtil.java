// Stand-in of the host platform (HR rule engine and filter controls), for running the plugins here.
package kd.bos.ext.hr.ruleengine.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;

public class RuleUtil {
    private RuleUtil() {
    }

    /** The condition in the current format: {conditionList, expression}; the old key "conditions" is renamed. */
    public static String getNewestConditionValue(String conditionJson) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return conditionJson;
        }
        JSONObject json = JSON.parseObject(conditionJson);
        if (!json.containsKey("conditionList") && json.containsKey("conditions")) {
            json.put("conditionList", json.remove("conditions"));
        }
        return JSON.toJSONString(json.toJavaObject(RuleConditionInfo.class));
    }
}
