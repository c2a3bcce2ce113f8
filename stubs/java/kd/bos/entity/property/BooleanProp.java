// Stand-in of the host platform (boolean property), for running the plugins here.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp(String name) {
        super(name, "boolean");
    }

    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }

    @Override
    protected Object emptyValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number n) {
            return n.doubleValue() != 0;
        }
        String s = value.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }
}
