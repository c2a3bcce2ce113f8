// Stand-in of the host platform (HR rule engine and filter controls), for running the plugins here.
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The comparison operators per value type: type → [{value, name}]. */
public class OptUtils {
    private OptUtils() {
    }

    public static Map<String, Object> getComparisonOperatorsMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("text", ops("=", "等于", "!=", "不等于", "like", "包含", "not like", "不包含", "is null", "为空", "is not null", "不为空"));
        map.put("number", ops("=", "等于", "!=", "不等于", ">", "大于", ">=", "大于等于", "<", "小于", "<=", "小于等于",
                "is null", "为空", "is not null", "不为空"));
        map.put("date", ops("=", "等于", ">", "晚于", ">=", "晚于等于", "<", "早于", "<=", "早于等于", "is null", "为空",
                "is not null", "不为空"));
        map.put("enum", ops("in", "等于", "not in", "不等于", "is null", "为空", "is not null", "不为空"));
        map.put("basedata", ops("in", "等于", "not in", "不等于", "is null", "为空", "is not null", "不为空"));
        map.put("boolean", ops("=", "等于"));
        return map;
    }

    private static List<Map<String, String>> ops(String... valueAndName) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < valueAndName.length; i += 2) {
            Map<String, String> op = new LinkedHashMap<>();
            op.put("value", valueAndName[i]);
            op.put("name", valueAndName[i + 1]);
            list.add(op);
        }
        return list;
    }
}
