/*
 * Stand-in for the host platform: the platform's internal services by their interface, from the
 * same registry as ServiceFactory.
 */
package kd.bos.service;

public final class ServiceSvcFactory {

    private ServiceSvcFactory() {
    }

    public static Object getService(Class<?> type) {
        return ServiceFactory.getService(type);
    }
}
