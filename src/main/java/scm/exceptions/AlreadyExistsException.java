/*
 * Checked exception that carries only a message; writeForEdit catches it before overwriting.
 */
package scm.exceptions;

public class AlreadyExistsException extends Exception {

	public AlreadyExistsException(String message) {
		super(message);
	}
}
