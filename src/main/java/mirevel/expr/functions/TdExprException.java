/*
 * Unchecked exception for failures in parsing or evaluating expressions; it keeps the cause.
 */
package mirevel.expr.functions;

public class TdExprException extends RuntimeException {
	public TdExprException(String message, Throwable cause) {
		super(message, cause);
	}
}
