// Stand-in of the host platform (message box buttons), for running the plugins here.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
