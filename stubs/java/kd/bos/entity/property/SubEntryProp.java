// Stand-in of the host platform (sub-entry property), for running the plugins here.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entry inside an entry row. */
public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name, DynamicObjectType itemType) {
        super(name, "subentry", itemType);
    }
}
