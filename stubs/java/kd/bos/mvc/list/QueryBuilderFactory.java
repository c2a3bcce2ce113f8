// Stand-in of the host platform (the query of a list page), for running the plugins here.
package kd.bos.mvc.list;

import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public class QueryBuilderFactory {
    /** The list's current filters and row type, as the provider's query (the list sets no order). */
    public static QueryBuilder createQueryBuilder(ListDataProvider provider, int start, int limit, boolean flag) {
        return new QueryBuilder(provider.entityType, provider.filters.toArray(new QFilter[0]), null);
    }
}
