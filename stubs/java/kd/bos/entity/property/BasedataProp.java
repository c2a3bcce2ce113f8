// Stand-in of the host platform (basedata property), for running the plugins here.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference to one row of another entity; the value is a DynamicObject (or null), "<name>_id" holds its pk. */
public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private DynamicProperty refIdProp;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public String getAlias() {
        return "f" + getName() + "id";
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    /** The "<name>_id" property: a LongProp, or a VarcharProp when the referenced entity has string pks. */
    public IDataEntityProperty getRefIdProp() {
        if (refIdProp == null) {
            boolean str = "string".equals(host.Meta.type(baseEntityId).getPkType());
            String alias = getAlias();
            refIdProp = str ? new VarcharProp(getName() + "_id") {
                @Override
                public String getAlias() {
                    return alias;
                }
            } : new LongProp(getName() + "_id") {
                @Override
                public String getAlias() {
                    return alias;
                }
            };
        }
        return refIdProp;
    }

    /** A pk value converted to the referenced entity's pk type. */
    public Object convertRefId(Object pk) {
        if (pk == null || "".equals(pk)) {
            return null;
        }
        return ((DynamicProperty) getRefIdProp()).convertValue(pk);
    }
}
