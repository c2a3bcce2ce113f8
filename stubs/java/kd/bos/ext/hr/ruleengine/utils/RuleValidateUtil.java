// Stand-in of the host platform (HR rule engine and filter controls), for running the plugins here.
package kd.bos.ext.hr.ruleengine.utils;

import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

/** Checks that a condition is complete: every row has a param, an operator and (unless the operator needs none) a value. */
public class RuleValidateUtil {
    private RuleValidateUtil() {
    }

    public static RuleValidateInfo validCondition(String conditionJson) {
        RuleValidateInfo info = new RuleValidateInfo();
        List<String> msgs = info.getMsgList();
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            msgs.add("请设置条件");
            return info;
        }
        RuleConditionInfo rule;
        try {
            rule = JSON.parseObject(RuleUtil.getNewestConditionValue(conditionJson), RuleConditionInfo.class);
        } catch (RuntimeException e) {
            msgs.add("条件格式不正确");
            return info;
        }
        if (rule == null || rule.getConditionList() == null || rule.getConditionList().isEmpty()) {
            msgs.add("请设置条件");
            return info;
        }
        int row = 0;
        for (ConditionInfo c : rule.getConditionList()) {
            row++;
            if (isEmpty(c.getParam())) {
                msgs.add(String.format("第%d行条件未选择字段", row));
            }
            if (isEmpty(c.getOpt())) {
                msgs.add(String.format("第%d行条件未选择比较符", row));
            } else if (!c.getOpt().trim().toLowerCase().endsWith("null") && isEmpty(c.getValue())) {
                msgs.add(String.format("第%d行条件未填写值", row));
            }
        }
        return info;
    }

    private static boolean isEmpty(Object v) {
        return v == null || v.toString().trim().isEmpty() || v instanceof Collection && ((Collection<?>) v).isEmpty();
    }
}
