// Stand-in of the host platform (decimal property), for running the plugins here.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name) {
        super(name, "decimal");
    }

    @Override
    public Class<?> getPropertyType() {
        return BigDecimal.class;
    }

    @Override
    protected Object emptyValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null) {
            return null;
        }
        BigDecimal n = toNumber(value);
        return n == null ? BigDecimal.ZERO : n;
    }
}
