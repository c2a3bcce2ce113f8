// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Data access for one entity over the in-memory store. Queries return full rows whatever fields are named. */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject loadDynamicObject(QFilter... filters) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.load(entityName, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    /** orderBys: "createtime desc, id" style (null or empty: insert order). */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBys) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBys.split(",")) {
                String[] words = part.trim().split("\\s+");
                String field = words[0];
                Comparator<DynamicObject> c = (a, b) -> compare(a.get(field), b.get(field));
                if (words.length > 1 && words[1].equalsIgnoreCase("desc")) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return loadDynamicObject(filters);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.query(entityName, filters).isEmpty();
    }

    public int count(QFilter[] filters) {
        return Store.query(entityName, filters).size();
    }

    public void deleteOne(Object pk) {
        Store.delete(entityName, pk);
    }

    public void delete(Object[] pks) {
        Store.delete(entityName, pks);
    }

    public void deleteByFilter(QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : Store.query(entityName, filters)) {
            pks.add(row.getPkValue());
        }
        Store.delete(entityName, pks.toArray());
    }

    /** Inserts or updates; returns the pk. */
    public Object saveOne(DynamicObject obj) {
        return Store.save(obj);
    }

    public Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = Store.save(objs[i]);
        }
        return pks;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Meta.type(entityName));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }
}
