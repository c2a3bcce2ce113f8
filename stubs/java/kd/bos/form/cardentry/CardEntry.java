// Stand-in of the host platform (card entry control), for running the plugins here.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new HashMap<>();

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void setChildVisible(boolean visible, int row, String... childKeys) {
        for (String k : childKeys) {
            childVisible.put(row + "|" + k, visible);
        }
    }

    /** What setChildVisible left for that card row (true when never set). */
    public boolean isChildVisible(int row, String childKey) {
        return childVisible.getOrDefault(row + "|" + childKey, Boolean.TRUE);
    }

    /** All rows are on one page. */
    public int getPageRow() {
        return view.getModel().getEntryRowCount(key);
    }
}
