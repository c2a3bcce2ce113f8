// Stand-in of the host platform (multilingual field value), for running the plugins here.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        super(text);
    }

    /** A String, LocaleString/ILocaleString or Map (locale → text) as a new OrmLocaleValue; null gives an empty one. */
    public static OrmLocaleValue from(Object value) {
        OrmLocaleValue v = new OrmLocaleValue();
        v.copyFrom(value);
        return v;
    }
}
