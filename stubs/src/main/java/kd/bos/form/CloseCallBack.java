// Host stand-in: who is told when a child form closes: a plug-in (given as the plug-in object or
// by its name, i.e. its class name) or an ICloseCallBack, and the action id it receives.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    /** The plug-in object given, or null when the callback names its plug-in. */
    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
