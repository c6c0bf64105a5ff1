// Host stand-in: calls to other apps' services; each call is recorded and answered by the run's
// reply for "cloud/app/service.method" (standin.Remote).
package kd.bos.servicehelper;

import standin.Remote;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        return Remote.call(cloudId + "/" + appId + "/" + serviceName + "." + methodName, params);
    }

    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return (T) Remote.call("bos/" + appId + "/" + serviceName + "." + methodName, params);
    }
}
