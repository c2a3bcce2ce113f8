// Stand-in of the host platform (entity property base), for running the plugins here.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private int ordinal = -1;
    private Object defaultValue;
    private boolean defaultSet;

    protected DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The metadata type string ("text", "basedata", "entry", ...). */
    public String getType() {
        return type;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public String getAlias() {
        return "f" + name;
    }

    /** A fresh default value (the metadata "default" when given, else the type's empty value). */
    public Object getDefaultValue() {
        if (!defaultSet) {
            return emptyValue();
        }
        return defaultValue == null ? null : convertValue(defaultValue);
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        this.defaultSet = true;
    }

    protected Object emptyValue() {
        return null;
    }

    /** The value as stored by DynamicObject.set (converted to this property's type where it is plain). */
    public Object convertValue(Object value) {
        return value;
    }

    /** A number for Number, Boolean and numeric text; null for null and blank text. */
    public static java.math.BigDecimal toNumber(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof java.math.BigDecimal d) {
            return d;
        }
        if (v instanceof Boolean b) {
            return b ? java.math.BigDecimal.ONE : java.math.BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new java.math.BigDecimal(s);
    }
}
