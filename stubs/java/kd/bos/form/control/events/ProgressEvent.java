// Stand-in of the host platform (control events), for running the plugins here.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public void setProgress(int percent) {
        this.progress = percent;
    }

    public int getProgress() {
        return progress;
    }
}
