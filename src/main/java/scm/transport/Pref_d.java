/*
 * Proxy settings from the user's preferences; the port is kept as text.
 */
package scm.transport;

import java.io.Serializable;

/**
 * The user's preferences.
 */
public class Pref_d implements Serializable {

	public boolean cUseProxy;

	public String cProxyHost;

	public String cProxyPort;
}
