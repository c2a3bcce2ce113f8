// Stand-in of the host platform (control factory and control metadata), for running the plugins here.
package host;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.filter.control.Condition;
import kd.bos.ext.hr.filter.control.HRFilter;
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
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;

public final class Controls {
    private Controls() {
    }

    /** A control of a metadata type name, with key and view set; unknown types give a plain Control. */
    public static Control create(String type, String key, IFormView view) {
        Control c = switch (type) {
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
            case "BillList" -> new BillList();
            case "HRFilter" -> new HRFilter();
            case "Condition" -> new Condition();
            default -> new Control();
        };
        c.setKey(key);
        c.setView(view);
        return c;
    }

    // ---- metadata of the view's form ----

    private static Object controlMeta(IFormView view, String key) {
        return ((FormView) view).meta("controls", key);
    }

    /** The operation a click on the control runs: controls.&lt;key&gt;.operation, else the key when it is in operations; or null. */
    public static String operationKey(IFormView view, String key) {
        if (controlMeta(view, key) instanceof JSONObject o && o.getString("operation") != null) {
            return o.getString("operation");
        }
        return ((FormView) view).meta("operations", key) != null ? key : null;
    }

    /** The operation of a toolbar item: controls.&lt;toolbar&gt;.items[item], or null. */
    public static String itemOperationKey(IFormView view, String toolbarKey, String itemKey) {
        return controlMeta(view, toolbarKey) instanceof JSONObject o && o.get("items") instanceof JSONObject items
                ? items.getString(itemKey) : null;
    }

    /** Item keys of a control in metadata order (controls.&lt;key&gt;.items). */
    public static List<String> itemKeys(IFormView view, String key) {
        return ((JSONObject) controlMeta(view, key)).getJSONArray("items").toJavaList(String.class);
    }
}
