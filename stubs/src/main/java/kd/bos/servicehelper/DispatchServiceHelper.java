// Stand-in of the host API (kd.bos): calls a service of an application, found in bizservices.properties.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class DispatchServiceHelper {
    private static Properties services;

    private static synchronized Properties services() {
        if (services == null) {
            services = new Properties();
            try {
                for (String name : new String[]{"bizservices.properties", "stubs/bizservices.properties"}) {
                    Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources(name);
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream()) {
                            services.load(in);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return services;
    }

    /**
     * The stub finds the class named under cloudId.appId.serviceName in bizservices.properties,
     * creates an instance and calls the first public method with a matching name and parameter
     * count, all in this process, whereas the host platform dispatches the call to the named
     * application's service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        String key = cloudId + "." + appId + "." + serviceName;
        String className = services().getProperty(key);
        if (className == null) {
            throw new IllegalStateException("No service " + key + " in bizservices.properties");
        }
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), paras);
                }
            }
            throw new IllegalStateException("Service " + key + " has no method " + methodName + " of " + paras.length + " parameters");
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
