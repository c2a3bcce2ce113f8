// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.servicehelper;

import host.Services;

/** Calls an app's service by name (see host.Services: services.properties). */
public class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(appId, serviceName, methodName, args);
    }
}
