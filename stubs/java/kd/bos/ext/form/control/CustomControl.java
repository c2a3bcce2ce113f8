// Stand-in of the host platform (custom control), for running the plugins here.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;

public class CustomControl extends Control {
    private final List<Object> sent = new ArrayList<>();

    /** Sends a payload to the client side of the control (kept, in order). */
    public void setData(Object data) {
        sent.add(data);
    }

    /** The last payload sent, or null. */
    public Object getData() {
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    public List<Object> getSentData() {
        return sent;
    }

    /** User side: the client control raises an event; every plugin of the form gets customEvent. */
    public void fire(String eventName, String args) {
        CustomEventArgs e = new CustomEventArgs(this, eventName, args);
        host.FormView v = (host.FormView) view;
        v.request(() -> v.getPlugins().forEach(p -> p.customEvent(e)));
    }
}
