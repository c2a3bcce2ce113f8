// Stand-in of the host platform (HR rule engine and filter controls), for running the plugins here.
package kd.bos.ext.hr.filter.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/** The condition (rule) control: holds the condition JSON (the user's part), the date and the init data. */
public class Condition extends Control {
    private String value;
    private String date;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public void setData(Map<String, Object> data) {
        this.data.putAll(data);
    }

    /** What setData sent so far. */
    public Map<String, Object> getData() {
        return data;
    }

    public void setValue(String conditionJson) {
        this.value = conditionJson;
    }

    public String getValue() {
        return value;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }
}
