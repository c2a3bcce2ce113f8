package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;

/**
 * 把规则条件（RuleConditionInfo 的 JSON：conditionList + 条件表达式）转换为 QFilter。
 * 无法转换的条件（参数找不到对应属性、不认识的比较符）按“不限制”处理。
 */
public class SearchRuleFilterConverter {

    private static final Log LOGGER = LogFactory.getLog(SearchRuleFilterConverter.class);

    private SearchRuleFilterConverter() {
    }

    /**
     * 搜索对象的数据过滤条件转换为主实体上的过滤，只取主实体自身字段上的条件。
     */
    public static QFilter toMainEntityFilter(String ruleJson, SchObjJoinEntity main, List<SchObjJoinEntity> joinEntities,
            List<SchObjQueryField> fields) {
        if (ruleJson == null || ruleJson.trim().isEmpty() || main == null) {
            return null;
        }
        Map<String, String> paramToPath = new HashMap<>();
        for (SchObjQueryField field : fields) {
            String path = mainPath(field.getFieldAlias(), main, joinEntities);
            if (path == null) {
                continue;
            }
            if (field.getHRFilterParam() != null) {
                paramToPath.put(field.getHRFilterParam(), path);
            }
            paramToPath.put(field.getFieldAlias(), path);
        }
        return toFilter(ruleJson, param -> {
            String path = paramToPath.get(param);
            return path != null ? path : mainPath(param, main, joinEntities);
        });
    }

    /**
     * 字段别名在主实体上的属性路径；别名属于其他关联实体时为null。
     * 别名形如 "主实体别名.路径"，主实体自身字段也可不带别名前缀。
     */
    public static String mainPath(String alias, SchObjJoinEntity main, List<SchObjJoinEntity> joinEntities) {
        if (alias == null || alias.isEmpty() || alias.startsWith("label_") || alias.contains(".label_")) {
            return null;
        }
        int dot = alias.indexOf('.');
        String head = dot < 0 ? alias : alias.substring(0, dot);
        if (head.equals(main.getEntityAlias())) {
            return dot < 0 ? null : alias.substring(dot + 1);
        }
        for (SchObjJoinEntity entity : joinEntities) {
            if (head.equals(entity.getEntityAlias())) {
                return null;
            }
        }
        return alias;
    }

