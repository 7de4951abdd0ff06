/*
 * Both overloads forward to Log.error; the second also attaches the throwable to the log record.
 */
package mirevel.engine.context;

/**
 * 报告原子函数调用中的错误, 不中断调用.
 */
public class Err {
	public static void addError(String fmt, Object... args) {
		Log.error(fmt, args);
	}

	public static void addError(Throwable e, String fmt, Object... args) {
		Log.error(e, fmt, args);
	}
}
