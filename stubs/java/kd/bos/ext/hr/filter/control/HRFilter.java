// Stand-in of the host platform (HR rule engine and filter controls), for running the plugins here.
package kd.bos.ext.hr.filter.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/** The data-filter control: holds the condition JSON (the user's part), the date and the data sent to the client. */
public class HRFilter extends Control {
    private String value;
    private String date;
    private final Map<String, Object> controlData = new LinkedHashMap<>();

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

    public void updateControlData(Map<String, Object> data) {
        controlData.putAll(data);
    }

    /** What updateControlData sent so far. */
    public Map<String, Object> getControlData() {
        return controlData;
    }
}
