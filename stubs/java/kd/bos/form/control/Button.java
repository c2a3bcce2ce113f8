// Stand-in of the host platform (form controls), for running the plugins here.
package kd.bos.form.control;

public class Button extends Control {
    public String getOperationKey() {
        String op = host.Controls.operationKey(view, key);
        return op == null ? "" : op;
    }
}
