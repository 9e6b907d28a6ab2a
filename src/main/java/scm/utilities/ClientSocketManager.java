package scm.utilities;

import scm.transport.ProxyRequest_d;

/**
 * Sends requests to a server socket and stores the content it sends back.
 */
public class ClientSocketManager {

	public ClientSocketManager(String host, int port) throws Exception {
	}

	public void connect() throws Exception {
	}

	public void checkConnection() throws Exception {
	}

	public void sendRequest(ProxyRequest_d request) throws Exception {
	}

	public void retrieveFileAndStore(ProxyRequest_d request, String path, boolean calcCRC) throws Exception {
	}

	public void sendTerminate() throws Exception {
	}

	public void shutDownManager() throws Exception {
	}
}
