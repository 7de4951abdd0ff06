/*
 * Logging interface handed to modules; PluginLoader registers one that forwards to Log.
 */
package mirevel.log;

public interface ILog {
	void info(String fmt, Object... args);

	void error(String fmt, Object... args);
}
