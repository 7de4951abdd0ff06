/*
 * Each message is formatted with String.format before it reaches the logger, so a format string
 * that does not match its arguments throws before anything is written. error passes its throwable,
 * which may be null, with the record.
 */
package mirevel.engine.context;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 引擎日志, 写到 java.util.logging 的 "mirevel" logger.
 */
public class Log {
	private static final Logger logger = Logger.getLogger("mirevel");

	public static void info(String fmt, Object... args) {
		logger.info(String.format(fmt, args));
	}

	public static void error(String fmt, Object... args) {
		error(null, fmt, args);
	}

	public static void error(Throwable e, String fmt, Object... args) {
		logger.log(Level.SEVERE, String.format(fmt, args), e);
	}
}
