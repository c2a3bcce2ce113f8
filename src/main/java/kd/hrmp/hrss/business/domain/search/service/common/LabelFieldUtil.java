package kd.hrmp.hrss.business.domain.search.service.common;

import java.util.regex.Pattern;

/**
 * Recognises label keys among field aliases: "label_<id>" (a label of the main entity) or "<alias>.label_<id>".
 */
public final class LabelFieldUtil {

    /**
     * The id has 1 to 18 digits, so it always fits in a long. The prefix may not contain a dot, so
     * "a.b.label_1" does not match.
     */
    private static final Pattern LABEL_FIELD = Pattern.compile("^([^.]+\\.)?label_\\d{1,18}$");

    private LabelFieldUtil() {
    }

    /** True for "label_<digits>" or "<alias>.label_<digits>"; null gives false. */
    public static boolean isLabelField(String alias) {
        return alias != null && LABEL_FIELD.matcher(alias).matches();
    }
}
