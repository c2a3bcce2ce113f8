package kd.hrmp.hrss.business.domain.search.service.ai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 智能搜索：用提示词模板让 GPT 从成员（词表）中识别输入内容提到的成员，转换为过滤条件。
 */
public class SmartSearchGptService {

    private static final Log LOGGER = LogFactory.getLog(SmartSearchGptService.class);

    public static final String PROMPT_ENTITY = "hrss_prompttemplate";
    public static final String PLACEHOLDER_INPUT = "${input}";
    public static final String PLACEHOLDER_WORDS = "${wordlist}";
    private static final String DEFAULT_TEMPLATE = "请从下面的成员中找出输入内容提到的成员，只返回这些成员组成的JSON数组。\n成员："
            + PLACEHOLDER_WORDS + "\n输入：" + PLACEHOLDER_INPUT;

    private static final List<String> FIELD_KEYS = Arrays.asList("field", "fieldNumber", "fieldnumber", "fieldAlias", "fieldalias",
            "property", "key");
    private static final List<String> VALUE_KEYS = Arrays.asList("value", "word", "name", "text");

    private SmartSearchGptService() {
    }

    /**
     * 按提示词模板 promptId 填入输入内容与成员，询问 GPT，并把回答中的成员转换为过滤条件：
     * 同一字段的多个值为 in，不同字段之间为 and。没有识别出成员时为恒真的条件 "1 = 1"（不返回null）。
     */
    public static QFilter getQFilterByGpt(String input, List<Map<String, String>> wordList, long promptId) {
        List<Map<String, String>> words = wordList == null ? new ArrayList<>() : wordList;
        String prompt = fillPrompt(loadTemplate(promptId), input, JSON.toJSONString(words));
        JSONArray answer = parseAnswer(host.Gpt.ask(prompt));
        Map<String, List<Object>> valuesByField = new LinkedHashMap<>();
        for (Object member : answer) {
            if (!(member instanceof Map)) {
                continue;
            }
            Map<?, ?> map = (Map<?, ?>) member;
            String field = firstText(map, FIELD_KEYS);
            String value = firstText(map, VALUE_KEYS);
            if (field != null && value != null) {
                addValue(valuesByField, field, value);
                continue;
            }
            // 成员写作 {字段: 值}
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    addValue(valuesByField, entry.getKey().toString(), entry.getValue());
                }
            }
        }
        QFilter result = null;
        for (Map.Entry<String, List<Object>> entry : valuesByField.entrySet()) {
            List<Object> values = entry.getValue();
            QFilter filter = values.size() == 1 ? new QFilter(entry.getKey(), "=", values.get(0))
                    : new QFilter(entry.getKey(), "in", values);
            result = result == null ? filter : result.and(filter);
        }
        return result == null ? new QFilter("1", "=", 1) : result;
    }

    private static void addValue(Map<String, List<Object>> valuesByField, String field, Object value) {
        List<Object> values = valuesByField.computeIfAbsent(field, k -> new ArrayList<>());
        if (!values.contains(value)) {
            values.add(value);
        }
    }

    private static String firstText(Map<?, ?> map, List<String> keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null && !value.toString().isEmpty()) {
                return value.toString();
            }
        }
        return null;
    }

    /** 提示词模板内容；模板不存在或为空时为默认模板 */
    public static String loadTemplate(long promptId) {
        DynamicObject prompt = new HRBaseServiceHelper(PROMPT_ENTITY).loadDynamicObject(new QFilter("id", "=", promptId));
        String template = prompt == null ? null : prompt.getString("template");
        if (template == null || template.trim().isEmpty()) {
            LOGGER.info("prompt template " + promptId + " is empty, the default template is used");
            return DEFAULT_TEMPLATE;
        }
        return template;
    }

    /** 模板中的 ${input}、${wordlist} 替换为输入内容与成员JSON；模板没有占位符时追加在末尾。 */
    public static String fillPrompt(String template, String input, String wordsJson) {
        String text = input == null ? "" : input;
        String prompt = template;
        prompt = prompt.contains(PLACEHOLDER_WORDS) ? prompt.replace(PLACEHOLDER_WORDS, wordsJson) : prompt + "\n" + wordsJson;
        prompt = prompt.contains(PLACEHOLDER_INPUT) ? prompt.replace(PLACEHOLDER_INPUT, text) : prompt + "\n" + text;
        return prompt;
    }

    /** GPT 回答中的 JSON 数组（回答可能夹带其他文字）；无法解析时为空数组。 */
    public static JSONArray parseAnswer(String answer) {
        if (answer == null) {
            return new JSONArray();
        }
        int start = answer.indexOf('[');
        int end = answer.lastIndexOf(']');
        if (start < 0 || end < start) {
            return new JSONArray();
        }
        try {
            return JSON.parseArray(answer.substring(start, end + 1));
        } catch (RuntimeException e) {
            LOGGER.error("GPT answer is not a JSON array: " + answer, e);
            return new JSONArray();
        }
    }
}
