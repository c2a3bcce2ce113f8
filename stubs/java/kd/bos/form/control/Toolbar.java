// Stand-in of the host platform (form controls), for running the plugins here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener l) {
        itemClickListeners.add(l);
    }

    /**
     * User side: beforeItemClick (may cancel), itemClick, then the item's operation from metadata.
     * The main toolbar (tbmain) reaches every plugin of the form without registration.
     */
    public void clickItem(String itemKey) {
        ((host.FormView) view).request(() -> doClickItem(itemKey));
    }

    private void doClickItem(String itemKey) {
        String op = host.Controls.itemOperationKey(view, key, itemKey);
        List<ItemClickListener> targets = new ArrayList<>();
        if ("tbmain".equals(key)) {
            targets.addAll(((host.FormView) view).getPlugins());
        }
        for (ItemClickListener l : itemClickListeners) {
            if (!targets.contains(l)) {
                targets.add(l);
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, op == null ? "" : op);
        for (ItemClickListener l : targets) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(this, itemKey);
        for (ItemClickListener l : targets) {
            l.itemClick(e);
        }
        if (op != null) {
            view.invokeOperation(op);
        }
    }
}
