// Stand-in of the host platform (the data model of an open form), for running the plugins here.
package host;

import java.util.ArrayList;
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
        if (data.containsProperty(key)) {
            return type;
        }
        for (DynamicObjectType t : type.getAllEntities().values()) {
            if (t != type && t.getProperty(key) != null) {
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
        return parent == type ? data : getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
    }

    /** The object a field value is read from or written to (header, or the entry row). */
    private DynamicObject target(String key, int row) {
        DynamicObjectType t = owner(key);
        return t == type ? data : getEntryRowEntity(t.getName(), row);
    }

    // ---- values ----

    /** The row meant when none is given: -1 on the header, else the current row of the key's entry. */
    private int currentRow(String key) {
        DynamicObjectType t = owner(key);
        return t == type ? -1 : getEntryCurrentRowIndex(t.getName());
    }

    @Override
    public Object getValue(String key) {
        return isEntry(key) ? getEntryEntity(key) : getValue(key, currentRow(key));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return target(key, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject obj = target(key, rowIndex);
        IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(key);
        Object old = obj.get(prop);
        obj.set(prop, convert(prop, value));
        Object now = obj.get(prop);
        if (same(old, now)) {
            return;
        }
        if (obj == data) {
            data.getDataEntityState().setBizChanged(prop.getOrdinal(), true);
        } else {
            dataChanged = true;
        }
        if (initDepth == 0) {
            ChangeData change = new ChangeData(rowIndex, old, now);
            PropertyChangedArgs e = new PropertyChangedArgs(this, prop, new ChangeData[] {change});
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.propertyChanged(e);
            }
        }
    }

    /** An unchanged value fires nothing (basedata compared by pk). */
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject x && b instanceof DynamicObject y) {
            return Objects.equals(x.getPkValue(), y.getPkValue());
        }
        return !(a instanceof Collection) && Objects.equals(a, b);
    }

    /** Basedata accepts a DynamicObject or a pk; multi-basedata an array of either. */
    private Object convert(IDataEntityProperty prop, Object value) {
        if (prop instanceof BasedataProp b) {
            return resolve(b.getBaseEntityId(), value);
        }
        if (prop instanceof MulBasedataProp m && value instanceof Object[] items) {
            DynamicObjectCollection rows = new DynamicObjectCollection(m.getItemType(), null);
            for (Object item : items) {
                rows.addNew().set("fbasedataid", resolve(m.getBaseEntityId(), item));
            }
            return rows;
        }
        return value;
    }

    private static Object resolve(String number, Object value) {
        return value == null || value instanceof DynamicObject ? value : Store.load(number, value);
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
        return entryOwner(entryKey).getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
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
        List<DynamicObject> remove = new ArrayList<>();
        for (int i : rowIndexes) {
            remove.add(rows.get(i));
        }
        rows.removeIf(r -> remove.stream().anyMatch(x -> x == r));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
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
        initDepth--;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            data.getDataEntityState().clearBizChanged();
        }
    }

    /** Entry rows and entry values keep one flag; head fields are marked per property on the data's state. */
    @Override
    public boolean isDataChanged() {
        return dataChanged || data.getDataEntityState().isBizChanged();
    }
}
