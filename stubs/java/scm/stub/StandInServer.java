// Stand-in for the SCM server, which cannot be had: see stubs/README.md.
package scm.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import scm.exceptions.DoesNotExistException;
import scm.interfaces.Scmd_int;
import scm.interfaces.User_int;
import scm.transport.License_d;
import scm.transport.ProxyRequest_d;
import scm.transport.Reservation_d;
import scm.transport.SoftwareVersion_d;
import scm.utilities.SCMEnv;

/**
 * Stand-in for the SCM server: serves the seed data of stubs/seed over RMI (the Scmd_int bound
 * as "scmd"), reserved content over the transport port, and file versions over the proxy port.
 * The transport and proxy ports speak the same protocol: each request a serialized
 * ProxyRequest_d, each answer one serialized object (the content as byte[], Boolean.TRUE for an
 * update or terminate, or the Exception met).
 */
public class StandInServer implements Scmd_int {

	// Tab-separated rows (String[]) of the seed files
	public Vector users, projectRows, genericRows, versions, releases, crs;

	public HashMap settings = new HashMap();

	// Who holds each checked-out file: "project/generic/path" -> user id
	public HashMap checkouts = new HashMap();

	// Who holds each file checked out locked, the same way
	public HashMap locks = new HashMap();

	// Every logAction text, as "user: text"
	public Vector packageLog = new Vector();

	public File seedDir;

	// Project name -> StandInProject
	HashMap projects = new HashMap();

	private Hashtable reservations = new Hashtable();
	private long nextReservation = 1;
	private static HashMap registries = new HashMap();
	private Vector exported = new Vector();
	private Vector sockets = new Vector();
	private Registry registry;
	private InetAddress address;
	private RMIServerSocketFactory loopback;

	public static void main(String[] args) throws Exception {
		// The settings file is the base; -D values given on the command line win over it
		Properties given = (Properties)System.getProperties().clone();
		SCMEnv.obtainProperties(new File(System.getProperty("scm.root", ".")));
		System.getProperties().putAll(given);
		start(SCMEnv.getRMIPort(), SCMEnv.getTransportPort(),
			Integer.parseInt(SCMEnv.getEnv("scm.proxy.portnumber")));
		System.out.println("Stand-in SCM server running; stop it with Ctrl-C.");
		Thread.currentThread().join();
	}

	public static StandInServer start(int rmiPort, int transportPort, int proxyPort) throws Exception {
		StandInServer server = new StandInServer(new File("stubs/seed"));
		String host = SCMEnv.getEnv("scm.server.host");
		server.address = (host == null) ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
		// The stubs handed to clients must name the loopback host the sockets listen on
		System.setProperty("java.rmi.server.hostname", server.address.getHostName());
		server.loopback = port -> new ServerSocket(port, 50, server.address);
		// A registry cannot be closed for good inside a JVM, so a later start on the port reuses it
		server.registry = (Registry)registries.get(Integer.valueOf(rmiPort));
		if (server.registry == null) {
			server.registry = LocateRegistry.createRegistry(rmiPort, null, server.loopback);
			registries.put(Integer.valueOf(rmiPort), server.registry);
		}
		server.registry.rebind("scmd", server.export(server));
		server.listen(transportPort);
		server.listen(proxyPort);
		System.out.println("Stand-in SCM server on " + server.address.getHostName() + ": rmi " + rmiPort +
			", transport " + transportPort + ", proxy " + proxyPort);
		return server;
	}

	public StandInServer(File seedDir) throws Exception {
		this.seedDir = seedDir;
		users = rows("users.txt");
		projectRows = rows("projects.txt");
		genericRows = rows("generics.txt");
		versions = rows("versions.txt");
		releases = rows("releases.txt");
		crs = rows("crs.txt");
		Vector server = rows("server.txt");
		for (int i = 0; i < server.size(); i++)
			settings.put(((String[])server.get(i))[0], ((String[])server.get(i))[1]);
		for (int i = 0; i < projectRows.size(); i++) {
			String[] row = (String[])projectRows.get(i);
			projects.put(row[0], new StandInProject(this, row));
		}
	}

	public synchronized void stop() throws Exception {
		registry.unbind("scmd");
		for (int i = 0; i < exported.size(); i++)
			UnicastRemoteObject.unexportObject((Remote)exported.get(i), true);
		exported.clear();
		Object[] open = sockets.toArray();
		for (int i = 0; i < open.length; i++)
			((java.io.Closeable)open[i]).close();
	}

	// Exports the object (once) on the loopback socket factory, so it can be handed to clients
	synchronized Remote export(Remote obj) throws RemoteException {
		if (!exported.contains(obj)) {
			UnicastRemoteObject.exportObject(obj, 0, null, loopback);
			exported.add(obj);
		}
		return obj;
	}

