/*
 * Renders a saved rule condition as Chinese text for previews. getConditionPreviewStr parses the
 * JSON and turns each condition into "param operator value" through conditionText. When there is
 * no expression it joins these texts with 且 in list order. Otherwise expressionText swaps each
 * condition id in the expression for that condition's text, and each and/or for 且/或. Any runtime
 * failure while parsing or rendering is logged and gives an empty string.
 */
package kd.hrmp.hrss.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Turns a saved rule condition (RuleConditionInfo JSON: conditionList and expression) into readable text,
 * e.g. "数值 大于 10 且 数值 小于 20".
 */
public final class RulePreviewUtil {

    private static final Log LOGGER = LogFactory.getLog(RulePreviewUtil.class);

    /**
     * Group 1 captures a run of digits, which is a condition id. Group 2 captures a whole word
     * "and" or "or" in any case; the \b anchors keep a word such as "order" from matching "or".
     */
    private static final Pattern EXPRESSION_TOKEN = Pattern.compile("(\\d+)|\\b(?i:(and|or))\\b");

    /**
     * Keys are lower case because conditionText lowercases the operator before the lookup. "!="
     * and "<>" map to the same text.
     */
    private static final Map<String, String> OPERATORS = new HashMap<>(32);

    static {
        OPERATORS.put("=", "等于");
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
            RuleConditionInfo rule = JSON.parseObject(ruleJson, RuleConditionInfo.class);
            // A repeated id overwrites the earlier condition's text here, while texts keeps every
            // condition in list order.
            Map<String, String> textById = new HashMap<>(16);
            List<String> texts = new ArrayList<>(16);
            for (ConditionInfo condition : rule.getConditionList()) {
                String text = conditionText(condition);
                texts.add(text);
                textById.put(condition.getId(), text);
            }
            String expression = rule.getExpression();
            if (expression == null || expression.trim().isEmpty()) {
                // Without an expression every condition is treated as required, e.g. "a 等于 1" and
                // "b 大于 2" give "a 等于 1 且 b 大于 2".
                return String.join(" 且 ", texts);
            }
            return expressionText(expression, textById);
        } catch (RuntimeException e) {
            // Only the message is logged, at info level, so a bad rule leaves no stack trace and
            // the caller still gets "".
            LOGGER.info("RulePreviewUtil: the rule is not readable: {}", e.getMessage());
            return "";
        }
    }

    private static String conditionText(ConditionInfo condition) {
        // A missing operator or param becomes "", so the text holds only the parts that exist. An
        // operator not in OPERATORS is shown as written.
        String opt = condition.getOpt() == null ? "" : condition.getOpt();
        Object value = condition.getValue();
        StringBuilder text = new StringBuilder(condition.getParam() == null ? "" : condition.getParam());
        if (!opt.isEmpty()) {
            text.append(' ').append(OPERATORS.getOrDefault(opt.toLowerCase(), opt));
        }
        // List values are joined by commas without spaces, e.g. [u1, u2] gives "u1,u2". An empty
        // value is not appended, so "is null" gives "param 为空" with no trailing space.
        String valueText = value instanceof List ? ((List<?>) value).stream().map(String::valueOf)
                .collect(Collectors.joining(",")) : value == null ? "" : String.valueOf(value);
        if (!valueText.isEmpty()) {
            text.append(' ').append(valueText);
        }
        return text.toString();
    }

    private static String expressionText(String expression, Map<String, String> textById) {
        Matcher matcher = EXPRESSION_TOKEN.matcher(expression);
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            String replacement;
            if (matcher.group(1) != null) {
                // An id with no matching condition stays as its digits. The replacement text is
                // not scanned again, so digits inside a condition's own text are never replaced.
                replacement = textById.getOrDefault(matcher.group(1), matcher.group(1));
            } else {
                replacement = "and".equalsIgnoreCase(matcher.group(2)) ? "且" : "或";
            }
            // quoteReplacement keeps $ and \ in a condition's text from being read as group
            // references.
            matcher.appendReplacement(text, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(text);
        // Example: "1 or (2)", with 1 as "user.number 等于 u1" and 2 as "user.name 包含 四", gives
        // "user.number 等于 u1 或 (user.name 包含 四)". Runs of whitespace collapse to single spaces.
        return text.toString().replaceAll("\\s+", " ").trim();
    }
}
