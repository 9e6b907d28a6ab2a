/*
 * Checked exception that carries only a message; getFilesForDirectoryInTime declares it.
 */
package scm.exceptions;

public class DoesNotExistException extends Exception {

	public DoesNotExistException(String message) {
		super(message);
	}
}
