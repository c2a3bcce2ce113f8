// Stand-in of the host platform (the view of an open form), for running the plugins here.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.container.Tab;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * An open form: its parameter, model, plugins and controls, plus everything the plugins showed
 * (notifications, confirms, child forms, visibility, enabled state, ...) so that a test can read it.
 */
public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final String entityId;
    protected final FormView parent;
    protected FormModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final ClientProxy clientProxy = new ClientProxy();

    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final Map<FormShowParameter, FormView> childOf = new IdentityHashMap<>();
    private final List<String[]> notifications = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private Object returnData;
    private boolean closed;
    private boolean loading;

    /** A confirm box waiting for the user's answer. */
    public record Confirm(String message, ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
    }

    public FormView(FormShowParameter parameter, String entityId, FormView parent) {
        this.parameter = parameter;
        this.entityId = entityId;
        this.parent = parent;
    }

    /** The metadata of the form. */
    protected JSONObject meta() {
        return Meta.json(entityId);
    }

    /** An entry of a metadata section ("controls", "operations", "opPlugins"), or null. */
    Object meta(String section, String key) {
        JSONObject s = meta().getJSONObject(section);
        return s == null ? null : s.get(key);
    }

    // ---- opening (called by Host) ----

    /** Creates the plugins named in the metadata key ("plugins" or "listPlugins"). */
    protected void createPlugins(String metaKey) {
        JSONArray names = meta().getJSONArray(metaKey);
        if (names == null) {
            return;
        }
        for (Object n : names) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(String.valueOf(n)).getConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create the plugin " + n + " of " + entityId, e);
            }
        }
    }

    protected void createModel() {
        model = new FormModel(this, Meta.type(entityId));
    }

    /** preOpenForm on every plugin; changes to the parameter take effect on the opening form. */
    protected void preOpen() {
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(this, parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(e);
        }
    }

    /** Runs the hooks of an opening form: initialize, registerListener, new/load data, bind. */
    protected void open(Object pk) {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        loadData(pk);
        bind();
    }

    /** New data (afterCreateNewData), or the stored record (afterLoadData). */
    protected void loadData(Object pk) {
        EventObject e = new EventObject(this);
        DynamicObject loaded = Store.isEmptyPk(pk) ? null : Store.load(entityId, pk);
        if (loaded == null) {
            model.setData(new DynamicObject(model.getType()));
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        } else {
            model.setData(loaded);
            for (AbstractFormPlugin p : plugins) {
                p.afterLoadData(e);
            }
        }
    }

    /** beforeBindData, the rows of a list, afterBindData (also what updateView() runs again). */
    protected void bind() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        bindRows();
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    protected void bindRows() {
    }

    // ---- what controls and the driver use ----

    private int requests;

    /** Runs one user request: tabs activated during it reach the client when it ends, as the client applies them then. */
    public void request(Runnable action) {
        requests++;
        try {
            action.run();
        } finally {
            if (--requests == 0) {
                controls.values().stream().filter(Tab.class::isInstance).forEach(c -> ((Tab) c).applyActivation());
            }
        }
    }

    public boolean inRequest() {
        return requests > 0;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---- IFormView ----

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Every requested service type gets the client proxy here, whereas the platform returns a
        // service of the type asked for. A caller asking for any type other than IClientViewProxy
        // gets a ClassCastException where it assigns the result.
        return (T) clientProxy;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = Controls.create(controlType(key), key, this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** The control type of a key: "controls" in metadata, else by field or entry type, else a plain Control. */
    protected String controlType(String key) {
        Object c = meta("controls", key);
        if (c instanceof String s) {
            return s;
        }
        if (c instanceof JSONObject o && o.getString("type") != null) {
            return o.getString("type");
        }
        MainEntityType type = model.getType();
        DynamicObjectType entry = type.getAllEntities().get(key);
        if (entry != null && entry != type) {
            return entry.getParent() == type ? "EntryGrid" : "SubEntryGrid";
        }
        IDataEntityProperty p = model.getProperty(key);
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return "BasedataEdit";
        }
        if (p instanceof ComboProp) {
            return "ComboEdit";
        }
        if (p instanceof DateProp) {
            return "DateTimeEdit";
        }
        return p instanceof VarcharProp ? "TextEdit" : "Control";
    }

    @Override
    public void showTipNotification(String msg) {
        notifications.add(new String[] {"tip", msg});
    }

    @Override
    public void showSuccessNotification(String msg) {
        notifications.add(new String[] {"success", msg});
    }

    @Override
    public void showErrorNotification(String msg) {
        notifications.add(new String[] {"error", msg});
    }

    @Override
    public void showLoading(LocaleString msg) {
        // Only the loading flag is kept; the message is dropped, whereas the platform shows it on
        // the client while loading.
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String k : keys) {
            visible.put(k, isVisible);
        }
    }

    @Override
    public void setEnable(Boolean isEnabled, String... keys) {
        for (String k : keys) {
            enabled.put(k, isEnabled);
        }
    }

    @Override
    public void setEnable(Boolean isEnabled, int row, String... fieldKeys) {
        for (String k : fieldKeys) {
            enabled.put(k + "#" + row, isEnabled);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(meta);
    }

    @Override
    public void updateView() {
        bind();
    }

    @Override
    public void updateView(String key) {
        // the client would redraw the control; nothing to keep here
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(msg, listener, null));
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        confirms.add(new Confirm(msg, listener, buttonCaptions));
    }

    @Override
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        FormView child = Host.show(p, this);
        if (child != null) {
            children.add(child);
            childOf.put(p, child);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        closed = true;
        CloseCallBack cb = parameter.getCloseCallBack();
        if (cb != null) {
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnData));
        }
    }

    // ---- operations ----

    /** The operation type of a key: "operations" in metadata, else the key. */
    protected String operationType(String opKey) {
        return meta("operations", opKey) instanceof String s ? s : opKey;
    }

    /** The rows an operation works on (lists: the selected rows). */
    protected ListSelectedRowCollection operationRows() {
        return new ListSelectedRowCollection();
    }

    @Override
    public void invokeOperation(String operateKey) {
        String type = operationType(operateKey);
        FormOperate op = "deleteentry".equals(type) ? new DeleteEntry(operateKey, type) : new FormOperate(operateKey, type);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, operationRows());
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return;
        }
        OperationResult result = new OperationResult();
        doOperation(op, before.getListSelectedData(), result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        if ("close".equals(type)) {
            close();
        }
    }

    /** The built-in work of the operation type. */
    protected void doOperation(FormOperate op, ListSelectedRowCollection rows, OperationResult result) {
        switch (op.getOperateType()) {
            case "save" -> {
                DynamicObject data = model.getDataEntity();
                result.getSuccessPkIds().add(Store.save(data));
                runOperationPlugin(op, data);
                model.setDataChanged(false);
            }
            case "newentry" -> {
                String entry = entryOf();
                model.setEntryCurrentRowIndex(entry, model.createNewEntryRow(entry));
            }
            case "deleteentry" -> {
                String entry = entryOf();
                model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
            }
            default -> {
            }
        }
    }

    /** The entry of a newentry/deleteentry operation: the form's first entry. */
    private String entryOf() {
        for (IDataEntityProperty p : model.getType().getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                return p.getName();
            }
        }
        return null;
    }

    /** The product's server-side logic of the operation ("opPlugins" in metadata), if any. */
    private void runOperationPlugin(FormOperate op, DynamicObject dataEntity) {
        Object cls = meta("opPlugins", op.getOperateKey());
        if (cls == null) {
            return;
        }
        try {
            OperationPlugin plugin = (OperationPlugin) Class.forName((String) cls).getConstructor().newInstance();
            plugin.execute(op.getOperateKey(), dataEntity, op.getOption().getVariables());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create the operation plugin " + cls, e);
        }
    }

    // ---- the user's side (driver) ----

    /** Answers the oldest open confirm box; its listener's plugin (or every plugin) gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("No confirm box is open on " + entityId);
        }
        Confirm c = confirms.remove(0);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, c.listener().getCallBackId(), result);
        if (c.listener().getPlugin() != null) {
            c.listener().getPlugin().confirmCallBack(e);
        } else {
            for (AbstractFormPlugin p : plugins) {
                p.confirmCallBack(e);
            }
        }
    }

    /** The user returns data and closes the form (returnDataToParent + close). */
    public void closeWithData(Object data) {
        returnDataToParent(data);
        close();
    }

    // ---- what a test reads ----

    private List<String> getNotifications(String kind) {
        List<String> r = new ArrayList<>();
        for (String[] n : notifications) {
            if (n[0].equals(kind)) {
                r.add(n[1]);
            }
        }
        return r;
    }

    public List<String> getTips() {
        return getNotifications("tip");
    }

    public List<String> getSuccessMessages() {
        return getNotifications("success");
    }

    public List<String> getErrorMessages() {
        return getNotifications("error");
    }

    /** The open (unanswered) confirm boxes, oldest first. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** Every parameter given to showForm, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The child views opened by showForm (those whose metadata exists), in order. */
    public List<FormView> getChildren() {
        return children;
    }

    /** The child opened by the last showForm (null when that form has no metadata). */
    public FormView getLastShown() {
        return shownForms.isEmpty() ? null : childOf.get(shownForms.get(shownForms.size() - 1));
    }

    /** The last form shown into that container key (ShowType.InContainer with that target key), or null. */
    public FormView getEmbedded(String targetKey) {
        FormView found = null;
        for (FormShowParameter p : shownForms) {
            if (p.getOpenStyle().getShowType() == ShowType.InContainer
                    && targetKey.equals(p.getOpenStyle().getTargetKey()) && childOf.get(p) != null) {
                found = childOf.get(p);
            }
        }
        return found;
    }

    /** Visibility set by setVisible; true when never set. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** Enabled state set by setEnable; true when never set. */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, Boolean.TRUE);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** A client-side property set through IClientViewProxy.setFieldProperty. */
    public Object getClientProperty(String controlKey, String property) {
        Map<String, Object> m = clientProxy.properties.get(controlKey);
        return m == null ? null : m.get(property);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** The caption the form was opened with (its parameter's caption). */
    public String getCaption() {
        return parameter.getCaption();
    }

    // ---- page cache and client proxy ----

    private static final class PageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();
        private final String pageId = UUID.randomUUID().toString().replace("-", "");

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public String getPageId() {
            return pageId;
        }
    }

    private static final class ClientProxy implements IClientViewProxy {
        private final Map<String, Map<String, Object>> properties = new HashMap<>();

        @Override
        public void setFieldProperty(String controlKey, String property, Object value) {
            properties.computeIfAbsent(controlKey, k -> new HashMap<>()).put(property, value);
        }
    }
}
