/*
 * Checks how settings are loaded from etc/scm.properties under an install root into system
 * properties and read back through getEnv. Each test works on its own layer of system properties,
 * which is dropped afterwards.
 */
package scm.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * getEnv caches for the whole JVM, so these tests use keys of their own, and the port defaults
 * are read from a copy of SCMEnv in its own class loader.
 */
public class SCMEnvTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Properties saved;

	@Before
	public void layerSystemProperties() {
		saved = System.getProperties();
		// The new Properties take the saved set as defaults, so reads still see the originals
		// while every setProperty lands in the layer and vanishes when the saved set is restored.
		System.setProperties(new Properties(saved));
	}

	@After
	public void restoreSystemProperties() {
		System.setProperties(saved);
	}

	@Test
	public void obtainPropertiesReadsTheInstallRootFile() throws Exception {
		File etc = tmp.newFolder("etc");
		// Each entry is a key, a tab and a value; the backslashes in the root come through
		// unchanged, and getEnv trims the blanks around the port.
		Files.writeString(new File(etc, "scm.properties").toPath(),
				"scm.root\tC:\\scm\\root\nscm.dtest.port\t 4242 \n");
		SCMEnv.obtainProperties(tmp.getRoot());
		assertEquals("C:\\scm\\root", System.getProperty("scm.root"));
		assertEquals("4242", SCMEnv.getEnv("scm.dtest.port"));
		assertNotNull(System.getProperty("java.version"));
	}

	@Test
	public void scmRootGivenOnTheCommandLineOnlyIsKept() throws Exception {
		File etc = tmp.newFolder("etc");
		Files.writeString(new File(etc, "scm.properties").toPath(), "scm.dtest.host\tlocalhost\n");
		System.setProperty("scm.root", "/given/root");
		SCMEnv.obtainProperties(tmp.getRoot());
		assertEquals("/given/root", System.getProperty("scm.root"));
	}

	@Test
	public void getEnvMapsOldNamesTrimsAndCaches() {
		System.setProperty("scm.dtest_old", " v1 ");
		System.setProperty("SCM_DTEST_RAW", "v2");
		// SCM_DTEST_OLD is answered from scm.dtest_old, trimmed, while SCM_DTEST_RAW, with no
		// lower-case form set, is read under its own name.
		assertEquals("v1", SCMEnv.getEnv("SCM_DTEST_OLD"));
		assertEquals("v2", SCMEnv.getEnv("SCM_DTEST_RAW"));
		assertNull(SCMEnv.getEnv("scm.dtest.none"));
		System.setProperty("scm.dtest_old", "changed");
		System.setProperty("scm.dtest.none", "late");
		// Both a value and a miss are cached on first read, so later property changes go unseen
		// until setEnv replaces the entry.
		assertEquals("v1", SCMEnv.getEnv("SCM_DTEST_OLD"));
		assertNull(SCMEnv.getEnv("scm.dtest.none"));
		SCMEnv.setEnv("scm.dtest.none", "set");
		assertEquals("set", SCMEnv.getEnv("scm.dtest.none"));
		// a deprecated short SSL name wins over the full one
		System.setProperty("ssl.dtest", "short");
		System.setProperty("scm.ssl.dtest", "full");
		System.setProperty("scm.ssl.dtest2", "full");
		// The short ssl.dtest wins when both forms are set; scm.ssl.dtest2 has no short form, so
		// the full one is used.
		assertEquals("short", SCMEnv.getEnv("scm.ssl.dtest"));
		assertEquals("full", SCMEnv.getEnv("scm.ssl.dtest2"));
	}

	private static Object call(Properties props, String method) throws Exception {
		System.setProperties(props);
		URL classes = SCMEnv.class.getProtectionDomain().getCodeSource().getLocation();
		// With no parent loader, the class is loaded afresh from SCMEnv's own code location, so
		// its static state starts empty for each call.
		try (URLClassLoader fresh = new URLClassLoader(new URL[] { classes }, null)) {
			return fresh.loadClass(SCMEnv.class.getName()).getMethod(method).invoke(null);
		}
	}

	/** The system properties without any scm.* setting. */
	private Properties withoutScm() {
		Properties p = new Properties();
		for (String k : saved.stringPropertyNames())
			if (!k.startsWith("scm."))
				p.setProperty(k, saved.getProperty(k));
		return p;
	}

	@Test
	public void portsAndIntervalDefaults() throws Exception {
		Properties none = withoutScm();
		assertEquals(0, call(none, "getRMIPort"));
		assertEquals(1101, call(none, "getTransportPort"));
		assertEquals(12, call(none, "getCleanupInterval"));
		Properties set = withoutScm();
		set.setProperty("scm.rmi.portnumber", " 2000 ");
		set.setProperty("scm.transport.portnumber", "3000");
		set.setProperty("scm.reservations.cleanup_interval", "0");
		assertEquals(2000, call(set, "getRMIPort"));
		assertEquals(3000, call(set, "getTransportPort"));
		// An interval of 0 falls back to the default 12, while 5 is taken; the blanks around 2000
		// above are trimmed before parsing.
		assertEquals(12, call(set, "getCleanupInterval"));
		set.setProperty("scm.reservations.cleanup_interval", "5");
		assertEquals(5, call(set, "getCleanupInterval"));
	}
}
