package scm.interfaces;

/**
 * Told when the user asks a running task to stop.
 */
public interface UserSignal_int {

	public void stopSignalled();
}
