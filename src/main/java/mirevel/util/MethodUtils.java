package mirevel.util;

import java.lang.reflect.Method;

public class MethodUtils {
	/**
	 * 类 c 中属性 name (不分大小写) 的 public set 方法, 其唯一参数类型为 paramType; 没有则为 null.
	 */
	public static Method getSetter(String name, Class paramType, Class c) {
		// Inherited public methods count; the parameter type must match exactly, so int does not
		// match Integer.
		for (Method m : c.getMethods()) {
			if (m.getName().equalsIgnoreCase("set" + name) && m.getParameterCount() == 1
					&& m.getParameterTypes()[0] == paramType)
				return m;
		}
		return null;
	}
}
