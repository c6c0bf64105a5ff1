// Host stand-in: step {"list": "<bill form id>", "plugins": [...], "params": {...}, "actions": [...]}:
// opens the bill's list (ListView, the bill's "listPlugins" and the given ones) and runs the actions
// of a form step.
package standin;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class ListStep extends FormStep {

    @Override
    protected FormView open(FormShowParameter parameter, List<String> plugins) {
        return ListView.open(parameter, plugins);
    }
}
