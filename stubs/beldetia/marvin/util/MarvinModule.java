/*
 * Stand-in for the host's loader of separately shipped modules (such as the chart module):
 * a module is a class of this package, found by its name. Not this project's code.
 */
package beldetia.marvin.util;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class MarvinModule {

    /** The module of that name, or null when there is none. */
    public static Object load(String name, Object param) {
        try {
            return Class.forName(MarvinModule.class.getPackageName() + "." + name)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** Calls the module's function named by the first element with the rest as arguments. */
    public Object modfunc(Object[] args) {
        for (Method m : getClass().getMethods()) {
            if (m.getName().equals(args[0]) && m.getParameterCount() == args.length - 1) {
                try {
                    return m.invoke(this, java.util.Arrays.copyOfRange(args, 1, args.length));
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalArgumentException("Module function failed: " + args[0], e);
                }
            }
        }
        throw new IllegalArgumentException("No such module function: " + args[0]);
    }

    /** The component that shows the module. */
    public abstract Component getComponent();
}
