package scm;

/**
 * The SCM client's start.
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
	}
}
