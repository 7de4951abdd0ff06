/*
 * Supplies Invokers that forward each call to the given Method through reflection.
 */
package mirevel.compiler;

import java.lang.reflect.Method;

import mirevel.Invoker;

public class InvokerFactory {
	public Invoker getInvoker(Method m) {
		return (obj, args) -> m.invoke(obj, args);
	}
}
