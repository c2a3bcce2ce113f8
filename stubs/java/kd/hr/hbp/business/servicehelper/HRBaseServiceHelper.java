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
            rows.add(Store.load(entityName, pk));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    /** orderBys: "createtime desc, id" style; nulls first, last when descending. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBys) {
        Comparator<DynamicObject> order = null;
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            c = words.length > 1 && "desc".equals(words[1]) ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        List<DynamicObject> rows = Store.query(entityName, filters);
        rows.sort(order);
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

    public void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Meta.type(entityName));
    }
}
