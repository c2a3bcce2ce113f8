// Stand-in of the host platform (multilingual field value), for running the plugins here.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    /** A String or a Map (locale → text; a LocaleString is one) as a new OrmLocaleValue; null gives an empty one. */
    public static OrmLocaleValue from(Object value) {
        OrmLocaleValue v = new OrmLocaleValue();
        v.copyFrom(value);
        return v;
    }
}
