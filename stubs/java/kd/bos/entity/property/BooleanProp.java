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
}
