// Host stand-in: calls to other apps' services; each call is recorded and answered by the run's
// reply for "cloud/app/service.method" (standin.Remote). The form service's closeCallBack is the
// host's own: the callback runs on the open page it names and that page's new client actions come back.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBackWraper;
import kd.bos.mvc.form.FormView;
import standin.Remote;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        return Remote.call(cloudId + "/" + appId + "/" + serviceName + "." + methodName, params);
    }

    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        Object reply = Remote.call("bos/" + appId + "/" + serviceName + "." + methodName, params);
        if ("FormService".equals(serviceName) && "closeCallBack".equals(methodName)) {
            return (T) closeCallBack((CloseCallBackWraper) params[0]);
        }
        return (T) reply;
    }

    private static List<Object> closeCallBack(CloseCallBackWraper wraper) {
        FormView page = FormView.page(wraper.getPageId());
        List<Object> sent = new ArrayList<>();
        if (page != null) {
            List<Map<String, Object>> actions = page.getClientProxy().getActions();
            int before = actions.size();
            page.closedCallBack(wraper.getCloseCallBack(), wraper.getReturnData());
            sent.addAll(actions.subList(before, actions.size()));
            actions.subList(before, actions.size()).clear();
        }
        return sent;
    }
}
