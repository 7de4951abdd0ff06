/*
 * Calls some target on obj with args and returns its result.
 */
package mirevel;

public interface Invoker {
	Object invoke(Object obj, Object[] args) throws Exception;
}
