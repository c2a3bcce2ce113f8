// Stand-in of the host platform (the data model of an open form), for running the plugins here.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The model of a form: one DynamicObject of the form's entity, current entry rows, change events. */
public class FormModel extends AbstractFormDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public MainEntityType getType() {
        return type;
    }

    /** Replaces the model's data (a new record or a loaded one); entry focus and the changed flag are reset. */
    public void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    // ---- where a key lives ----

    /** The row type that declares the field (the main type or an entry's row type), or null. */
    private DynamicObjectType owner(String key) {
        if (type.getProperty(key) != null || data.containsProperty(key)) {
            return type;
        }
        String base = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        for (DynamicObjectType t : type.getAllEntities().values()) {
            if (t != type && (t.getProperty(key) != null || t.getProperty(base) instanceof BasedataProp)) {
                return t;
            }
        }
        return null;
    }

    private boolean isEntry(String key) {
        return type.getAllEntities().containsKey(key) && type.getAllEntities().get(key) != type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicObjectType t = owner(key);
        return t == null ? null : t.getProperty(key);
    }

    /** The object holding the entry's rows: the header, or the current row of the parent entry. */
    private DynamicObject entryOwner(String entryKey) {
        DynamicObjectType parent = type.getAllEntities().get(entryKey).getParent();
        if (parent == null || parent == type || parent.getName().equals(type.getName())) {
            return data;
        }
        String parentKey = parent.getName();
        int row = getEntryCurrentRowIndex(parentKey);
        DynamicObjectCollection rows = getEntryEntity(parentKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The object a field value is read from or written to (header, or the entry row), or null. */
    private DynamicObject target(String key, int row) {
        DynamicObjectType t = owner(key);
        if (t == null) {
            throw new RuntimeException("The form " + type.getName() + " has no field " + key);
        }
        if (t == type) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(t.getName());
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    // ---- values ----

    @Override
    public Object getValue(String key) {
        if (isEntry(key)) {
            return getEntryEntity(key);
        }
        DynamicObjectType t = owner(key);
        int row = t == null || t == type ? -1 : getEntryCurrentRowIndex(t.getName());
        return getValue(key, row);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        if (isEntry(key)) {
            return getEntryEntity(key);
        }
        DynamicObject obj = target(key, rowIndex);
        return obj == null ? null : obj.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicObjectType t = owner(key);
        int row = t == null || t == type ? -1 : getEntryCurrentRowIndex(t.getName());
        setValue(key, value, row);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject obj = target(key, rowIndex);
        if (obj == null) {
            return;
        }
        IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(key);
        if (prop == null) {
            // "x_id" of a basedata field x: set the field by its pk
            String base = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
            prop = obj.getDynamicObjectType().getProperty(base);
            if (!(prop instanceof BasedataProp)) {
                obj.set(key, value);
                dataChanged = true;
                return;
            }
        }
        Object old = obj.get(prop);
        obj.set(prop, convert(prop, value));
        Object now = obj.get(prop);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            ChangeData change = new ChangeData(rowIndex, obj, old, now);
            PropertyChangedArgs e = new PropertyChangedArgs(this, prop, new ChangeData[] {change});
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.propertyChanged(e);
            }
        }
    }

    /** An unchanged value fires nothing (basedata compared by pk). */
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject x && b instanceof DynamicObject y) {
            return x == y || Objects.equals(x.getPkValue(), y.getPkValue());
        }
        return !(a instanceof Collection) && Objects.equals(a, b);
    }

    /** Basedata accepts a DynamicObject or a pk; multi-basedata a collection/array of either. */
    private Object convert(IDataEntityProperty prop, Object value) {
        if (prop instanceof BasedataProp b) {
            return resolve(b.getBaseEntityId(), value);
        }
        if (prop instanceof MulBasedataProp m && value != null && !(value instanceof DynamicObjectCollection)) {
            Collection<?> items = value instanceof Object[] a ? Arrays.asList(a)
                    : value instanceof Collection<?> c ? c : List.of(value);
            DynamicObjectCollection rows = new DynamicObjectCollection(m.getItemType(), null);
            for (Object item : items) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", resolve(m.getBaseEntityId(), item));
            }
            return rows;
        }
        return value;
    }

    private static Object resolve(String number, Object value) {
        if (value == null || value instanceof DynamicObject || "".equals(value)) {
            return "".equals(value) ? null : value;
        }
        if (number != null && Meta.exists(number)) {
            DynamicObject loaded = Store.load(number, value);
            if (loaded != null) {
                return loaded;
            }
        }
        return value;
    }

    // ---- data ----

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    // ---- entries ----

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (!isEntry(entryKey)) {
            throw new RuntimeException("The form " + type.getName() + " has no entry " + entryKey);
        }
        DynamicObject owner = entryOwner(entryKey);
        if (owner == null) {
            return new DynamicObjectCollection(type.getAllEntities().get(entryKey), null);
        }
        return owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer row = currentRows.get(entryKey);
        if (row == null || row >= size) {
            return size == 0 ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        List<DynamicObject> remove = new ArrayList<>();
        for (int i : sorted) {
            if (i >= 0 && i < rows.size()) {
                remove.add(rows.get(i));
            }
        }
        rows.removeIf(r -> remove.stream().anyMatch(x -> x == r));
        if (rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperty("seq") != null) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
        dataChanged = true;
    }

    // ---- state ----

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }
}
