// Stand-in of the host platform (entity property base), for running the plugins here.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String name;
    private final String type;
    private int ordinal = -1;
    private DynamicObjectType parent;
    private Object defaultValue;
    private boolean defaultSet;
    private boolean mustInput;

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

    /** An unattached copy of this property under another name (for building other types, e.g. query results). */
    public DynamicProperty copy(String name) {
        try {
            DynamicProperty p = (DynamicProperty) clone();
            p.name = name;
            p.ordinal = -1;
            p.parent = null;
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** The type this property belongs to. */
    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public String getAlias() {
        return "f" + name;
    }

    @Override
    public abstract Class<?> getPropertyType();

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

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    protected Object emptyValue() {
        return null;
    }

    /** The value as stored by DynamicObject.set (converted to this property's type where it is plain). */
    public Object convertValue(Object value) {
        return value;
    }

    protected static String toText(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof kd.bos.dataentity.entity.ILocaleString ls) {
            return ls.getLocaleValue();
        }
        if (v instanceof java.math.BigDecimal d) {
            return d.toPlainString();
        }
        return v.toString();
    }

    /** A number for Number, Boolean and numeric text; null for null and blank text. */
    protected static java.math.BigDecimal toNumber(Object v) {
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

    @Override
    public String toString() {
        return name;
    }
}
