// Stand-in of the host platform (HR rule engine and filter controls), for running the plugins here.
package kd.bos.ext.hr.ruleengine.constants;

public interface RuleConstants {
}
