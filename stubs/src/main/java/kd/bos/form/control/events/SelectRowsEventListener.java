// Host stand-in: told when the selected rows of an entry grid change.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent e);
}
