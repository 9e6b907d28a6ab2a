/*
 * Remote calls on one generic of a project: its release list, the file descriptors of a named
 * release or of an interim release made from a Vector of CR numbers, and the CRs gathered for an
 * interim release in a given phase.
 */
package scm.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Vector;

import scm.transport.InterimRelease_d;

/**
 * A generic (line of development) of a project on the SCM server.
 */
public interface Generic_int extends Remote {

	public Vector getReleases() throws RemoteException;

	public Collection getReleaseFds(String release, boolean includeBase) throws RemoteException, Exception;

	public Collection getInterimReleaseFDs(Vector crNumbers, boolean includeBase) throws RemoteException, Exception;

	public InterimRelease_d retrieveCRsForInterimRelease(String phase) throws RemoteException, Exception;

	public boolean isCheckOutPreferenceCommon() throws RemoteException;
}
