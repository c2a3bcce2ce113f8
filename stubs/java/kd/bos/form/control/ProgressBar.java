// Stand-in of the host platform (form controls), for running the plugins here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener l) {
        listeners.add(l);
    }

    public void start() {
        // the client starts its timer; each tick() below is one of its ticks
    }

    /** User side: one timer tick. Returns the percent the listeners set. */
    public int tick() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        return e.getProgress();
    }
}
