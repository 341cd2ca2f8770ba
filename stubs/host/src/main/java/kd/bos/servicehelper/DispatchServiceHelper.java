/** Stand-in for the host platform's micro-service dispatcher: calls a registered service object by method name. */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class that serves a service name is read from host-services.properties on the classpath (service name = class
 * name); one instance per service is made with its no-arg constructor, and the named method is invoked with the args.
 */
public class DispatchServiceHelper {

    private static final String REGISTRATION = "host-services.properties";

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        // cloudId and appId are ignored in this stub, which finds a service by its name alone,
        // while the host platform routes the call to the service of that cloud and app.
        Object service = INSTANCES.computeIfAbsent(serviceName, DispatchServiceHelper::createService);
        Object[] params = args == null ? new Object[0] : args;
        Method method = findMethod(service.getClass(), methodName, params);
        try {
            return method.invoke(service, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object createService(String serviceName) {
        Properties registry = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(REGISTRATION)) {
            if (in == null) {
                throw new IllegalStateException(REGISTRATION + " not found on the classpath");
            }
            registry.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRATION, e);
        }
        String className = registry.getProperty(serviceName);
        if (className == null) {
            throw new IllegalStateException("no service registered as " + serviceName + " in " + REGISTRATION);
        }
        try {
            return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + className, e);
        }
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new IllegalStateException("no method " + name + " on " + type.getName() + " for the given arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
