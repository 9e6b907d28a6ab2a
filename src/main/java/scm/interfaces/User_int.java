/*
 * Remote session returned by Scmd_int.login, stored in the component manager for the windows.
 */
package scm.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

import scm.transport.Chit_d;

/**
 * A logged-in user's session on the SCM server.
 */
public interface User_int extends Remote {

	public String getUserId() throws RemoteException;

	public Vector getProjects() throws RemoteException;

	public String getPermissions() throws RemoteException;

	public ScmCR_int getScmCRInterface() throws RemoteException;

	public ScmPackage_int getScmPackage() throws RemoteException;

	/**
	 * The project bar builds the chit from this session's own getUserId.
	 */
	public Project_int getProject(String name, Chit_d chit) throws RemoteException, Exception;

	public void log(String message, Exception e) throws RemoteException;
}
