/*
 * Looks up a hidden platform service and its flashlight switch method through reflection, once,
 * when the class loads. Any failure in that chain leaves both fields null, including a missing
 * class, a null binder or a linkage error. invoke runs a reflected method and turns any exception
 * into a null result.
 */
package camera;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * The old hardware service's flashlight switch; both fields are null where the platform has none.
 */
public final class ReflectionHelper {

    public static final Object service;
    public static final Method setEnabledMethod;

    static {
        Object found = null;
        Method method = null;
        try {
            Object binder = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, "hardware");
            found = Class.forName("android.os.IHardwareService$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, binder);
            method = found.getClass().getMethod("setFlashlightEnabled", boolean.class);
        } catch (Exception | LinkageError e) {
            found = null;
            method = null;
        }
        service = found;
        setEnabledMethod = method;
    }

    /**
     * A null result can mean the method returns nothing or that the call threw; a caller cannot
     * tell these apart.
     */
    public static Object invoke(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            return null;
        }
    }
}
