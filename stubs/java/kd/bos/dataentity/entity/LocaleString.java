// Stand-in of the host platform (multilingual text), for running the plugins here.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Texts by locale ("zh_CN", "GLang"); a plain map in JSON. */
public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    /**
     * Fixed to zh_CN in this stub, unlike the platform, which takes the current language from the
     * request context.
     */
    public static final String CURRENT = "zh_CN";
    public static final String GLANG = "GLang";

    public LocaleString() {
    }

    public LocaleString(String text) {
        setLocaleValue(text);
    }

    @Override
    public String getLocaleValue() {
        String v = get(CURRENT);
        if (v == null) {
            v = get(GLANG);
        }
        return v == null ? "" : v;
    }

    public void setLocaleValue(String text) {
        put(GLANG, text);
        put(CURRENT, text);
    }

    protected void copyFrom(Object value) {
        if (value instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } else if (value != null) {
            setLocaleValue(String.valueOf(value));
        }
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
