/*
 * Fetches file versions through the client-to-proxy manager from a server started before each
 * test. It checks that the written file matches the version's bytes, that a wrong CRC is refused,
 * and that a lost connection fails until a new server is started. Each test logs in through the
 * RMI registry, opens project Alpha and finds logo.bin in its docs directory. The proxy manager is
 * shut down before the server starts and after each test, so no connection carries over between
 * tests.
 */
package scm.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scm.exceptions.TransmissionException;
import scm.interfaces.Project_int;
import scm.interfaces.Scmd_int;
import scm.proxy.ClientToProxyManager;
import scm.stub.StandInServer;
import scm.transport.CurrentFile_d;
import scm.transport.FileDescriptor_d;

/**
 * File versions fetched over the stand-in's proxy port.
 */
public class ClientSocketManagerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private StandInServer server;

	private Project_int alpha;

	private String host;

	@Before
	public void startServer() throws Exception {
		ClientToProxyManager.shutDown();
		SCMEnv.obtainProperties(new File("."));
		host = SCMEnv.getEnv("scm.server.host");
		// The first port hosts the RMI registry looked up on the next line, and the third is the
		// proxy port the tests connect to.
		server = StandInServer.start(24099, 24101, 24102);
		Scmd_int scmd = (Scmd_int)LocateRegistry.getRegistry(host, 24099).lookup("scmd");
		alpha = scmd.login("alice", "alice123").getProject("Alpha", null);
	}

	@After
	public void stopServer() throws Exception {
		ClientToProxyManager.shutDown();
		server.stop();
	}

	private FileDescriptor_d docsFile(String name) throws Exception {
		Vector files = alpha.getFilesForDirectory(SCMFileMgmt.getDirectoryElements("docs"), "main", false);
		for (int i = 0; i < files.size(); i++)
			if (((FileDescriptor_d)files.get(i)).cFile.equals(name))
				return (FileDescriptor_d)files.get(i);
		throw new AssertionError(name);
	}

	@Test
	public void proxyDeliversVersionAndChecksCRC() throws Exception {
		CurrentFile_d cf = alpha.getVersionSource(docsFile("logo.bin"), "1");
		// The descriptor handed to the proxy is given the version just fetched, so the delivered
		// bytes can be compared with cData.
		cf.cFileDesc.cVers = cf.cVersion;
		ClientToProxyManager proxy = ClientToProxyManager.getInstance(host, 24102);
		File out = new File(dir.getRoot(), "logo.bin");
		proxy.getFile(cf.cFileDesc, null, out.getPath(), true);
		assertArrayEquals(cf.cData, Files.readAllBytes(out.toPath()));

		// Raising the stored CRC by one makes it disagree with the delivered bytes, so getFile
		// must throw TransmissionException.
		cf.cFileDesc.cCRC++;
		try {
			proxy.getFile(cf.cFileDesc, null, new File(dir.getRoot(), "bad.bin").getPath(), true);
			fail("CRC mismatch accepted");
		}
		catch (TransmissionException e) {
		}
	}

	@Test
	public void lostConnectionFailsThenReconnects() throws Exception {
		CurrentFile_d cf = alpha.getVersionSource(docsFile("logo.bin"), "2");
		cf.cFileDesc.cVers = cf.cVersion;
		ClientToProxyManager proxy = ClientToProxyManager.getInstance(host, 24102);
		// The server is stopped after the manager was obtained, so getFile must fail with an
		// InterruptedException whose message is Connection failed.
		server.stop();
		try {
			proxy.getFile(cf.cFileDesc, null, new File(dir.getRoot(), "a.bin").getPath(), false);
			fail("no failure on a lost connection");
		}
		catch (InterruptedException e) {
			assertEquals("Connection failed", e.getMessage());
		}
		server = StandInServer.start(24099, 24101, 24102);
		File out = new File(dir.getRoot(), "b.bin");
		ClientToProxyManager.getInstance(host, 24102).getFile(cf.cFileDesc, null, out.getPath(), true);
		assertArrayEquals(cf.cData, Files.readAllBytes(out.toPath()));
	}
}
