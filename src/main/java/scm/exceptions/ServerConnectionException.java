/*
 * Checked exception that carries nothing but its message.
 */
package scm.exceptions;

public class ServerConnectionException extends Exception {

	public ServerConnectionException(String message) {
		super(message);
	}
}