	public User_int login(String userId, String password) throws RemoteException, Exception {
		String[] user = user(userId);
		if (user == null || !user[1].equals(password))
			throw new Exception("Login refused: wrong user name or password for \"" + userId + "\"");
		StandInUser session = new StandInUser(this, user);
		export(session);
		return session;
	}

	public SoftwareVersion_d getSoftwareVersion() {
		SoftwareVersion_d v = new SoftwareVersion_d();
		v.m_softwareVerNo = (String)settings.get("software");
		v.m_databaseVerNo = (String)settings.get("database");
		v.m_AdditionalInfo = (String)settings.get("info");
		v.m_SupportMailId = (String)settings.get("support");
		v.m_ContactInfo = (String)settings.get("contact");
		return v;
	}

	// The licence server stand-in refuses every request
	public License_d getLicenseData() throws Exception {
		throw new Exception("Licence refused: the stand-in holds no licence");
	}

	String[] user(String userId) {
		for (int i = 0; i < users.size(); i++)
			if (((String[])users.get(i))[0].equals(userId))
				return (String[])users.get(i);
		return null;
	}

	// Rows of a seed table that begin with the project and generic
	Vector select(Vector table, String project, String generic) {
		Vector result = new Vector();
		for (int i = 0; i < table.size(); i++) {
			String[] row = (String[])table.get(i);
			if (row[0].equals(project) && row[1].equals(generic))
				result.add(row);
		}
		return result;
	}

	// The content of a version row of versions.txt
	byte[] content(String[] version) throws IOException {
		return Files.readAllBytes(contentFile(version).toPath());
	}

	File contentFile(String[] version) {
		return new File(seedDir, "files/" + version[0] + "/" + version[1] + "/" + version[5] + "@" + version[3]);
	}

	File packageFile() {
		return new File(seedDir, "packages.xml");
	}

	int reservationSize() {
		return Integer.parseInt((String)settings.get("reservation.size"));
	}

	synchronized Reservation_d reserve(byte[] data, long crc) {
		Reservation_d r = new Reservation_d(nextReservation++);
		r.cCRC = crc;
		reservations.put(Long.valueOf(r.cReservationId), data);
		return r;
	}

	private Vector rows(String name) throws IOException {
		Vector rows = new Vector();
		BufferedReader in = new BufferedReader(new FileReader(new File(seedDir, name)));
		String line;
		while ((line = in.readLine()) != null)
			if (line.length() > 0 && !line.startsWith("#"))
				rows.add(line.split("\t"));
		in.close();
		return rows;
	}

	private void listen(int port) throws IOException {
		final ServerSocket listener = new ServerSocket(port, 50, address);
		sockets.add(listener);
		new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					Socket s = listener.accept();
					sockets.add(s);
					new Thread(() -> serve(s)).start();
				}
				catch (IOException e) {
				}
			}
		}).start();
	}

	private void serve(Socket s) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				ProxyRequest_d request = (ProxyRequest_d)in.readObject();
				Object answer = Boolean.TRUE;
				if (request.cUpdateOnly)
					System.out.println("Stand-in proxy: update of " + request.cFullPath + "/" + request.cFile + " " + request.cVersion);
				else if (!request.cTerminate) {
					try {
						answer = requestedContent(request);
					}
					catch (Exception e) {
						answer = e;
					}
				}
				out.writeObject(answer);
				out.reset();
				out.flush();
				if (request.cTerminate)
					break;
			}
		}
		catch (Exception e) {
			// The client went away
		}
		try {
			s.close();
		}
		catch (IOException e) {
		}
		sockets.remove(s);
	}

	// By reservation, else by "project/generic/dir/path" + file + version (the file's name then or now)
	private byte[] requestedContent(ProxyRequest_d request) throws Exception {
		if (request.cReservation != null) {
			byte[] data = (byte[])reservations.get(Long.valueOf(request.cReservation.cReservationId));
			if (data == null)
				throw new DoesNotExistException("No reservation " + request.cReservation.cReservationId);
			return data;
		}
		String[] where = request.cFullPath.split("/", 3);
		String path = (where.length < 3 || where[2].length() == 0) ? request.cFile : where[2] + "/" + request.cFile;
		Vector rows = select(versions, where[0], where[1]);
		for (int i = 0; i < rows.size(); i++) {
			String[] row = (String[])rows.get(i);
			if (row[3].equals(request.cVersion) && (row[5].equals(path) || row[2].equals(path)))
				return content(row);
		}
		throw new DoesNotExistException("No version " + request.cVersion + " of " + request.cFullPath + "/" + request.cFile);
	}
}
