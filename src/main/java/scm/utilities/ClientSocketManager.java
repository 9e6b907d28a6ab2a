package scm.utilities;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import scm.exceptions.TransmissionException;
import scm.transport.ProxyRequest_d;

/**
 * Sends requests to a server socket and stores the content it sends back. Each request is a
 * serialized ProxyRequest_d and each answer one serialized object: the content (byte[]), an
 * acknowledgement, or the Exception the server met. A lost connection is reported as
 * InterruptedException("Connection failed"); the next request connects again.
 */
public class ClientSocketManager {

	private String host;

	private int port;

	private Socket socket = null;

	private ObjectOutputStream out = null;

	private ObjectInputStream in = null;

	public ClientSocketManager(String host, int port) throws Exception {
		this.host = host;
		this.port = port;
		connect();
	}

	// Opens the connection unless one is open
	public synchronized void connect() throws Exception {
		if (socket != null)
			return;
		try {
			socket = new Socket(host, port);
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
		}
		catch (IOException e) {
			shutDownManager();
			throw new InterruptedException("Connection failed");
		}
	}

	public void checkConnection() throws Exception {
		connect();
	}

	public void sendRequest(ProxyRequest_d request) throws Exception {
		exchange(request);
	}

	// Writes the content as SCMFileMgmt.writeFile does, read-only
	public synchronized void retrieveFileAndStore(ProxyRequest_d request, String path, boolean calcCRC) throws Exception {
		byte[] data = (byte[])exchange(request);
		SCMFileMgmt.writeFile(path, data, request.cFileType, request.cCharSet, false);
		if (calcCRC && SCMFileMgmt.calculateCRCValue(new File(path), request.cFileType) != request.cCRC)
			throw new TransmissionException("CRC check failed for " + path);
	}

	public synchronized void sendTerminate() throws Exception {
		ProxyRequest_d request = new ProxyRequest_d(null, null, null, 0, null, false, 0, null);
		request.cTerminate = true;
		exchange(request);
		shutDownManager();
	}

	public synchronized void shutDownManager() throws Exception {
		Socket s = socket;
		socket = null;
		if (s != null)
			s.close();
	}

	private synchronized Object exchange(ProxyRequest_d request) throws Exception {
		connect();
		Object answer;
		try {
			out.writeObject(request);
			out.reset();
			out.flush();
			answer = in.readObject();
		}
		catch (IOException e) {
			shutDownManager();
			throw new InterruptedException("Connection failed");
		}
		if (answer instanceof Exception)
			throw (Exception)answer;
		return answer;
	}
}
