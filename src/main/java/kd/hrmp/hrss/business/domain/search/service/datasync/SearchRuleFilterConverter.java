/*
 * Converts a rule condition JSON into a single QFilter in two passes. First, every condition whose
 * param maps to a property becomes a QFilter, stored by its condition id. Then the expression is
 * split into tokens and parsed by recursive descent: or calls and, and calls atom, and atom calls
 * or again inside parentheses, so "and" binds tighter than "or". All three parsers share one token
 * deque and consume it from the front. A null result means "no restriction": and drops it, while
 * or lets it absorb the whole disjunction.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;

/**
 * 把规则条件（RuleConditionInfo 的 JSON：conditionList 与 expression，如 "1 and (2 or 3)"）转换为 QFilter。
 * 参数映射不到属性的条件按“不限制”处理。
 */
public class SearchRuleFilterConverter {

    private SearchRuleFilterConverter() {
    }

    /**
     * 搜索对象的数据过滤条件转换为主实体上的过滤：只取主实体字段（参数为字段别名 "主实体别名.路径"）上的条件。
     */
    public static QFilter toMainEntityFilter(String ruleJson, SchObjJoinEntity main) {
        // The prefix keeps the dot. With alias "e1", "e1.name" maps to "name", while "e10.name"
        // does not match and is ignored.
        String prefix = main.getEntityAlias() + ".";
        return toFilter(ruleJson, param -> param.startsWith(prefix) ? param.substring(prefix.length()) : null);
    }

    /**
     * 规则JSON转换为过滤条件；paramToProperty 把条件参数映射为属性（返回null表示忽略该条件）。没有可用条件时返回null。
     */
    public static QFilter toFilter(String ruleJson, Function<String, String> paramToProperty) {
        if (ruleJson == null || ruleJson.trim().isEmpty()) {
            return null;
        }
        RuleConditionInfo rule = JSON.parseObject(ruleJson, RuleConditionInfo.class);
        Map<String, QFilter> byId = new HashMap<>();
        for (ConditionInfo condition : rule.getConditionList()) {
            // A condition with a null param, or one the mapper rejects, gets no entry in byId, so
            // every reference to its id later resolves to null.
            String property = condition.getParam() == null ? null : paramToProperty.apply(condition.getParam());
            if (property != null) {
                // When two conditions share an id, the later one in the list replaces the earlier.
                byId.put(condition.getId(), toConditionFilter(property, condition.getOpt(), condition.getValue()));
            }
        }
        String expression = rule.getExpression();
        if (expression == null || expression.trim().isEmpty()) {
            // With no expression, every condition is ANDed in list order, e.g. ids 1, 2, 3 give "1
            // and 2 and 3". An empty list gives "", which the next check turns into null.
            expression = rule.getConditionList().stream().map(ConditionInfo::getId).collect(Collectors.joining(" and "));
        }
        if (expression.isEmpty()) {
            return null;
        }
        // Spaces are added around parentheses so that "1 and (2 or 3)" splits into 1, and, (, 2,
        // or, 3, ).
        Deque<String> tokens = new ArrayDeque<>(Arrays.asList(expression.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+")));
        return or(tokens, byId);
    }

    private static QFilter toConditionFilter(String property, String opt, Object value) {
        // opt must not be null, because a switch on a null String throws NullPointerException.
        switch (opt) {
            case "is null":
            case "is not null":
                return new QFilter(property, opt, null);
            case "in":
            case "not in":
                // A String value is split on commas exactly as given, e.g. "a,b" becomes the list
                // [a, b]. Any other value is passed through unchanged.
                return new QFilter(property, opt, value instanceof String ? Arrays.asList(((String) value).split(",")) : value);
            case "like":
            case "not like":
                String text = String.valueOf(value);
                // A value without % is wrapped as a contains-match, e.g. "abc" becomes "%abc%". A
                // value that already contains % is used as written.
                return new QFilter(property, opt, text.contains("%") ? text : "%" + text + "%");
            default:
                return new QFilter(property, opt, value);
        }
    }

    /** 任一侧“不限制”，整个 or 就不限制 */
    private static QFilter or(Deque<String> tokens, Map<String, QFilter> byId) {
        QFilter left = and(tokens, byId);
        boolean all = left == null;
        // The right operand is still parsed after all becomes true, so its tokens are consumed
        // before the caller continues.
        while ("or".equalsIgnoreCase(tokens.peek())) {
            tokens.pop();
            QFilter right = and(tokens, byId);
            all |= right == null;
            // Once any operand is unrestricted, the result stays null for the rest of this or. For
            // example, "1 or 2" with 2 unmapped yields null.
            left = all ? null : left.or(right);
        }
        return left;
    }

    private static QFilter and(Deque<String> tokens, Map<String, QFilter> byId) {
        QFilter left = atom(tokens, byId);
        while ("and".equalsIgnoreCase(tokens.peek())) {
            tokens.pop();
            QFilter right = atom(tokens, byId);
            // An unrestricted side acts as "true" and is dropped. "1 and 2" with 1 unmapped yields
            // filter 2; with both unmapped it yields null.
            left = left == null ? right : right == null ? left : left.and(right);
        }
        return left;
    }

    private static QFilter atom(Deque<String> tokens, Map<String, QFilter> byId) {
        // The expression must be well formed: pop on an exhausted deque throws
        // NoSuchElementException.
        String token = tokens.pop();
        if (!"(".equals(token)) {
            QFilter filter = byId.get(token);
            // The filter is handed out as a copy, so combining it with or/and works on the copy
            // and not on the entry held in byId. This matters when an id appears more than once in
            // the expression.
            return filter == null ? null : filter.copy();
        }
        QFilter inner = or(tokens, byId);
        // Consumes the closing ")" that matches the "(" popped above.
        tokens.pop();
        return inner;
    }
}
