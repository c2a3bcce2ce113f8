/*
 * Converts free-text input into a query filter by asking a GPT model which members of a supplied
 * word list the input mentions. The prompt template is loaded by id and its placeholders are
 * filled with the input and the word list as JSON. The first-to-last bracketed JSON array in the
 * answer is read as the chosen members. Their field/value pairs are grouped per field and folded
 * into a single filter. The package-visible helpers are called in that order by getQFilterByGpt.
 */
package kd.hrmp.hrss.business.domain.search.service.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 智能搜索：用提示词模板让 GPT 从成员（词表，每个成员为 {字段: 值}）中识别输入内容提到的成员，转换为过滤条件。
 */
public class SmartSearchGptService {

    private static final String PROMPT_ENTITY = "hrss_prompttemplate";
    private static final String PLACEHOLDER_INPUT = "${input}";
    private static final String PLACEHOLDER_WORDS = "${wordlist}";

    private SmartSearchGptService() {
    }

    /**
     * 按提示词模板 promptId 填入输入内容与成员，询问 GPT，并把回答中的成员转换为过滤条件：
     * 同一字段的多个值为 in，不同字段之间为 and。没有识别出成员时为恒真的条件 "1 = 1"。
     */
    public static QFilter getQFilterByGpt(String input, List<Map<String, String>> wordList, long promptId) {
        // The word list is serialized to JSON first, so ${wordlist} receives JSON text rather than
        // Map.toString output.
        String prompt = fillPrompt(loadTemplate(promptId), input, JSON.toJSONString(wordList));
        // LinkedHashMap keeps fields in the order first seen in the answer, so the and-chain
        // follows that order. The contains check drops a value repeated by several members.
        Map<String, List<Object>> valuesByField = new LinkedHashMap<>();
        for (Object member : parseAnswer(host.Gpt.ask(prompt))) {
            // Array elements that are not JSON objects, such as bare strings or numbers, are
            // ignored.
            if (member instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) member).entrySet()) {
                    List<Object> values = valuesByField.computeIfAbsent(entry.getKey().toString(), k -> new ArrayList<>());
                    if (!values.contains(entry.getValue())) {
                        values.add(entry.getValue());
                    }
                }
            }
        }
        QFilter result = null;
        for (Map.Entry<String, List<Object>> entry : valuesByField.entrySet()) {
            List<Object> values = entry.getValue();
            // Example: the answer [{"dept":"A"},{"dept":"B"},{"job":"X"}] gives dept in (A, B) and
            // job = X.
            QFilter filter = values.size() == 1 ? new QFilter(entry.getKey(), "=", values.get(0))
                    : new QFilter(entry.getKey(), "in", values);
            result = result == null ? filter : result.and(filter);
        }
        // An empty answer yields a filter that matches every row, so the method never returns
        // null.
        return result == null ? new QFilter("1", "=", 1) : result;
    }

    /** 提示词模板内容 */
    static String loadTemplate(long promptId) {
        return new HRBaseServiceHelper(PROMPT_ENTITY).loadDynamicObject(new QFilter("id", "=", promptId)).getString("template");
    }

    /** 模板中的 ${input}、${wordlist} 替换为输入内容与成员JSON */
    static String fillPrompt(String template, String input, String wordsJson) {
        // The word list is substituted before the input, so text in the input is never scanned for
        // ${wordlist}. A null input becomes an empty string.
        return template.replace(PLACEHOLDER_WORDS, wordsJson).replace(PLACEHOLDER_INPUT, input == null ? "" : input);
    }

    /** GPT 回答中的 JSON 数组（回答可能夹带其他文字）；没有数组时为空数组。 */
    static JSONArray parseAnswer(String answer) {
        int start = answer.indexOf('[');
        int end = answer.lastIndexOf(']');
        // Example: "Result: [{"a":"1"}] done" is cut to [{"a":"1"}]. A missing '[' or ']', or a
        // ']' only before the first '[', gives an empty array.
        return start < 0 || end < start ? new JSONArray() : JSON.parseArray(answer.substring(start, end + 1));
    }
}
