package kd.hrmp.hrss.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Turns a saved rule condition (RuleConditionInfo JSON: conditionList and expression) into readable text,
 * e.g. "(数值 大于 10) 且 (数值 小于 20)".
 */
public final class RulePreviewUtil {

    private static final Log LOGGER = LogFactory.getLog(RulePreviewUtil.class);

    private static final Pattern EXPRESSION_TOKEN = Pattern.compile("(\\d+)|\\b(?i:(and|or))\\b");

    private static final Map<String, String> OPERATORS = new HashMap<>(32);

    static {
        OPERATORS.put("=", "等于");
        OPERATORS.put("==", "等于");
        OPERATORS.put("!=", "不等于");
        OPERATORS.put("<>", "不等于");
        OPERATORS.put(">", "大于");
        OPERATORS.put(">=", "大于等于");
        OPERATORS.put("<", "小于");
        OPERATORS.put("<=", "小于等于");
        OPERATORS.put("in", "包含于");
        OPERATORS.put("not in", "不包含于");
        OPERATORS.put("like", "包含");
        OPERATORS.put("not like", "不包含");
        OPERATORS.put("is null", "为空");
        OPERATORS.put("is not null", "不为空");
    }

    private RulePreviewUtil() {
    }

    /** The readable text of the rule; "" for null, empty or unparsable input. Never throws. */
    public static String getConditionPreviewStr(String ruleJson) {
        if (ruleJson == null || ruleJson.trim().isEmpty()) {
            return "";
        }
        try {
            Object parsed = JSON.parse(ruleJson);
            if (!(parsed instanceof JSONObject)) {
                return "";
            }
            JSONObject rule = (JSONObject) parsed;
            JSONArray conditions = rule.getJSONArray("conditionList");
            if (conditions == null || conditions.isEmpty()) {
                return "";
            }
            Map<String, String> textById = new HashMap<>(conditions.size());
            List<String> texts = new ArrayList<>(conditions.size());
            for (int i = 0; i < conditions.size(); i++) {
                JSONObject condition = conditions.getJSONObject(i);
                if (condition == null) {
                    continue;
                }
                String text = conditionText(condition);
                texts.add(text);
                textById.put(String.valueOf(i + 1), text);
                String id = condition.getString("id");
                if (id != null && !id.isEmpty()) {
                    textById.putIfAbsent(id, text);
                }
            }
            String expression = firstText(rule, "conditionExpression", "expression");
            if (expression == null || expression.trim().isEmpty()) {
                return String.join(" 且 ", texts);
            }
            return expressionText(expression, textById);
        } catch (RuntimeException e) {
            LOGGER.info("RulePreviewUtil: the rule is not readable: {}", e.getMessage());
            return "";
        }
    }

    private static String conditionText(JSONObject condition) {
        String param = firstText(condition, "paramName", "paramText", "paramDesc", "param");
        String operatorCode = firstText(condition, "operators", "operator", "opt", "compareType");
        String operator = firstText(condition, "operatorsName", "operatorName", "operatorDesc");
        if (operator.isEmpty()) {
            operator = OPERATORS.getOrDefault(operatorCode.toLowerCase(), operatorCode);
        }
        String value = valueText(condition);
        StringBuilder text = new StringBuilder(param);
        if (!operator.isEmpty()) {
            text.append(' ').append(operator);
        }
        if (!value.isEmpty()) {
            text.append(' ').append(value);
        }
        return text.toString();
    }

    private static String valueText(JSONObject condition) {
        String name = firstText(condition, "valueName", "valueText", "valueDesc");
        if (!name.isEmpty()) {
            return name;
        }
        Object value = condition.get("value");
        if (value instanceof JSONArray) {
            List<String> values = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                if (item instanceof JSONObject) {
                    values.add(firstText((JSONObject) item, "name", "text", "number", "value", "id"));
                } else if (item != null) {
                    values.add(String.valueOf(item));
                }
            }
            return String.join(",", values);
        }
        if (value instanceof JSONObject) {
            return firstText((JSONObject) value, "name", "text", "number", "value", "id");
        }
        return value == null ? "" : String.valueOf(value);
    }

    private static String expressionText(String expression, Map<String, String> textById) {
        Matcher matcher = EXPRESSION_TOKEN.matcher(expression);
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            String replacement;
            if (matcher.group(1) != null) {
                replacement = textById.getOrDefault(matcher.group(1), matcher.group(1));
            } else {
                replacement = "and".equalsIgnoreCase(matcher.group(2)) ? "且" : "或";
            }
            matcher.appendReplacement(text, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(text);
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    private static String firstText(JSONObject object, String... keys) {
        for (String key : keys) {
            Object value = object.get(key);
            if (value != null && !(value instanceof JSONObject) && !(value instanceof JSONArray)
                    && !String.valueOf(value).isEmpty()) {
                return String.valueOf(value);
            }
            if (value instanceof JSONObject) {
                String text = firstText((JSONObject) value, "zh_CN", "GLang");
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }
}
