// Host stand-in: the view of a bill list.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    /** The bill form the list shows. */
    String getBillFormId();
}
