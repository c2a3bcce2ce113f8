// Stand-in of the host platform (integer property), for running the plugins here.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name) {
        super(name, "integer");
    }

    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }

    @Override
    protected Object emptyValue() {
        return 0;
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        BigDecimal n = toNumber(value);
        return n == null ? 0 : n.intValue();
    }
}
