package kd.hrmp.hrss.common.searchscene;

/**
 * Field types of a scene's result and filter rows (sceneentryentity.searchfieldtype, filterentryentity.fieldtype).
 * Values that are not listed here are the raw value type of the query field, or "label".
 */
public enum FieldType {

    /**
     * Stored values are lower case and differ from the constant names. Look them up by getValue,
     * not valueOf; unlisted stored values match no constant.
     */
    ENUM("enum"),
    MONEY("money"),
    BASE_DATA("basedata"),
    NUMBER("number"),
    BOOLEAN("boolean"),
    DATETIME("datetime");

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
