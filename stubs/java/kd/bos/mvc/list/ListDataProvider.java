// Stand-in of the host platform (where a list reads its rows), for running the plugins here.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** By default the stored rows of the list's entity that match the list's filters. */
public class ListDataProvider {
    String entityId;
    DynamicObjectType entityType;
    List<QFilter> filters = new ArrayList<>();

    void setContext(String entityId, DynamicObjectType entityType, List<QFilter> filters) {
        this.entityId = entityId;
        this.entityType = entityType;
        this.filters = filters;
    }

    private List<DynamicObject> query() {
        return host.Store.query(entityId, filters.toArray(new QFilter[0]));
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = query();
        DynamicObjectCollection page = new DynamicObjectCollection(entityType, null);
        for (int i = Math.max(start, 0); i < all.size() && i - start < limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    public int getBillDataCount() {
        return query().size();
    }
}
