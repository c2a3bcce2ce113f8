// Stand-in of the host platform (multilingual text property), for running the plugins here.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
    public MuliLangTextProp(String name) {
        super(name, "multilang");
    }

    @Override
    public Class<?> getPropertyType() {
        return ILocaleString.class;
    }

    @Override
    protected Object emptyValue() {
        return new OrmLocaleValue();
    }

    @Override
    public Object convertValue(Object value) {
        return value instanceof OrmLocaleValue ? value : OrmLocaleValue.from(value);
    }
}
