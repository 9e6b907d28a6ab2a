/*
 * Remote change-request calls; predecessors are looked up by project, CR number and generic.
 */
package scm.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * The SCM server's change requests.
 */
public interface ScmCR_int extends Remote {

	public Vector getCRPredecessors(String project, int crNum, String generic) throws RemoteException, Exception;
}
