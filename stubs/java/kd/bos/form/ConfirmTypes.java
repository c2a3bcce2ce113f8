// Stand-in of the host platform (confirm box types), for running the plugins here.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
