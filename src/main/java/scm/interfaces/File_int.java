package scm.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * A file on the SCM server, with its versions.
 */
public interface File_int extends Remote {

	public Vector getVersions(String generic) throws RemoteException, Exception;
}
