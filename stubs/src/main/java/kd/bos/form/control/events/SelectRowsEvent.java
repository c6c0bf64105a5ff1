// Host stand-in: the selected rows of an entry grid changed.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Integer> newRows;

    public SelectRowsEvent(Object source, List<Integer> newRows) {
        super(source);
        this.newRows = newRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }
}
