/*
 * Carries a title and a list of messages; formatErrors puts the title first, then each message on
 * its own line.
 */
package mirevel.exception;

import java.util.List;

public class ErrorsException extends Exception {
	private final List<String> messages;

	public ErrorsException(String title, List<String> messages) {
		super(title);
		this.messages = messages;
	}

	public String formatErrors() {
		return getMessage() + "\n" + String.join("\n", messages);
	}
}
