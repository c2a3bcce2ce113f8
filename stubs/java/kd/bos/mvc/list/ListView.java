// Stand-in of the host platform (the view of a list form), for running the plugins here.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import host.Controls;
import host.FormView;
import host.Meta;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeListView;
import kd.bos.list.TreeModel;
import kd.bos.list.column.ListColumnDesc;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * A list of an entity's rows (or of a ListDataProvider's rows): filters from the show parameter and the
 * tree, packageData per shown cell, the selection, list operations on the selected rows, lookups.
 */
public class ListView extends FormView implements TreeListView {
    /**
     * Up to this many rows are read in one call and all of them are shown, so this stub does not
     * page the list; the platform's list reads one page at a time by the page size of its pager.
     */
    private static final int PAGE = 10000;

    private final ListShowParameter listParameter;
    private ListDataProvider provider;
    private TreeModel treeModel;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(ListShowParameter parameter, String entityId, FormView parent) {
        super(parameter, entityId, parent);
        this.listParameter = parameter;
    }

    /** Plugins ("listPlugins"), preOpenForm, initialize (initializeTree), registerListener, the provider, bind. */
    public void openList() {
        createPlugins("listPlugins");
        createModel();
        preOpen();
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        if (plugins.stream().anyMatch(p -> p instanceof AbstractTreeListPlugin)) {
            treeModel = new TreeModel();
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractTreeListPlugin t) {
                    t.initializeTree(e);
                }
            }
            TreeView tree = getControl("treeview");
            tree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent ev) {
                    treeModel.setCurrentNodeId(ev.getNodeId());
                    refresh();
                }
            });
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin l) {
                l.beforeCreateListDataProvider(args);
            }
        }
        provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        if (listParameter.getSelectedRows() != null) {
            // preselected rows (the list's rows are read in bind)
            Arrays.stream(listParameter.getSelectedRows()).forEach(pk -> selected.add(new ListSelectedRow(pk)));
        }
        bind();
    }

    @Override
    protected void bindRows() {
        readRows();
    }

    @Override
    protected String controlType(String key) {
        return "billlistap".equals(key) ? "BillList" : super.controlType(key);
    }

    public boolean isLookUp() {
        return listParameter.isLookUp();
    }

    @Override
    public TreeModel getTreeModel() {
        return treeModel;
    }

    // ---- rows ----

    /** Binds the list again, as opening it does: beforeBindData, the rows, afterBindData. */
    public void refresh() {
        bind();
    }

    /** Reads the rows with the current filters and formats every shown cell (packageData). */
    private void readRows() {
        List<QFilter> filters = new ArrayList<>(listParameter.getListFilterParameter().getQFilters());
        if (listParameter.getListFilterParameter().getFilter() != null) {
            filters.add(listParameter.getListFilterParameter().getFilter());
        }
        if (treeModel != null) {
            BuildTreeListFilterEvent be = new BuildTreeListFilterEvent(this, treeModel.getCurrentNodeId());
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractTreeListPlugin t) {
                    t.buildTreeListFilter(be);
                }
            }
            filters.addAll(be.getQFilters());
        }
        provider.setContext(entityId, Meta.type(entityId), filters);
        rows = provider.getData(0, PAGE);
        cells.clear();
        List<AbstractColumnDesc> columns = columns();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (AbstractColumnDesc col : columns) {
                Object value;
                if (col instanceof ListOperationColumnDesc oc) {
                    List<OperationColItem> items = new ArrayList<>();
                    oc.getOperationKeys().forEach(k -> items.add(new OperationColItem(k)));
                    value = items;
                } else {
                    value = row.get(col.getFieldKey());
                }
                PackageDataEvent pe = new PackageDataEvent(col, row, value);
                for (AbstractFormPlugin p : plugins) {
                    if (p instanceof AbstractListPlugin l) {
                        l.packageData(pe);
                    }
                }
                shown.put(col.getFieldKey(), pe.getFormatValue());
            }
            cells.add(shown);
        }
        selectPks(selected.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray());
    }

    /** The fields of the entity's header, then the operation columns ("controls" of type ListOperationColumnDesc). */
    private List<AbstractColumnDesc> columns() {
        List<AbstractColumnDesc> columns = new ArrayList<>();
        for (IDataEntityProperty p : Meta.type(entityId).getProperties()) {
            if (!(p instanceof EntryProp)) {
                columns.add(new ListColumnDesc(p.getName()));
            }
        }
        JSONObject cs = meta().getJSONObject("controls");
        if (cs != null) {
            for (String key : cs.keySet()) {
                if (cs.get(key) instanceof JSONObject o && "ListOperationColumn".equals(o.getString("type"))) {
                    columns.add(new ListOperationColumnDesc(key, Controls.itemKeys(this, key)));
                }
            }
        }
        return columns;
    }

    /** The shown rows. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The total row count the list's pager shows. */
    public int getTotalCount() {
        return provider.getBillDataCount();
    }

    /** The value shown in a cell, after packageData. */
    public Object getCellValue(int row, String columnKey) {
        return cells.get(row).get(columnKey);
    }

    // ---- selection ----

    /** The user selects rows by index in the shown rows; the first becomes the focused row. */
    public void selectRows(int... rowIndexes) {
        selectPks(Arrays.stream(rowIndexes).mapToObj(i -> rows.get(i).getPkValue()).toArray());
    }

    /** The user selects rows by primary key (pks not shown are ignored); the first becomes the focused row. */
    public void selectPks(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            for (DynamicObject row : rows) {
                if (same(row.getPkValue(), pk)) {
                    selected.add(new ListSelectedRow(row.getPkValue(), row.containsProperty("name") ? row.getString("name") : null));
                }
            }
        }
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(String.valueOf(a), String.valueOf(b));
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    // ---- the user's actions ----

    /** A lookup list: the user picks rows (by pk) and confirms; the opener's closedCallBack gets them. */
    public void pick(Object... pks) {
        selectPks(pks);
        returnDataToParent(getSelectedRows());
        close();
    }

    /** A click on a hyperlink cell: billListHyperLinkClick, then (unless cancelled) the row's bill opens. */
    public void clickHyperLink(String fieldName, int row) {
        selectRows(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, row));
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin l) {
                l.billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            showBill(rows.get(row).getPkValue());
        }
    }

    /** A double click on a row: its bill opens. */
    public void openRow(int row) {
        selectRows(row);
        showBill(rows.get(row).getPkValue());
    }

    /** Opens the entity's edit form (pk null: a new record) after beforeShowBill. */
    private void showBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entityId);
        p.setPkId(pk);
        // In this stub every bill opens in EDIT status, including the new record that the "new"
        // operation opens with a null pk; the platform opens a new record in ADDNEW status.
        p.setStatus(OperationStatus.EDIT);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        for (AbstractFormPlugin pl : plugins) {
            if (pl instanceof AbstractListPlugin l) {
                l.beforeShowBill(e);
            }
        }
        showForm(p);
    }

    // ---- list operations ----

    @Override
    protected ListSelectedRowCollection operationRows() {
        return getSelectedRows();
    }

    @Override
    protected void doOperation(FormOperate op, ListSelectedRowCollection opRows, OperationResult result) {
        switch (op.getOperateType()) {
            case "delete" -> {
                for (ListSelectedRow r : opRows) {
                    if (Store.delete(entityId, r.getPrimaryKeyValue()) > 0) {
                        result.getSuccessPkIds().add(r.getPrimaryKeyValue());
                    }
                }
                refresh();
            }
            case "refresh" -> {
                refresh();
                opRows.forEach(r -> result.getSuccessPkIds().add(r.getPrimaryKeyValue()));
            }
            case "new" -> showBill(null);
            case "modify" -> {
                if (!opRows.isEmpty()) {
                    showBill(opRows.get(0).getPrimaryKeyValue());
                }
            }
            default -> opRows.forEach(r -> result.getSuccessPkIds().add(r.getPrimaryKeyValue()));
        }
    }
}
