// Stand-in of the host platform (business data service), for running the plugins here.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataServiceHelper {
    /** Every load here reads the store afresh; there is no cache to clear. */
    public void removeCache(DynamicObjectType type) {
    }
}
