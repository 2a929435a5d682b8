/*
 * Checked exception carrying only a message; it adds no fields.
 */
package si.valrinia.POS_local.entry;

public class UnknownAccountException extends Exception {
	public UnknownAccountException(String message) {
		super(message);
	}
}
