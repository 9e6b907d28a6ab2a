package scm.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

import scm.transport.License_d;
import scm.transport.SoftwareVersion_d;

/**
 * The SCM server's entry point, bound in the RMI registry.
 */
public interface Scmd_int extends Remote {

	public User_int login(String userId, String password) throws RemoteException, Exception;

	public SoftwareVersion_d getSoftwareVersion() throws RemoteException;

	public License_d getLicenseData() throws RemoteException, Exception;
}
