// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.enums.smartsearch;

/** How the search words combine. */
public enum SearchKeyLogicEnum {
    AND("and"), OR("or");

    private final String code;

    SearchKeyLogicEnum(String code) {
        this.code = code;
    }

    /** The constant with that code, or null. */
    public static SearchKeyLogicEnum of(String code) {
        for (SearchKeyLogicEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
