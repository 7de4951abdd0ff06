/*
 * A test handler that attaches to the mirevel logger when constructed and keeps only each record's
 * message. Log has already formatted that text, so assertions compare the final strings. close
 * must be called to detach it.
 */
package mirevel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** 测试用: 记下写到 "mirevel" logger 的信息, 直到 close */
public class LoggedMessages extends Handler {
	public final List<String> messages = new ArrayList<>();

	public LoggedMessages() {
		Logger.getLogger("mirevel").addHandler(this);
	}

	public boolean startingWith(String prefix) {
		return messages.stream().anyMatch(m -> m.startsWith(prefix));
	}

	public void publish(LogRecord r) {
		messages.add(r.getMessage());
	}

	public void flush() {
	}

	public void close() {
		Logger.getLogger("mirevel").removeHandler(this);
	}
}
