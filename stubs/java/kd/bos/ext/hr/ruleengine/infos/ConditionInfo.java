// Stand-in of the host platform (HR rule engine and filter controls), for running the plugins here.
package kd.bos.ext.hr.ruleengine.infos;

/** One condition of a rule: param (the field), opt (the comparison), value. */
public class ConditionInfo {
    private String id;
    private String param;
    private String opt;
    private Object value;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParam() { return param; }
    public void setParam(String param) { this.param = param; }
    public String getOpt() { return opt; }
    public void setOpt(String opt) { this.opt = opt; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
