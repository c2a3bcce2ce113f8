package kd.hrmp.hrss.common.util;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;

/**
 * Builds show parameters for forms embedded in a panel of the current page.
 */
public final class FormShowUtils {

    private FormShowUtils() {
    }

    /**
     * Returns the parameter that shows formId inside the panel "key" of the container, with params as custom params.
     * Each call uses its own panel key (e.g. "search_flex0", "search_flex1"), so the embedded forms stack instead of
     * replacing one another. Collections of beans are handed over as JSON arrays, as the embedded form reads them.
     */
    public static FormShowParameter setFlexFormShow(Container container, String key, String formId,
                                                    Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // InContainer shows the form inside the current page instead of in its own window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        // A null key makes the container's own key the target panel.
        parameter.getOpenStyle().setTargetKey(key == null ? container.getKey() : key);
        // With null params the form opens without custom params.
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                Object value = param.getValue();
                // Only Collections are converted. JSON.toJSON turns a list of beans into a
                // JSONArray of JSONObjects; maps and single beans are passed as they are.
                if (value instanceof Collection) {
                    value = JSON.toJSON(value);
                }
                parameter.setCustomParam(param.getKey(), value);
            }
        }
        return parameter;
    }
}
