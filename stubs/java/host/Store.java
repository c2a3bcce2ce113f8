// Stand-in of the host platform (its business database: an in-memory store of rows by entity number), for running the plugins here.
package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Rows are kept as maps (property name → value): plain values copied, basedata as the referenced pk, entries as lists
 * of row maps. Loading builds fresh DynamicObjects and resolves basedata to the stored rows, {@link #DEPTH} levels deep.
 */
public final class Store {
    private static final int DEPTH = 3;
    private static final long FIRST_ID = 1_000_000L;
    private static final Map<String, LinkedHashMap<Object, Map<String, Object>>> ROWS = new HashMap<>();
    private static final List<Runnable> RESET_HOOKS = new ArrayList<>();
    private static long nextId = FIRST_ID;

    private Store() {
    }

    private static synchronized long newId() {
        return nextId++;
    }

    /** Inserts or replaces the row; new ids go to the header and to entry rows without one. Returns the pk. */
    public static synchronized Object save(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        Map<String, Object> row = toRow(obj);
        Object pk = obj.getPkValue();
        ROWS.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>()).put(key(type.getName(), pk), row);
        toTable(Meta.type(type.getName()), pk, row);
        obj.getDataEntityState().setFromDatabase(true);
        return pk;
    }

    public static synchronized DynamicObject load(String number, Object pk) {
        return load(number, pk, DEPTH);
    }

    /** Loaded copies of the rows that match every filter, in insert order. */
    public static synchronized List<DynamicObject> query(String number, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, Map<String, Object>> rows = ROWS.get(number);
        if (rows == null) {
            return result;
        }
        for (Object pk : new ArrayList<>(rows.keySet())) {
            DynamicObject obj = load(number, pk, DEPTH);
            boolean match = true;
            for (int i = 0; i < filters.length && match; i++) {
                match = filters[i].test(name -> value(obj, name));
            }
            if (match) {
                result.add(obj);
            }
        }
        return result;
    }

    /** A basedata value whose row is gone still gives its pk, as the database column does. */
    private static Object value(DynamicObject obj, String name) {
        Object v = obj.get(name);
        return v == null && obj.getDynamicObjectType().getProperty(name) instanceof BasedataProp ? obj.get(name + "_id") : v;
    }

    public static synchronized int delete(String number, Object... pks) {
        Map<Object, Map<String, Object>> rows = ROWS.get(number);
        int count = 0;
        String table = Meta.type(number).getAlias();
        for (Object pk : pks) {
            if (rows != null && rows.remove(key(number, pk)) != null) {
                count++;
                if (table != null) {
                    Sql.execute("DELETE FROM " + table + " WHERE fid = ?", key(number, pk));
                }
            }
        }
        return count;
    }

    /** Clears every row, the SQL database and whatever the hooks clear; ids start again. */
    public static void reset() {
        List<Runnable> hooks;
        synchronized (Store.class) {
            ROWS.clear();
            nextId = FIRST_ID;
            hooks = new ArrayList<>(RESET_HOOKS);
        }
        Sql.reset();
        hooks.forEach(Runnable::run);
    }

    public static synchronized void onReset(Runnable hook) {
        RESET_HOOKS.add(hook);
    }

    // ---- rows ----

    private static Map<String, Object> toRow(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (isEmptyPk(obj.getPkValue())) {
            obj.set(type.getPrimaryKeyName(), newId());
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = obj.get(p);
            if (p instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    rows.add(toRow(item));
                }
                row.put(p.getName(), rows);
            } else if (p instanceof BasedataProp) {
                Object ref = obj.get(p.getName() + "_id");
                row.put(p.getName(), isEmptyPk(ref) ? null : ref);
            } else {
                row.put(p.getName(), copy(v));
            }
        }
        return row;
    }

    /** An entity whose metadata names a table keeps its header row there too (columns: the properties' aliases). */
    private static void toTable(MainEntityType type, Object pk, Map<String, Object> row) {
        if (type.getAlias() == null) {
            return;
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                Object v = row.get(p.getName());
                columns.add(p.getAlias());
                values.add(v instanceof Date d ? new java.sql.Timestamp(d.getTime())
                        : v instanceof ILocaleString s ? s.getLocaleValue() : v == null && p instanceof BasedataProp ? 0L : v);
            }
        }
        Sql.execute("DELETE FROM " + type.getAlias() + " WHERE fid = ?", key(type.getName(), pk));
        Sql.execute("INSERT INTO " + type.getAlias() + " (" + String.join(",", columns) + ") VALUES ("
                + "?,".repeat(columns.size() - 1) + "?)", values.toArray());
    }

    private static DynamicObject load(String number, Object pk, int depth) {
        Map<Object, Map<String, Object>> rows = ROWS.get(number);
        Map<String, Object> row = rows == null || isEmptyPk(pk) ? null : rows.get(key(number, pk));
        if (row == null) {
            return null;
        }
        DynamicObject obj = new DynamicObject(Meta.type(number));
        fill(obj, row, depth);
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> row, int depth) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof EntryProp) {
                DynamicObjectCollection items = (DynamicObjectCollection) obj.get(p);
                items.clear();
                for (Map<String, Object> itemRow : (List<Map<String, Object>>) v) {
                    fill(items.addNew(), itemRow, depth);
                }
            } else if (p instanceof BasedataProp) {
                String target = ((BasedataProp) p).getBaseEntityId();
                DynamicObject ref = v == null || depth <= 0 ? null : load(target, v, depth - 1);
                if (ref != null) {
                    obj.set(p, ref);
                } else if (v != null) {
                    obj.set(p.getName() + "_id", v);
                }
            } else {
                obj.set(p, copy(v));
            }
        }
    }

    private static Object copy(Object v) {
        if (v instanceof ILocaleString) {
            return OrmLocaleValue.from(v);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static Object key(String number, Object pk) {
        if ("string".equals(Meta.type(number).getPkType())) {
            return pk.toString();
        }
        return pk instanceof Long ? pk : new java.math.BigDecimal(pk.toString().trim()).longValueExact();
    }

    static boolean isEmptyPk(Object pk) {
        return pk == null || (pk instanceof Number n && n.longValue() == 0);
    }
}
