// Stand-in of the host platform (entry property), for running the plugins here.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry: a collection of rows of the item type. */
public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        this(name, "entry", itemType);
    }

    protected EntryProp(String name, String type, DynamicObjectType itemType) {
        super(name, type);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }

    @Override
    protected Object emptyValue() {
        return new DynamicObjectCollection(itemType, null);
    }
}
