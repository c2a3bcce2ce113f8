// Stand-in of the host platform (HR rule engine and filter controls), for running the plugins here.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

/** A rule condition: its conditions and the expression joining them by id (e.g. "1 and (2 or 3)"; empty: all and). */
public class RuleConditionInfo {
    private List<ConditionInfo> conditionList = new ArrayList<>();
    private String expression;

    public List<ConditionInfo> getConditionList() { return conditionList; }
    public void setConditionList(List<ConditionInfo> conditionList) { this.conditionList = conditionList; }
    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
}
