/*
 * Checked exception that carries nothing but its message.
 */
package scm.exceptions;

public class TransmissionException extends Exception {

	public TransmissionException(String message) {
		super(message);
	}
}
