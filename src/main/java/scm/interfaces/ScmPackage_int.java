package scm.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The SCM server's package definitions and package action log.
 */
public interface ScmPackage_int extends Remote {

	public boolean doesPackageExist() throws RemoteException;

	public byte[] retrievePackageXML() throws RemoteException;

	public void logAction(String text) throws RemoteException;
}
