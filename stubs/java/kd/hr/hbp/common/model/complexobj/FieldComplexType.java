// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj;

public enum FieldComplexType {
    NORMAL("normal"), BASEDATA("basedata");

    private final String value;

    FieldComplexType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
