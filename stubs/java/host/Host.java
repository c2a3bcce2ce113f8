// Stand-in of the host platform (the driver that opens forms and lists and plays the user), for running the plugins here.
package host;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

/** Opens forms and lists as the platform would; the user's actions on controls are methods of the controls. */
public final class Host {
    private Host() {
    }

    /** Opens the form with new data. */
    public static FormView open(String formId) {
        return open(formId, null);
    }

    /** Opens the form with the stored record of that pk (new data when pk is null). */
    public static FormView open(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return open(p);
    }

    /** Opens a form (a ListShowParameter opens a list) with no opener. */
    public static FormView open(FormShowParameter p) {
        return show(p, null);
    }

    /** Opens the list of an entity. */
    public static ListView openList(String formId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        return (ListView) open(p);
    }

    public static ListView openList(ListShowParameter p) {
        return (ListView) open(p);
    }

    /** The child opened by the last showForm of that view (null when its form has no metadata). */
    public static FormView lastShown(IFormView parent) {
        return ((FormView) parent).getLastShown();
    }

    /** The parameter of the last showForm of that view (recorded even when its form has no metadata). */
    public static FormShowParameter lastShownParameter(IFormView parent) {
        var shown = ((FormView) parent).getShownForms();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The user answers the oldest open confirm box of the view. */
    public static void answerConfirm(IFormView view, MessageBoxResult result) {
        ((FormView) view).answerConfirm(result);
    }

    /** The child returns data and closes (beforeClosed, then the opener's closedCallBack). */
    public static void closeWithData(IFormView child, Object data) {
        ((FormView) child).closeWithData(data);
    }

    /** The user picks rows (by pk) in a lookup list and confirms. */
    public static void pickRows(IFormView lookupList, Object... pks) {
        ((ListView) lookupList).pick(pks);
    }

    /** Clears the store (and every outside server's state registered with Store.onReset). */
    public static void reset() {
        Store.reset();
    }

    /**
     * Opens the form of the parameter when its metadata exists (else null): a list for a ListShowParameter
     * (of its billFormId), else the form with new data or the BillShowParameter's pk.
     */
    static FormView show(FormShowParameter p, FormView parent) {
        if (p.getStatus() == null) {
            p.setStatus(OperationStatus.EDIT);
        }
        if (p instanceof ListShowParameter lp) {
            String entity = lp.getBillFormId();
            if (!Meta.exists(entity)) {
                return null;
            }
            ListView list = new ListView(lp, entity, parent);
            list.openList();
            return list;
        }
        if (!Meta.exists(p.getFormId())) {
            return null;
        }
        FormView v = new FormView(p, p.getFormId(), parent);
        v.createPlugins("plugins");
        v.createModel();
        v.preOpen();
        v.open(p instanceof BillShowParameter b ? b.getPkId() : null);
        return v;
    }
}
