package scm;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

import javax.swing.SwingUtilities;

import scm.interfaces.Scmd_int;
import scm.interfaces.User_int;
import scm.presentation.ScmMainDisplay;
import scm.presentation.ScmMainProjBar;
import scm.presentation.ScmTreeComponent;
import scm.presentation.common.ScmDialog;
import scm.transport.Pref_d;
import scm.utilities.CommandLinePwd;
import scm.utilities.ParseThrowable;
import scm.utilities.SCMEnv;
import scm.utilities.ScmCompManager;

/**
 * The SCM client's start: reads the settings (etc/scm.properties under the install root), asks
 * for the password, logs in to the server found in the RMI registry and shows the main window.
 */
public class Scm {

	private static String serverName;

	private static int serverPort;

	public static String getServerName() {
		return serverName;
	}

	public static int getServerPort() {
		return serverPort;
	}

	public static void main(String[] args) {
		// The settings file is the base; -D values given on the command line win over it.
		Properties given = (Properties)System.getProperties().clone();
		SCMEnv.obtainProperties(new File(SCMEnv.obtainRootFromClasspath()));
		System.getProperties().putAll(given);
		String user = SCMEnv.getEnv("scm.user");
		System.out.println("User: " + user);
		try {
			start(user, CommandLinePwd.readPassword());
		}
		catch (Exception e) {
			String message = "Login of " + user + " at " + serverName + ":" + serverPort + " failed: "
				+ ParseThrowable.tidyExceptionMessage(e);
			System.err.println(message);
			ScmDialog.showError(null, message);
			System.exit(1);
		}
	}

	/**
	 * Logs in to the server the settings name, registers the client's components and shows the
	 * main window, which it returns.
	 */
	public static ScmMainDisplay start(String user, String password) throws Exception {
		serverName = SCMEnv.getEnv("scm.server.host");
		serverPort = SCMEnv.getRMIPort();
		Scmd_int scmd = (Scmd_int)LocateRegistry.getRegistry(serverName, serverPort).lookup("scmd");
		User_int userInt = scmd.login(user, password);
		Pref_d prefs = new Pref_d();
		prefs.cUseProxy = "true".equals(SCMEnv.getEnv("scm.proxy.use"));
		prefs.cProxyHost = SCMEnv.getEnv("scm.proxy.host");
		prefs.cProxyPort = SCMEnv.getEnv("scm.proxy.portnumber");
		ScmCompManager.register(8, scmd);
		ScmCompManager.register(1, userInt);
		ScmCompManager.register(11, prefs);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ScmCompManager.register(4, new ScmMainProjBar());
				ScmCompManager.register(2, new ScmTreeComponent());
				ScmMainDisplay display = new ScmMainDisplay();
				ScmCompManager.register(9, display);
				display.buildDisplay();
			}
		});
		return (ScmMainDisplay)ScmCompManager.locate(9);
	}
}
