/*
 * Only index zero is read, so Map<K,V> gives K; a wildcard or type variable argument is returned
 * as it is, not resolved.
 */
package mirevel.type;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeUtils {
	/**
	 * 参数化类型的第一个类型参数, 如 Supplier&lt;Integer&gt; 得 Integer; 原始类型得 Object.
	 */
	public static Type getActualTypeForFirstTypeVariable(Type type) {
		if (type instanceof ParameterizedType)
			return ((ParameterizedType) type).getActualTypeArguments()[0];
		return Object.class;
	}
}
