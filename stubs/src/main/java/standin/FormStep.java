// Host stand-in: step {"form": "<form id>", "plugins": [...], "params": {custom params},
// "status": "ADDNEW|EDIT|VIEW", "pkId": <bill id>, "actions": [...]}: opens the form (a bill from
// the store with pkId), then runs the user's actions in order:
//   {"setValue": key, "value": v, "row": n}      {"click": key}
//   {"selectRows": entryKey, "rows": [..]}        {"deleteRows": entryKey, "rows": [..]}
//   {"focusNode": treeKey, "node": id}            {"operate": operateKey}
//   {"closeChild": data, "types": {key: class}}  the last shown form returns data (its keys
//                         converted to the classes named, e.g. "[Ljava.lang.Long;") and closes
//                         (its close callback runs)
//   {"showForm": formId, "closeCallBack": class, "actionId": id}  the host shows a form whose
//                         close goes to that callback (a host app's picker)
//   {"child": [actions]}  actions on the last shown form that was opened
//   {"progress": n}       n ticks of the progress bars (after the pool's tasks have finished)
//   {"ok": true}          OK on a parameter form
// and prints the form's state (model values, page cache, controls, messages, shown forms...).
package standin;

import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.mvc.form.FormView;

public class FormStep implements Step {
    private static final List<String> ACTIONS = Arrays.asList("setValue", "click", "selectRows", "deleteRows",
        "focusNode", "operate", "closeChild", "showForm", "child", "progress", "ok");

