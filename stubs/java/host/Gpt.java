// Stand-in of the GPT server (answers from what the prompt holds, calls nothing outside), for running the plugins here.
package host;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public final class Gpt {
    private Gpt() {
    }

    /**
     * The prompt lists candidates as a JSON array (strings, or objects such as {"k": "v"}); the rest of the prompt is
     * the input. The answer is the JSON array of the candidates that occur in the input: a string when it occurs
     * itself, an object when one of its values does. A prompt without an array gets "[]".
     */
    public static String ask(String prompt) {
        JSONArray answer = new JSONArray();
        int start = prompt.indexOf('[');
        int end = prompt.lastIndexOf(']');
        if (start < 0 || end < start) {
            return answer.toJSONString();
        }
        JSONArray candidates;
        try {
            candidates = JSON.parseArray(prompt.substring(start, end + 1));
        } catch (RuntimeException e) {
            return answer.toJSONString();
        }
        String input = prompt.substring(0, start) + " " + prompt.substring(end + 1);
        for (Object c : candidates) {
            if (c instanceof Map) {
                for (Object v : ((Map<?, ?>) c).values()) {
                    if (v != null && !v.toString().isEmpty() && input.contains(v.toString())) {
                        answer.add(c);
                        break;
                    }
                }
            } else if (c != null && !c.toString().isEmpty() && input.contains(c.toString()) && !answer.contains(c)) {
                answer.add(c);
            }
        }
        return answer.toJSONString();
    }
}
