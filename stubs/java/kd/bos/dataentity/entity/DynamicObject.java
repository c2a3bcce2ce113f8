// Stand-in of the host platform (data entity), for running the plugins here.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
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
    private final Object[] values;
    private final Object[] refIds;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        int n = type.getProperties().size();
        values = new Object[n];
        refIds = new Object[n];
        for (IDataEntityProperty p : type.getProperties()) {
            values[p.getOrdinal()] = ((DynamicProperty) p).getDefaultValue();
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get(type.getPrimaryKeyName());
    }

    // ---- get / set ----

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        BasedataProp ref = refOf(name);
        if (ref != null) {
            return refIds[ref.getOrdinal()];
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            return getPath(name.substring(0, dot), name.substring(dot + 1));
        }
        throw unknown(name);
    }

    /** The value of one of this type's own properties. */
    public Object get(IDataEntityProperty property) {
        return values[property.getOrdinal()];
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
        int i = ref.getOrdinal();
        Object pk = ref.convertRefId(value);
        refIds[i] = pk;
        if (values[i] instanceof DynamicObject d && !Objects.equals(d.getPkValue(), pk)) {
            values[i] = null;
        }
    }

    @SuppressWarnings("unchecked")
    public void set(IDataEntityProperty property, Object value) {
        int i = property.getOrdinal();
        if (property instanceof BasedataProp ref) {
            if (value instanceof DynamicObject d) {
                values[i] = d;
                refIds[i] = ref.convertRefId(d.getPkValue());
            } else {
                values[i] = null;
                refIds[i] = ref.convertRefId(value);
            }
        } else if (property instanceof EntryProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values[i];
            List<DynamicObject> given = new ArrayList<>((Collection<DynamicObject>) value);
            rows.clear();
            rows.addAll(given);
        } else {
            values[i] = ((DynamicProperty) property).convertValue(value);
        }
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || refOf(name) != null;
    }

    // ---- typed getters ----

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        BigDecimal n = DynamicProperty.toNumber(get(name));
        return n == null ? 0L : n.longValue();
    }

    public int getInt(String name) {
        BigDecimal n = DynamicProperty.toNumber(get(name));
        return n == null ? 0 : n.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal n = DynamicProperty.toNumber(get(name));
        return n == null ? BigDecimal.ZERO : n;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject d ? d : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        return (ILocaleString) get(name);
    }

    // ---- internals ----

    /** Head of a dotted path: a basedata value walks on. */
    private Object getPath(String head, String rest) {
        IDataEntityProperty p = type.getProperty(head);
        if (p == null) {
            throw unknown(head + "." + rest);
        }
        Object v = get(p);
        if (v instanceof DynamicObject d) {
            return d.get(rest);
        }
        if (v == null && p instanceof BasedataProp ref && "id".equals(rest)) {
            return refIds[ref.getOrdinal()];
        }
        return null;
    }

    private BasedataProp refOf(String name) {
        if (name.endsWith("_id")) {
            IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp ref) {
                return ref;
            }
        }
        return null;
    }

    private RuntimeException unknown(String name) {
        return new RuntimeException("The entity " + type.getName() + " has no property " + name);
    }
}
