// Host stand-in: an open bill list: a form view over a blank bill of the listed entity, with the
// list plug-ins the entity's definition names under "listPlugins".
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;
import standin.Registry;

public class ListView extends FormView implements IListView {

    protected ListView(FormShowParameter parameter, DynamicObject dataEntity) {
        super(parameter, dataEntity);
    }

    /** Host: opens the list of a bill: initialize, registerListener, afterBindData. */
    public static ListView open(FormShowParameter parameter, List<String> extraPlugins) {
        MainEntityType type = Registry.type(parameter.getFormId());
        ListView view = new ListView(parameter, new DynamicObject(type));
        view.start(type, plugins(type, "listPlugins", extraPlugins), "list");
        return view;
    }

    @Override
    public String getBillFormId() {
        return getFormShowParameter().getFormId();
    }
}
