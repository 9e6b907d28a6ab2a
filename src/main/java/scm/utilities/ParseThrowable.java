package scm.utilities;

/**
 * Makes an exception's message fit to show to a user.
 */
public class ParseThrowable {

	/**
	 * The message of the innermost cause, without the exception class names that RMI puts in
	 * front of it; the class name when there is no message.
	 */
	public static String tidyExceptionMessage(Exception e) {
		Throwable t = e;
		while (t.getCause() != null)
			t = t.getCause();
		String message = t.getMessage();
		if (message == null)
			return t.getClass().getName();
		int colon = message.lastIndexOf("Exception: ");
		if (colon >= 0)
			message = message.substring(colon + "Exception: ".length());
		return message.trim();
	}
}
