/*
 * Builds the standard filters for a base-data F7 lookup from the entity's metadata, adding the
 * enable and status conditions only when the entity type declares those properties.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料 F7 的标准过滤。
 */
public class BaseDataFilterUtil {

    private BaseDataFilterUtil() {
    }

    /**
     * 可用（enable = "1"）且已审核（status = "C"）的基础资料；实体没有对应属性时不加该条件。
     */
    public static List<QFilter> getF7FilterList(String entityNumber) {
        List<QFilter> filters = new ArrayList<>(2);
        // A null or empty entity number returns an empty list without any metadata lookup, so
        // callers get zero, one or two filters.
        if (entityNumber == null || entityNumber.isEmpty()) {
            return filters;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Checking for the property first means entities without an enable or status field are
        // simply not filtered on it.
        if (type.getProperty("enable") != null) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        if (type.getProperty("status") != null) {
            filters.add(new QFilter("status", "=", "C"));
        }
        return filters;
    }
}
