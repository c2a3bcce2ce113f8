// Stand-in of the host platform (the query of a list page), for running the plugins here.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private final DynamicObjectType returnEntityType;
    private final QFilter[] filters;
    private final String orderBys;

    public QueryBuilder(DynamicObjectType returnEntityType, QFilter[] filters, String orderBys) {
        this.returnEntityType = returnEntityType;
        this.filters = filters;
        this.orderBys = orderBys;
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
