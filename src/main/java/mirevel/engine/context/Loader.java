/*
 * Loads and initialises the named class through the current thread's context class loader.
 */
package mirevel.engine.context;

public class Loader {
	public static Class loadClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
	}
}
