// Stand-in of the host platform (text property), for running the plugins here.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Text and large text fields (and string pks). */
public class VarcharProp extends DynamicProperty {
    public VarcharProp(String name) {
        this(name, "text");
    }

    public VarcharProp(String name, String type) {
        super(name, type);
    }

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }

    @Override
    protected Object emptyValue() {
        return "";
    }

    @Override
    public Object convertValue(Object value) {
        return value == null ? null : value.toString();
    }
}
