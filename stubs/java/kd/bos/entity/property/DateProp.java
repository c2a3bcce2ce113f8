// Stand-in of the host platform (date property), for running the plugins here.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Date and datetime fields. */
public class DateProp extends DynamicProperty {
    public DateProp(String name, String type) {
        super(name, type);
    }

    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }
}
