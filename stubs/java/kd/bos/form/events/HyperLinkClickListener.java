// Stand-in of the host platform (form events), for running the plugins here.
package kd.bos.form.events;

@FunctionalInterface
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