    /**
     * 规则JSON转换为过滤条件；paramToProperty 把条件参数映射为属性（返回null表示忽略该条件）。
     * 没有可用条件时返回null。
     */
    public static QFilter toFilter(String ruleJson, Function<String, String> paramToProperty) {
        if (ruleJson == null || ruleJson.trim().isEmpty()) {
            return null;
        }
        JSONObject rule;
        try {
            Object parsed = JSON.parse(ruleJson);
            if (parsed instanceof JSONArray) {
                rule = new JSONObject();
                rule.put("conditionList", parsed);
            } else if (parsed instanceof JSONObject) {
                rule = (JSONObject) parsed;
            } else {
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("rule json can not be parsed: " + ruleJson, e);
            return null;
        }
        JSONArray conditions = rule.getJSONArray("conditionList");
        if (conditions == null || conditions.isEmpty()) {
            return null;
        }
        Map<String, QFilter> byId = new HashMap<>();
        List<QFilter> inOrder = new ArrayList<>();
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            if (condition == null) {
                continue;
            }
            QFilter filter = toConditionFilter(condition, paramToProperty);
            String id = condition.getString("id");
            byId.put(id == null || id.isEmpty() ? String.valueOf(i + 1) : id, filter);
            byId.putIfAbsent(String.valueOf(i + 1), filter);
            if (filter != null) {
                inOrder.add(filter);
            }
        }
        String expression = firstString(rule, "conditionExpression", "expression", "conditionExpr");
        if (expression != null && !expression.trim().isEmpty()) {
            try {
                return new ExpressionParser(expression, byId).parse();
            } catch (RuntimeException e) {
                LOGGER.error("rule expression can not be parsed: " + expression, e);
            }
        }
        QFilter result = null;
        for (QFilter filter : inOrder) {
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    /** 单个条件转换为过滤；参数、比较符或取值不可用时为null。 */
    public static QFilter toConditionFilter(JSONObject condition, Function<String, String> paramToProperty) {
        String param = condition.getString("param");
        String property = param == null ? null : paramToProperty.apply(param);
        if (property == null) {
            return null;
        }
        String operator = firstString(condition, "operators", "operator", "opt", "compareType", "compareOpt", "cp");
        String cp = toCp(operator);
        if (cp == null) {
            return null;
        }
        Object value = firstValue(condition, "value", "values", "paramValue");
        switch (cp) {
            case "is null":
            case "is not null":
                return new QFilter(property, cp, null);
            case "in":
            case "not in":
                return new QFilter(property, cp, toList(value));
            case "like":
            case "not like":
                String text = plainText(value);
                return text == null ? null : new QFilter(property, cp, text.contains("%") ? text : "%" + text + "%");
            case "like%":
                String start = plainText(value);
                return start == null ? null : new QFilter(property, "like", start + "%");
            case "%like":
                String end = plainText(value);
                return end == null ? null : new QFilter(property, "like", "%" + end);
            default:
                Object single = single(value);
                return single == null ? null : new QFilter(property, cp, single);
        }
    }

    /** 规则引擎/前端常见比较符写法转换为 QFilter 比较符，不认识时为null。 */
    static String toCp(String operator) {
        if (operator == null) {
            return null;
        }
        String op = operator.trim().toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "");
        switch (op) {
            case "=":
            case "==":
            case "eq":
            case "equal":
            case "equals":
                return "=";
            case "!=":
            case "<>":
            case "ne":
            case "notequal":
            case "notequals":
                return "!=";
            case ">":
            case "gt":
            case "greater":
            case "greaterthan":
                return ">";
            case ">=":
            case "ge":
            case "greaterorequal":
            case "greaterequal":
            case "greaterthanorequal":
                return ">=";
            case "<":
            case "lt":
            case "less":
            case "lessthan":
                return "<";
            case "<=":
            case "le":
            case "lessorequal":
            case "lessequal":
            case "lessthanorequal":
                return "<=";
            case "in":
                return "in";
            case "notin":
                return "not in";
            case "like":
            case "contains":
            case "contain":
                return "like";
            case "notlike":
            case "notcontains":
            case "notcontain":
                return "not like";
            case "startwith":
            case "startswith":
            case "leftlike":
                return "like%";
            case "endwith":
            case "endswith":
            case "rightlike":
                return "%like";
            case "isnull":
            case "empty":
            case "isempty":
                return "is null";
            case "isnotnull":
            case "notempty":
            case "isnotempty":
                return "is not null";
            default:
                return null;
        }
    }

    private static String firstString(JSONObject obj, String... keys) {
        Object value = firstValue(obj, keys);
        return value == null ? null : value.toString();
    }

    private static Object firstValue(JSONObject obj, String... keys) {
        for (String key : keys) {
            Object value = obj.get(key);
            if (value != null && !(value instanceof String && ((String) value).isEmpty())) {
                return value;
            }
        }
        return null;
    }

    /** 取值可以是单值、数组、逗号分隔的文本，或基础资料的 {id, name} 对象（取 id）。 */
    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                Object single = single(item);
                if (single != null) {
                    list.add(single);
                }
            }
        } else if (value instanceof String && ((String) value).trim().startsWith("[")) {
            return toList(JSON.parse((String) value));
        } else if (value instanceof String) {
            for (String part : ((String) value).split(",")) {
                if (!part.trim().isEmpty()) {
                    list.add(part.trim());
                }
            }
        } else {
            Object single = single(value);
            if (single != null) {
                list.add(single);
            }
        }
        return list;
    }

    private static Object single(Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            Object id = map.get("id");
            return id != null ? id : map.get("value");
        }
        if (value instanceof Collection) {
            Collection<?> items = (Collection<?>) value;
            return items.isEmpty() ? null : single(items.iterator().next());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.startsWith("[") || text.startsWith("{")) {
                try {
                    return single(JSON.parse(text));
                } catch (Exception e) {
                    return text;
                }
            }
            return text.isEmpty() ? null : text;
        }
        if (value instanceof BigDecimal || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return value;
    }

    private static String plainText(Object value) {
        Object single = single(value);
        return single == null ? null : single.toString();
    }

    /** 条件表达式："1 and (2 or 3)"，也接受 &&、||、AND、OR；不可用的条件视为不限制。 */
    private static final class ExpressionParser {
        private final List<String> tokens = new ArrayList<>();
        private final Map<String, QFilter> byId;
        private int pos;

        ExpressionParser(String expression, Map<String, QFilter> byId) {
            this.byId = byId;
            String text = expression.replace("&&", " and ").replace("||", " or ")
                    .replace("(", " ( ").replace(")", " ) ");
            for (String token : text.trim().split("\\s+")) {
                if (!token.isEmpty()) {
                    tokens.add(token);
                }
            }
        }

        QFilter parse() {
            QFilter result = parseOr();
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("unexpected token " + tokens.get(pos));
            }
            return result;
        }

        private QFilter parseOr() {
            QFilter left = parseAnd();
            boolean leftAll = left == null;
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("or")) {
                pos++;
                QFilter right = parseAnd();
                // 任一侧“不限制”，整个 or 就不限制
                if (leftAll || right == null) {
                    leftAll = true;
                    left = null;
                } else {
                    left = left.or(right);
                }
            }
            return left;
        }

        private QFilter parseAnd() {
            QFilter left = parseAtom();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("and")) {
                pos++;
                QFilter right = parseAtom();
                if (left == null) {
                    left = right;
                } else if (right != null) {
                    left = left.and(right);
                }
            }
            return left;
        }

        private QFilter parseAtom() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("expression ends too early");
            }
            String token = tokens.get(pos++);
            if (token.equals("(")) {
                QFilter inner = parseOr();
                if (pos >= tokens.size() || !tokens.get(pos).equals(")")) {
                    throw new IllegalArgumentException("missing )");
                }
                pos++;
                return inner;
            }
            QFilter filter = byId.get(token);
            return filter == null ? null : filter.copy();
        }
    }
}
