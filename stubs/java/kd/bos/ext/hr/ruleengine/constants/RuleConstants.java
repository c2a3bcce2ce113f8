// Stand-in of the host platform (HR rule engine and filter controls), for running the plugins here.
package kd.bos.ext.hr.ruleengine.constants;

/** Keys of a rule condition's JSON. */
public interface RuleConstants {
    String CONDITION_LIST = "conditionList";
    String EXPRESSION = "expression";
    String PARAM = "param";
    String OPT = "opt";
    String VALUE = "value";
}
