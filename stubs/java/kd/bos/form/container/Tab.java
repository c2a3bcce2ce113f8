// Stand-in of the host platform (containers), for running the plugins here.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;
    private String activatedTab;

    /** The tab pages in metadata order (controls.&lt;key&gt;.items). */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String k : host.Controls.itemKeys(view, key)) {
            items.add(view.getControl(k));
        }
        return items;
    }

    public String getCurrentTab() {
        return currentTab == null ? host.Controls.itemKeys(view, key).get(0) : currentTab;
    }

    /** Within a user request the client shows the tab when the request ends; getCurrentTab keeps the client's tab till then. */
    public void activeTab(String tabKey) {
        if (((host.FormView) view).inRequest()) {
            activatedTab = tabKey;
        } else {
            currentTab = tabKey;
        }
    }

    public void applyActivation() {
        if (activatedTab != null) {
            currentTab = activatedTab;
            activatedTab = null;
        }
    }

    public void addTabSelectListener(TabSelectListener l) {
        listeners.add(l);
    }

    /** User side: select a tab page (it becomes current, then tabSelected fires). */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}
