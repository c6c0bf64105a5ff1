// Host stand-in: told when a button or a clickable field is clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject e);
}
