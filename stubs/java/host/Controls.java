// Stand-in of the host platform (control factory and control metadata), for running the plugins here.
package host;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class Controls {
    /** Controls owned by other parts of the stand-in, created by class name. */
    private static final Map<String, String> BY_NAME = Map.of(
            "BillList", "kd.bos.list.BillList",
            "HRFilter", "kd.bos.ext.hr.filter.control.HRFilter",
            "Condition", "kd.bos.ext.hr.filter.control.Condition");

    private static final List<String> MAIN_TOOLBARS = List.of("tbmain", "toolbarap");

    private Controls() {
    }

    /** A control of a metadata type name, with key and view set; unknown types give a plain Control. */
    public static Control create(String type, String key, IFormView view) {
        Control c = switch (type == null ? "" : type) {
            case "Tab" -> new Tab();
            case "Container" -> new Container();
            case "Toolbar" -> new Toolbar();
            case "TreeView" -> new TreeView();
            case "Button" -> new Button();
            case "Label" -> new Label();
            case "ProgressBar" -> new ProgressBar();
            case "Search" -> new Search();
            case "EntryGrid" -> new EntryGrid();
            case "SubEntryGrid" -> new SubEntryGrid();
            case "CardEntry" -> new CardEntry();
            case "CustomControl" -> new CustomControl();
            case "BasedataEdit" -> new BasedataEdit();
            case "ComboEdit" -> new ComboEdit();
            case "DateTimeEdit" -> new DateTimeEdit();
            case "TextEdit" -> new TextEdit();
            case "FieldEdit" -> new FieldEdit();
            default -> byName(type == null ? null : BY_NAME.getOrDefault(type, type));
        };
        c.setKey(key);
        c.setView(view);
        return c;
    }

    private static Control byName(String className) {
        if (className != null && className.contains(".")) {
            try {
                Object o = Class.forName(className).getConstructor().newInstance();
                if (o instanceof Control c) {
                    return c;
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // not available: a plain control
            }
        }
        return new Control();
    }

    // ---- metadata of the view's form ----

    private static JSONObject formMeta(IFormView view) {
        if (view == null) {
            return null;
        }
        String entityId = view.getEntityId();
        if (entityId != null && Meta.exists(entityId)) {
            return Meta.json(entityId);
        }
        String formId = view.getFormShowParameter() == null ? null : view.getFormShowParameter().getFormId();
        if (formId != null && Meta.exists(formId)) {
            return Meta.json(formId);
        }
        return null;
    }

    private static Object controlMeta(IFormView view, String key) {
        JSONObject meta = formMeta(view);
        JSONObject controls = meta == null ? null : meta.getJSONObject("controls");
        return controls == null ? null : controls.get(key);
    }

    private static boolean isOperation(IFormView view, String key) {
        JSONObject meta = formMeta(view);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        return ops != null && ops.containsKey(key);
    }

    /** The operation a click on the control runs: controls.&lt;key&gt;.operation, else the key when it is in operations; or null. */
    public static String operationKey(IFormView view, String key) {
        if (controlMeta(view, key) instanceof JSONObject o && o.getString("operation") != null) {
            return o.getString("operation");
        }
        return isOperation(view, key) ? key : null;
    }

    /** The operation of a toolbar item: controls.&lt;toolbar&gt;.items[item], else the item key when it is in operations; or null. */
    public static String itemOperationKey(IFormView view, String toolbarKey, String itemKey) {
        if (controlMeta(view, toolbarKey) instanceof JSONObject o && o.get("items") instanceof JSONObject items
                && items.getString(itemKey) != null) {
            return items.getString(itemKey);
        }
        return isOperation(view, itemKey) ? itemKey : null;
    }

    /** Item keys of a control in metadata order (controls.&lt;key&gt;.items, a list or a map). */
    public static List<String> itemKeys(IFormView view, String key) {
        List<String> keys = new ArrayList<>();
        if (controlMeta(view, key) instanceof JSONObject o) {
            Object items = o.get("items");
            if (items instanceof JSONArray a) {
                for (Object k : a) {
                    keys.add(String.valueOf(k));
                }
            } else if (items instanceof JSONObject m) {
                keys.addAll(m.keySet());
            }
        }
        return keys;
    }

    /** Main toolbars reach every plugin of the form without an explicit addItemClickListener. */
    public static boolean isMainToolbar(String key) {
        return MAIN_TOOLBARS.contains(key);
    }

    /** The plugins of the view in order (the view's getPlugins()), or none. */
    @SuppressWarnings("unchecked")
    public static List<AbstractFormPlugin> plugins(IFormView view) {
        if (view == null) {
            return Collections.emptyList();
        }
        try {
            Method m = view.getClass().getMethod("getPlugins");
            Object r = m.invoke(view);
            return r == null ? Collections.emptyList() : new ArrayList<>((List<AbstractFormPlugin>) r);
        } catch (NoSuchMethodException e) {
            return Collections.emptyList();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Makes the row the entry's current row in the view's model. */
    public static void setCurrentRow(IFormView view, String entryKey, int row) {
        IDataModel model = view == null ? null : view.getModel();
        if (model != null) {
            model.setEntryCurrentRowIndex(entryKey, row);
        }
    }

    /** The property of a field of the view's entity, header or any (sub-)entry; null if unknown. */
    public static IDataEntityProperty property(IFormView view, String fieldKey) {
        String entityId = view == null ? null : view.getEntityId();
        if (entityId == null || !Meta.exists(entityId)) {
            return null;
        }
        return find(Meta.type(entityId), fieldKey);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String fieldKey) {
        IDataEntityProperty p = type.getProperty(fieldKey);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof EntryProp e) {
                IDataEntityProperty r = find(e.getItemType(), fieldKey);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }
}
