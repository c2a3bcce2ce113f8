// Stand-in of the host platform (integer property), for running the plugins here.
package kd.bos.entity.property;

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
}
