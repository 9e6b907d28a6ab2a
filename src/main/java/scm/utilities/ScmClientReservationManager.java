package scm.utilities;

import scm.exceptions.ServerConnectionException;
import scm.interfaces.Scmd_int;
import scm.transport.Reservation_d;

/**
 * Fetches reserved content from the server's transport socket.
 */
public class ScmClientReservationManager {

	public static ScmClientReservationManager getInstance(Scmd_int server) throws ServerConnectionException {
		return null;
	}

	public void retrieveFileAndStore(Reservation_d reservation, String path, int fileType, String charSet,
			boolean convertEOLs, boolean calcCRC) throws Exception {
	}
}
