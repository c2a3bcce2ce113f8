// Stand-in of the host platform (form controls), for running the plugins here.
package kd.bos.form.control;

public class Button extends Control {
    public String getOperationKey() {
        return host.Controls.operationKey(view, key);
    }
}
