// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.enums.smartsearch;

/** What a search looks in: everything, the fields or the labels. */
public enum SearchCategoryEnum {
    ALL("all"), FIELD("field"), LABEL("label");

    private final String code;

    SearchCategoryEnum(String code) {
        this.code = code;
    }

    /** The constant with that code, or null. */
    public static SearchCategoryEnum of(String code) {
        for (SearchCategoryEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
