// Stand-in of the host platform (form controls), for running the plugins here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<CellClickListener> cellListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperListeners.add(l);
    }

    public void addCellClickListener(CellClickListener l) {
        cellListeners.add(l);
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowListeners.add(l);
    }

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects the rows; the first one becomes the entry's current row in the model. */
    public void selectRows(int... rows) {
        selectRows = rows;
        view.getModel().setEntryCurrentRowIndex(key, rows[0]);
    }

    // ---- user side ----

    /** User side: click a row (selects it, makes it current, fires entryRowClick). */
    public void clickRow(int row) {
        selectRows(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowListeners)) {
            l.entryRowClick(e);
        }
    }

    /** User side: click a cell (the row becomes current, fires cellClick). */
    public void clickCell(String fieldKey, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        CellClickEvent e = new CellClickEvent(this, fieldKey, row);
        for (CellClickListener l : new ArrayList<>(cellListeners)) {
            l.cellClick(e);
        }
    }

    /** User side: click the hyperlink of a cell (fires hyperLinkClick). */
    public void clickHyperLink(String fieldKey, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldKey, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
