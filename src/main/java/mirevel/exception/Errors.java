/*
 * Sources nest with " > ", so withSource("A").withSource("B") prefixes each message with "[A > B]
 * ", while the root adds no prefix. toException copies the list, so messages added later do not
 * change an exception that was already built.
 */
package mirevel.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * 收集错误信息; withSource 得到共用同一列表的视图, 其添加的每条信息前都带上来源.
 */
public class Errors {
	private final List<String> messages;
	private final String source;

	public Errors() {
		this(new ArrayList<>(), null);
	}

	private Errors(List<String> messages, String source) {
		this.messages = messages;
		this.source = source;
	}

	public Errors withSource(String source) {
		return new Errors(messages, this.source == null ? source : this.source + " > " + source);
	}

	public void addMessage(String fmt, Object... args) {
		addMessage(null, fmt, args);
	}

	public void addMessage(Throwable e, String fmt, Object... args) {
		// A throwable is appended through its toString after " : ", for example "[x] msg :
		// java.lang.Exception: boom".
		messages.add((source == null ? "" : "[" + source + "] ") + String.format(fmt, args)
				+ (e == null ? "" : " : " + e));
	}

	public boolean hasErrors() {
		return !messages.isEmpty();
	}

	public ErrorsException toException() {
		return toException("错误");
	}

	public ErrorsException toException(String title) {
		return new ErrorsException(title, new ArrayList<>(messages));
	}
}
