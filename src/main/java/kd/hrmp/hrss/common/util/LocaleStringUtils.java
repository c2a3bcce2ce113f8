package kd.hrmp.hrss.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Copies multilingual values into plain, serializable LocaleStrings.
 */
public final class LocaleStringUtils {

    private LocaleStringUtils() {
    }

    /**
     * Returns a LocaleString copy of a multilingual model value (OrmLocaleValue, LocaleString or another locale map)
     * with all of its languages; any other value gives a LocaleString of its text; null gives null.
     */
    public static LocaleString getLocaleString(Object value) {
        if (value == null) {
            return null;
        }
        // A value that is not a Map keeps only its text; for example, 42 gives a LocaleString of
        // "42".
        if (!(value instanceof Map)) {
            return new LocaleString(String.valueOf(value));
        }
        LocaleString result = new LocaleString();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            // Entries with a null key or null value are skipped, so the text "null" is never
            // stored.
            if (entry.getKey() != null && entry.getValue() != null) {
                // Keys are taken as language codes, for example "zh_CN".
                result.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return result;
    }
}
