/*
 * Only the single prototype instance is read by the static getters, so objects set on any other
 * Context are never seen through them. Both lookups return null when nothing is registered for the
 * type, or, for named lookups, when the type has no map or the name is absent. A second set for
 * the same class replaces the earlier entry.
 */
package mirevel.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象容器: 每个类型一个实例, 以及每个类型一组按名字登记的实例.
 */
public class Context {
	private static final Context prototype = new Context();
	private final Map<Class, Object> instances = new ConcurrentHashMap<>();
	private final Map<Class, Map<String, ?>> namedInstances = new ConcurrentHashMap<>();

	public static Context getPrototype() {
		return prototype;
	}

	public static <T> T getInstance(Class<T> type) {
		return (T) prototype.instances.get(type);
	}

	public static <T> T getInstance(Class<T> type, String name) {
		Map<String, ?> map = prototype.namedInstances.get(type);
		return map == null ? null : (T) map.get(name);
	}

	public void setInstance(Class type, Object obj) {
		instances.put(type, obj);
	}

	public void setMapInstance(Class type, Map<String, ?> map) {
		namedInstances.put(type, map);
	}
}
