// Host stand-in: a progress bar; while started, each tick tells its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private boolean running;
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** One tick from the client: listeners are told only while the bar runs. */
    public void tick() {
        if (running) {
            for (ProgresssListener l : new ArrayList<>(listeners)) {
                l.onProgress(new ProgressEvent(this));
            }
        }
    }
}
