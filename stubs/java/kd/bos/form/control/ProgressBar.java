// Stand-in of the host platform (form controls), for running the plugins here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener l) {
        addOnce(listeners, l);
    }

    public void start() {
        running = true;
        percent = 0;
    }

    public boolean isRunning() {
        return running;
    }

    public int getPercent() {
        return percent;
    }

    /** User side: one timer tick of a started bar; 100 stops it. Returns the percent shown. */
    public int tick() {
        if (!running) {
            return percent;
        }
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        if (e.getProgress() >= 0) {
            percent = e.getProgress();
        }
        if (percent >= 100) {
            running = false;
        }
        return percent;
    }
}
