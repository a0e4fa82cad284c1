/*
 * Stand-in for the host platform: the platform's services by their interface. The stand-in's
 * services are registered here; others may be added with register.
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.param.service.IParameterHelperService;
import kd.bos.permission.api.PermissionService;

public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(IParameterHelperService.class, new IParameterHelperService() {
        });
        register(PermissionService.class, new PermissionService() {
        });
    }

    private ServiceFactory() {
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalStateException("No service registered for " + type.getName());
        }
        return type.cast(service);
    }
}
