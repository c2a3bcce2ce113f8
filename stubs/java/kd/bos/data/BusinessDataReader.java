// Stand-in of the host platform (business data reader), for running the plugins here.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class BusinessDataReader {
    /** Sets each basedata property of the rows to the stored row that its "<name>_id" value names. */
    public static void loadRefence(DynamicObject[] rows, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof BasedataProp)) {
                continue;
            }
            String target = ((BasedataProp) p).getBaseEntityId();
            for (DynamicObject row : rows) {
                Object pk = row.get(p.getName() + "_id");
                DynamicObject ref = pk == null ? null : host.Store.load(target, pk);
                if (ref != null) {
                    row.set(p, ref);
                }
            }
        }
    }
}
