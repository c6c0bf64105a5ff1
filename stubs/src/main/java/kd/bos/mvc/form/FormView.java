// Host stand-in: an open form. Built from the form's metadata (fields, entries, "controls",
// "plugins", "operations"), it holds the model over the form's data entity, the page cache, the
// controls, the visible/enabled state, the messages shown, the child forms shown, the data
// returned to the parent and the client actions. Open pages are kept by page id so that child and
// parent forms find each other; closing a child routes its close callback to the parent.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Registry;
import standin.Store;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static int pageCounter;

    private final FormShowParameter parameter;
    private final FormDataModel model;
    private final PageCache pageCache;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<Map<String, String>> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, FormView> children = new LinkedHashMap<>();
    private final ClientViewProxy clientProxy = new ClientViewProxy();
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, DynamicObject dataEntity) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + (++pageCounter));
        }
        this.model = new FormDataModel(dataEntity);
        this.pageCache = new PageCache(parameter.getPageId());
    }

    /** Host: the open page of this id, or null. */
    public static FormView page(String pageId) {
        return PAGES.get(pageId);
    }

    /** Host: forgets all open pages. */
    public static void clearPages() {
        PAGES.clear();
    }

    /**
     * Host: opens a form: data entity (new, a stored bill, or a copy of one with custom parameter
     * "iscopy"), controls, plug-ins (the form's, then the extra ones), then initialize,
     * registerListener, afterCreateNewData or afterCopyData, afterBindData.
     */
    public static FormView open(FormShowParameter parameter, List<String> extraPlugins) {
        MainEntityType type = Registry.type(parameter.getFormId());
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        boolean copy = Boolean.TRUE.equals(parameter.getCustomParam("iscopy"));
        DynamicObject data;
        if (pkId != null) {
            data = Store.get(type.getName(), pkId);
            if (data == null) {
                throw new IllegalArgumentException("no " + type.getName() + " " + pkId + " in the store");
            }
            if (copy) {
                data = (DynamicObject) new CloneUtils(false, true).clone(data);
            } else if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
        } else {
            data = new DynamicObject(type);
        }
        FormView view = new FormView(parameter, data);
        view.start(type, plugins(type, "plugins", extraPlugins), pkId == null ? "new" : copy ? "copy" : "load");
        return view;
    }

    /** The plug-in class names the definition lists under the key, then the extra ones. */
    protected static List<String> plugins(MainEntityType type, String key, List<String> extraPlugins) {
        List<String> names = new ArrayList<>();
        JSONArray listed = type.getDefinition().getJSONArray(key);
        if (listed != null) {
            names.addAll(listed.toJavaList(String.class));
        }
        if (extraPlugins != null) {
            names.addAll(extraPlugins);
        }
        return names;
    }

    protected void start(MainEntityType type, List<String> names, String how) {
        JSONObject definition = type.getDefinition();
        for (EntityType t : type.getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof EntryProp) {
                    addControl(p.getName(), new EntryGrid());
                } else if (p instanceof FieldProp && "combo".equals(((FieldProp) p).getFieldType())) {
                    addControl(p.getName(), new ComboEdit());
                } else if (p != t.getPrimaryKey() && !"seq".equals(p.getName())) {
                    addControl(p.getName(), new TextEdit());
                }
            }
        }
        JSONObject defined = definition.getJSONObject("controls");
        if (defined != null) {
            defined.forEach((key, kind) -> addControl(key, "treeview".equals(kind) ? new TreeView()
                : "progressbar".equals(kind) ? new ProgressBar() : "button".equals(kind) ? new Button() : new Control()));
        }
        for (String name : names) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(name);
            plugin.setView(this);
            plugin.setPluginName(name);
            plugins.add(plugin);
            model.addDataModelChangeListener(plugin);
        }
        PAGES.put(getPageId(), this);
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        if ("new".equals(how)) {
            plugins.forEach(p -> p.afterCreateNewData(e));
        } else if ("copy".equals(how)) {
            plugins.forEach(p -> p.afterCopyData(e));
        }
        plugins.forEach(p -> p.afterBindData(e));
    }

    private void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        // Any other service type gives null in this stub, unlike the platform's form view, which
        // also serves other view services.
        return type == IDataModel.class ? (T) model : null;
    }

    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    /**
     * Visibility here and the enabled state below are only recorded in maps, unlike the platform's
     * form view, which sends the change to the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    /** A row below 0 sets the whole field; else the field on that row only ("key[row]"). */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(row < 0 ? key : key + "[" + row + "]", enable);
        }
    }

    @Override
    public void updateView() {
        updateView(null, -1);
    }

    @Override
    public void updateView(String key) {
        updateView(key, -1);
    }

    /** The client is sent the current values of the field (all fields without a key). */
    @Override
    public void updateView(String key, int row) {
        Map<String, Object> arg = new LinkedHashMap<>();
        arg.put("key", key);
        if (row >= 0) {
            arg.put("row", row);
        }
        clientProxy.addAction("updateView", arg);
    }

    /**
     * Messages and notifications are only recorded in the messages list here, unlike the
     * platform's form view, which sends them to the client to be shown.
     */
    private void message(String kind, String text) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("type", kind);
        m.put("text", text);
        messages.add(m);
    }

    @Override
    public void showMessage(String message) {
        message("message", message);
    }

    @Override
    public void showErrorNotification(String message) {
        message("error", message);
    }

    @Override
    public void showTipNotification(String message) {
        message("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        message("success", message);
    }

    /** The child is kept; a form whose metadata is known is opened with its plug-ins. */
    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        if (child.getPageId() == null) {
            child.setPageId("page" + (++pageCounter));
        }
        shownForms.add(child);
        if (Registry.exists(child.getFormId())) {
            children.put(child.getPageId(), open(child, null));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the page; the parent's close callback gets the returned data. */
    @Override
    public void close() {
        closed = true;
        PAGES.remove(getPageId());
        FormView parent = PAGES.get(parameter.getParentPageId());
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.closedCallBack(parameter.getCloseCallBack(), returnData);
        }
    }

    /**
     * Host: a child closed: its callback goes to the plug-in object it names, else to this form's
     * plug-ins of that name, else to a new object of that class (an ICloseCallBack or a plug-in).
     */
    public void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        Object target = callBack.getPlugin();
        if (target == null) {
            for (AbstractFormPlugin p : plugins) {
                if (p.getPluginName().equals(callBack.getClassName())) {
                    target = p;
                }
            }
        }
        if (target == null) {
            target = newInstance(callBack.getClassName());
            if (target instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) target).setView(this);
            }
        }
        if (target instanceof ICloseCallBack) {
            ((ICloseCallBack) target).closedCallBack(e);
        } else {
            ((AbstractFormPlugin) target).closedCallBack(e);
        }
    }

    /**
     * Runs a form operation from the form's "operations" (key, type, "formOperate" class,
     * parameter); without a class, the host's operation of that type, else a plain FormOperate.
     * The plug-ins get beforeDoOperation (may cancel: null is returned) and afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject op = operation(operateKey);
        String type = op.getString("type") == null ? operateKey : op.getString("type");
        String className = op.getString("formOperate");
        if (className == null) {
            className = "kd.bos.entity.operate." + Character.toUpperCase(type.charAt(0)) + type.substring(1);
            try {
                Class.forName(className);
            } catch (ClassNotFoundException e) {
                className = FormOperate.class.getName();
                for (Class<?> known : new Class<?>[] {UnAudit.class, UnSubmit.class, Modify.class}) {
                    className = known.getSimpleName().equalsIgnoreCase(type) ? known.getName() : className;
                }
            }
        }
        AbstractOperate operate = (AbstractOperate) newInstance(className);
        operate.setOperateKey(operateKey);
        operate.setType(type);
        operate.setView(this);
        operate.initialize(op);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = operate.invoke();
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    private JSONObject operation(String operateKey) {
        Object ops = Registry.definition(getEntityId()).get("operations");
        if (ops instanceof JSONObject && ((JSONObject) ops).containsKey(operateKey)) {
            return ((JSONObject) ops).getJSONObject(operateKey);
        }
        if (ops instanceof JSONArray) {
            for (Object o : (JSONArray) ops) {
                if (operateKey.equals(((JSONObject) o).getString("key"))) {
                    return (JSONObject) o;
                }
            }
        }
        JSONObject plain = new JSONObject();
        plain.put("key", operateKey);
        return plain;
    }

    @Override
    public void sendFormAction(IFormView view) {
        Map<String, Object> arg = new LinkedHashMap<>();
        arg.put("pageId", view.getPageId());
        clientProxy.addAction("sendFormAction", arg);
    }

    public ClientViewProxy getClientProxy() {
        return clientProxy;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public List<Map<String, String>> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The view opened for a shown form, by its page id (kept after it closes). */
    public FormView getChild(String pageId) {
        return children.get(pageId);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
