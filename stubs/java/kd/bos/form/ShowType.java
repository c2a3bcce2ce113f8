// Stand-in of the host platform (form show types), for running the plugins here.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
