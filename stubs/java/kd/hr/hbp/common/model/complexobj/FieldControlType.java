// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj;

public enum FieldControlType {
    TEXT("text"), MULLANG_TEXT("mullangtext"), CHECKBOX("checkbox"), NUMBER("number"), AMOUNT("amount"), DATE("date"),
    COMBO("combo"), MUL_COMBO("mulcombo"), BASEDATA("basedata");

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
