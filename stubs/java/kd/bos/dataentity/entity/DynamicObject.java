// Stand-in of the host platform (data entity), for running the plugins here.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Values by property of a DynamicObjectType. Basedata values are DynamicObjects (or null) and "x_id" holds their pk;
 * getters take dotted paths through basedata ("ref.prop"), trying the exact name first.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private Object[] values;
    private Object[] refIds;
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        int n = type.getProperties().size();
        values = new Object[n];
        refIds = new Object[n];
        for (IDataEntityProperty p : type.getProperties()) {
            values[p.getOrdinal()] = defaultOf(p);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The owner of an entry row; null for a header. */
    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getProperty(type.getPrimaryKeyName());
        return pk == null ? null : get(pk);
    }

    // ---- get / set ----

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        BasedataProp ref = refOf(name);
        if (ref != null) {
            return refIds[slot(ref)];
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            return getPath(name.substring(0, dot), name.substring(dot + 1));
        }
        throw unknown(name);
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty p = own(property);
        return p == null ? get(property.getName()) : values[slot(p)];
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal));
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            set(p, value);
            return;
        }
        BasedataProp ref = refOf(name);
        if (ref == null) {
            throw unknown(name);
        }
        int i = slot(ref);
        Object pk = ref.convertRefId(value);
        refIds[i] = pk;
        if (values[i] instanceof DynamicObject d && !Objects.equals(d.getPkValue(), pk)) {
            values[i] = null;
        }
    }

    @SuppressWarnings("unchecked")
    public void set(IDataEntityProperty property, Object value) {
        DynamicProperty p = own(property);
        if (p == null) {
            set(property.getName(), value);
            return;
        }
        int i = slot(p);
        if (p instanceof BasedataProp ref) {
            if (value instanceof DynamicObject d) {
                values[i] = d;
                refIds[i] = ref.convertRefId(d.getPkValue());
            } else {
                values[i] = null;
                refIds[i] = ref.convertRefId(value);
            }
        } else if (p instanceof EntryProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values[i];
            if (value != rows) {
                List<DynamicObject> given = value == null ? List.of() : new ArrayList<>((Collection<DynamicObject>) value);
                rows.clear();
                rows.addAll(given);
            }
        } else {
            values[i] = p.convertValue(value);
        }
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || refOf(name) != null;
    }

    // ---- typed getters ----

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString ls) {
            return ls.getLocaleValue();
        }
        if (v instanceof BigDecimal d) {
            return d.toPlainString();
        }
        if (v instanceof DynamicObject d) {
            return d.getPkValue() == null ? null : d.getPkValue().toString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        BigDecimal n = number(get(name));
        return n == null ? 0L : n.longValue();
    }

    public int getInt(String name) {
        BigDecimal n = number(get(name));
        return n == null ? 0 : n.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal n = number(get(name));
        return n == null ? BigDecimal.ZERO : n;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.doubleValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number n) {
            return new Date(n.longValue());
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject d ? d : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return OrmLocaleValue.from(v);
    }

    @Override
    public String toString() {
        return type.getName() + "(" + getPkValue() + ")";
    }

    // ---- internals ----

    private static BigDecimal number(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal d) {
            return d;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject d) {
            return number(d.getPkValue());
        }
        String s = v instanceof ILocaleString ls ? ls.getLocaleValue() : v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /** Head of a dotted path: a basedata value walks on, an entry/multi-basedata gives the list of the rows' values. */
    private Object getPath(String head, String rest) {
        IDataEntityProperty p = type.getProperty(head);
        if (p == null) {
            throw unknown(head + "." + rest);
        }
        Object v = get(p);
        if (v instanceof DynamicObject d) {
            return d.get(rest);
        }
        if (v instanceof DynamicObjectCollection rows) {
            List<Object> out = new ArrayList<>();
            for (DynamicObject row : rows) {
                Object x = row.get(rest);
                if (x instanceof List<?> l) {
                    out.addAll(l);
                } else {
                    out.add(x);
                }
            }
            return out;
        }
        if (v == null && p instanceof BasedataProp ref && "id".equals(rest)) {
            return refIds[slot(ref)];
        }
        return null;
    }

    private Object defaultOf(IDataEntityProperty p) {
        Object v = ((DynamicProperty) p).getDefaultValue();
        if (v instanceof DynamicObjectCollection c) {
            c.setParent(this);
        }
        return v;
    }

    private BasedataProp refOf(String name) {
        if (name != null && name.endsWith("_id")) {
            IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp ref) {
                return ref;
            }
        }
        return null;
    }

    /** This type's property for the given one (the same object, or the one of the same name), or null. */
    private DynamicProperty own(IDataEntityProperty property) {
        int o = property.getOrdinal();
        List<IDataEntityProperty> props = type.getProperties();
        if (o >= 0 && o < props.size() && props.get(o) == property) {
            return (DynamicProperty) property;
        }
        return (DynamicProperty) type.getProperty(property.getName());
    }

    private int slot(IDataEntityProperty p) {
        int o = p.getOrdinal();
        if (o >= values.length) {
            int old = values.length;
            int n = type.getProperties().size();
            values = Arrays.copyOf(values, n);
            refIds = Arrays.copyOf(refIds, n);
            for (int i = old; i < n; i++) {
                values[i] = defaultOf(type.getProperties().get(i));
            }
        }
        return o;
    }

    private RuntimeException unknown(String name) {
        return new RuntimeException("The entity " + type.getName() + " has no property " + name);
    }
}
