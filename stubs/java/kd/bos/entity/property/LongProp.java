// Stand-in of the host platform (long property), for running the plugins here.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Long fields and long pks. */
public class LongProp extends DynamicProperty {
    public LongProp(String name) {
        super(name, "long");
    }

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }

    @Override
    protected Object emptyValue() {
        return 0L;
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof Long) {
            return value;
        }
        BigDecimal n = toNumber(value);
        return n == null ? 0L : n.longValue();
    }
}
