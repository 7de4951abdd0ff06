/*
 * A single shared JEXL engine is used for everything. parseExp compiles text once, and getExpValue
 * evaluates the result against an empty variable context. The typed overload then converts the
 * result, while getValue converts plain strings without any evaluation. JEXL runtime failures are
 * rethrown as TdExprException carrying the expression.
 */
package mirevel.engine.context;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Primitives;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

import mirevel.expr.functions.TdExprException;

/**
 * 表达式 (JEXL) 的解析与取值.
 */
public class Msg {
	private static final JexlEngine jexl = new JexlBuilder().create();
	/**
	 * Converts any Number to each boxed numeric type; for example, 1+2 evaluates to Integer 3, and
	 * asking for Long applies longValue to give 3L.
	 */
	private static final ImmutableMap<Class, Function<Number, Object>> numbers = ImmutableMap
			.<Class, Function<Number, Object>> builder()
			.put(Integer.class, Number::intValue).put(Long.class, Number::longValue)
			.put(Double.class, Number::doubleValue).put(Float.class, Number::floatValue)
			.put(Short.class, Number::shortValue).put(Byte.class, Number::byteValue).build();
	/**
	 * String parsers for each boxed type: the numeric ones throw NumberFormatException on bad
	 * text, and Boolean.valueOf gives false for anything other than true in any case.
	 */
	private static final ImmutableMap<Class, Function<String, Object>> parsers = ImmutableMap
			.<Class, Function<String, Object>> builder()
			.put(Integer.class, Integer::valueOf).put(Long.class, Long::valueOf)
			.put(Double.class, Double::valueOf).put(Float.class, Float::valueOf)
			.put(Short.class, Short::valueOf).put(Byte.class, Byte::valueOf)
			.put(Boolean.class, Boolean::valueOf).build();

	public static Object parseExp(String exp) {
		try {
			// A syntax error such as in "1 +" surfaces here, at parse time, not at evaluation.
			return jexl.createExpression(exp);
		} catch (RuntimeException e) {
			throw new TdExprException("表达式解析失败:" + exp, e);
		}
	}

	/** 值类型参数转换为数字或布尔类型, 其他类型仍是字符串 */
	public static <T> T getValue(String value, Class<T> type) {
		// Primitives.wrap turns int into Integer, so primitive and boxed targets share a parser;
		// types without one, such as String, keep the raw text, for example ("42", int.class)
		// gives Integer 42.
		Function<String, Object> parser = parsers.get(Primitives.wrap(type));
		return (T) (parser == null ? value : parser.apply(value));
	}

	public static Object getExpValue(Object expr) {
		try {
			// A fresh, empty MapContext each time means evaluations share no variables or state.
			return ((JexlExpression) expr).evaluate(new MapContext());
		} catch (RuntimeException e) {
			throw new TdExprException("表达式取值失败:" + expr, e);
		}
	}

	public static <T> T getExpValue(Object expr, Class<T> type) {
		Object v = getExpValue(expr);
		Class<?> t = Primitives.wrap(type);
		// Checked in this order: null or an instance of the wrapped type is returned as it is, any
		// value becomes a String through toString, and a Number is converted to another numeric
		// box; for example, 'a' asked for as Integer is a String, not a Number, so it reaches the
		// throw.
		if (v == null || t.isInstance(v))
			return (T) v;
		if (t == String.class)
			return (T) v.toString();
		if (v instanceof Number && numbers.containsKey(t))
			return (T) numbers.get(t).apply((Number) v);
		throw new TdExprException("表达式" + expr + "的值" + v + "不能转换为" + type.getName(), null);
	}
}
