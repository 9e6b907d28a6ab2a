package scm.utilities;

import scm.exceptions.ServerConnectionException;
import scm.interfaces.Scmd_int;
import scm.transport.ProxyRequest_d;
import scm.transport.Reservation_d;

/**
 * Fetches reserved content from the server's transport socket (scm.server.host at
 * SCMEnv.getTransportPort()), one connection per file, so extract workers can share a manager.
 */
public class ScmClientReservationManager {

	private String host;

	private int port;

	private ScmClientReservationManager(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public static ScmClientReservationManager getInstance(Scmd_int server) throws ServerConnectionException {
		ScmClientReservationManager manager =
			new ScmClientReservationManager(SCMEnv.getEnv("scm.server.host"), SCMEnv.getTransportPort());
		try {
			new ClientSocketManager(manager.host, manager.port).shutDownManager();
		}
		catch (Exception e) {
			throw new ServerConnectionException("Failed to connect to the server's transport port " + manager.port);
		}
		return manager;
	}

	public void retrieveFileAndStore(Reservation_d reservation, String path, int fileType, String charSet,
			boolean convertEOLs, boolean calcCRC) throws Exception {
		ClientSocketManager connection = new ClientSocketManager(host, port);
		try {
			connection.retrieveFileAndStore(new ProxyRequest_d(null, null, null, fileType, charSet, convertEOLs,
				reservation.cCRC, reservation), path, calcCRC);
		}
		finally {
			connection.shutDownManager();
		}
	}
}
