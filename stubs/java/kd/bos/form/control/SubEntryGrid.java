// Stand-in of the host platform (form controls), for running the plugins here.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
