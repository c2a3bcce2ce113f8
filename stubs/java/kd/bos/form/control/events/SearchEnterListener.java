// Stand-in of the host platform (control events), for running the plugins here.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