    @Override
    public void run(JSONObject step, JSONObject out) throws Exception {
        FormView.clearPages();
        String kind = step.containsKey("list") ? "list" : "form";
        FormShowParameter parameter = step.containsKey("pkId") ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(step.getString(kind));
        if (step.containsKey("pkId")) {
            ((BillShowParameter) parameter).setPkId(step.get("pkId"));
        }
        if (step.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf(step.getString("status")));
        }
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        JSONArray plugins = step.getJSONArray("plugins");
        FormView view = open(parameter, plugins == null ? null : plugins.toJavaList(String.class));
        JSONArray errors = new JSONArray();
        JSONArray operations = new JSONArray();
        act(view, step.getJSONArray("actions"), errors, operations);
        out.put("form", state(view));
        out.put("operations", operations);
        out.put("errors", errors);
    }

    protected FormView open(FormShowParameter parameter, List<String> plugins) {
        return FormView.open(parameter, plugins);
    }

    private static void act(FormView view, JSONArray actions, JSONArray errors, JSONArray operations) {
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject a = actions.getJSONObject(i);
            String kind = a.keySet().stream().filter(ACTIONS::contains).findFirst().orElse(null);
            try {
                act(view, a, kind, errors, operations);
            } catch (RuntimeException e) {
                JSONObject err = new JSONObject(true);
                err.put("action", i);
                err.put("error", e.getClass().getName() + ": " + e.getMessage());
                errors.add(err);
            }
        }
    }

    private static void act(FormView view, JSONObject a, String kind, JSONArray errors, JSONArray operations) {
        switch (kind) {
            case "setValue":
                view.getModel().setValue(a.getString(kind), a.get("value"), a.getIntValue("row"));
                break;
            case "click":
                view.<Control>getControl(a.getString(kind)).click();
                break;
            case "selectRows":
                view.<EntryGrid>getControl(a.getString(kind)).selectRows(a.getJSONArray("rows").toJavaObject(int[].class));
                break;
            case "deleteRows":
                ((FormDataModel) view.getModel()).deleteEntryRows(a.getString(kind), a.getJSONArray("rows").toJavaObject(int[].class));
                break;
            case "focusNode":
                view.<TreeView>getControl(a.getString(kind)).getTreeState().setFocusNodeId(a.getString("node"));
                break;
            case "operate":
                JSONObject op = new JSONObject(true);
                op.put("key", a.getString(kind));
                op.put("result", Output.plain(view.invokeOperation(a.getString(kind))));
                operations.add(op);
                break;
            case "showForm":
                FormShowParameter shownParameter = new FormShowParameter();
                shownParameter.setFormId(a.getString(kind));
                shownParameter.setCloseCallBack(new CloseCallBack(a.getString("closeCallBack"), a.getString("actionId")));
                view.showForm(shownParameter);
                break;
            case "closeChild":
                JSONObject types = a.getJSONObject("types");
                if (types != null) {
                    JSONObject data = a.getJSONObject(kind);
                    for (String key : types.keySet()) {
                        try {
                            data.put(key, data.getObject(key, Class.forName(types.getString(key))));
                        } catch (ClassNotFoundException e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                }
                FormShowParameter last = view.getShownForms().get(view.getShownForms().size() - 1);
                FormView child = view.getChild(last.getPageId());
                if (child != null) {
                    child.returnDataToParent(a.get(kind));
                    child.close();
                } else if (last.getCloseCallBack() != null) {
                    view.closedCallBack(last.getCloseCallBack(), a.get(kind));
                }
                break;
            case "child":
                List<FormShowParameter> shown = view.getShownForms();
                act(view.getChild(shown.get(shown.size() - 1).getPageId()), a.getJSONArray(kind), errors, operations);
                break;
            case "progress":
                awaitTasks();
                for (int t = 0; t < a.getIntValue(kind); t++) {
                    for (Control c : view.getControls().values()) {
                        if (c instanceof ProgressBar) {
                            ((ProgressBar) c).tick();
                        }
                    }
                }
                break;
            case "ok":
                for (AbstractFormPlugin p : view.getPlugins()) {
                    if (p instanceof CustOpParameterPlugin) {
                        ((CustOpParameterPlugin) p).okClicked();
                    } else if (p instanceof AbstractOpBizRuleParameterEdit) {
                        ((AbstractOpBizRuleParameterEdit) p).okClicked();
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown form action " + kind);
        }
    }

    /** Tasks the plug-ins handed to the host's pool finish before the client's next tick. */
    private static void awaitTasks() {
        try {
            kd.bos.threads.ThreadPools.await();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the form shows: values, page cache, control states, messages, shown forms, returned data. */
    public static JSONObject state(FormView view) {
        JSONObject s = new JSONObject(true);
        s.put("formId", view.getEntityId());
        s.put("pageId", view.getPageId());
        s.put("status", view.getFormShowParameter().getStatus().name());
        s.put("values", Output.plain(view.getModel().getDataEntity()));
        s.put("pageCache", Output.plain(((kd.bos.mvc.form.PageCache) view.getPageCache()).getAll()));
        JSONObject controls = new JSONObject(true);
        view.getControls().forEach((key, c) -> {
            Object state = c instanceof TextEdit ? ((TextEdit) c).getText()
                : c instanceof ComboEdit && !((ComboEdit) c).getComboItems().isEmpty() ? ((ComboEdit) c).getComboItems()
                : c instanceof EntryGrid && ((EntryGrid) c).getSelectRows().length > 0 ? ((EntryGrid) c).getSelectRows()
                : c instanceof TreeView && !((TreeView) c).getNodes().isEmpty() ? ((TreeView) c).getNodes()
                : c instanceof ProgressBar ? (((ProgressBar) c).isRunning() ? "running" : "stopped") : null;
            if (state != null) {
                controls.put(key, Output.plain(state));
            }
        });
        s.put("controls", controls);
        s.put("visible", Output.plain(view.getVisible()));
        s.put("enabled", Output.plain(view.getEnabled()));
        s.put("messages", Output.plain(view.getMessages()));
        JSONArray shown = new JSONArray();
        for (FormShowParameter p : view.getShownForms()) {
            JSONObject f = new JSONObject(true);
            f.put("formId", p.getFormId());
            f.put("pageId", p.getPageId());
            f.put("showType", p.getOpenStyle().getShowType().name());
            f.put("customParams", Output.plain(p.getCustomParams()));
            if (p.getCloseCallBack() != null) {
                f.put("closeCallBack", p.getCloseCallBack().getClassName() + "#" + p.getCloseCallBack().getActionId());
            }
            if (view.getChild(p.getPageId()) != null) {
                f.put("form", state(view.getChild(p.getPageId())));
            }
            shown.add(f);
        }
        s.put("shownForms", shown);
        s.put("returnData", Output.plain(view.getReturnData()));
        s.put("closed", view.isClosed());
        s.put("clientActions", Output.plain(view.getClientProxy().getActions()));
        return s;
    }
}
