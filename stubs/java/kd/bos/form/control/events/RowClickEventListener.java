// Stand-in of the host platform (control events), for running the plugins here.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent e);
}
