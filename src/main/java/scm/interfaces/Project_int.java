/*
 * Remote calls on one project, reached through User_int.getProject. Most calls name the generic,
 * and directories are given as a Vector of path elements below it. An empty Vector stands for the
 * generic's top. The client reads the tree from getDirectoryTree and then lists each directory's
 * files with getFilesForDirectory. Contents come back as CurrentFile_d.
 */
package scm.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

import scm.exceptions.DoesNotExistException;
import scm.transport.CurrentFile_d;
import scm.transport.FileDescriptor_d;
import scm.transport.Generic_d;

/**
 * A project on the SCM server: its generics, directories and file versions.
 */
public interface Project_int extends Remote {

	public String getName() throws RemoteException;

	public Vector getGenerics() throws RemoteException;

	public Generic_int getGeneric(String name) throws RemoteException, Exception;

	public Generic_d getGeneric_d(String name) throws RemoteException, Exception;

	public String getPUserPerms() throws RemoteException;

	public Vector getLifeCyclePhases() throws RemoteException;

	/**
	 * The tree and the check-out code pass recursive as true and read the DirectoryTree_d list it
	 * returns, each entry having cSubDirs below it.
	 */
	public Vector getDirectoryTree(String generic, Vector path, boolean recursive) throws RemoteException, Exception;

	public Vector getDirectoryTree(String generic, Vector path, boolean recursive, boolean withFiles) throws RemoteException, Exception;

	/**
	 * dirs is one directory's path elements; the client passes withDeleted as false.
	 */
	public Vector getFilesForDirectory(Vector dirs, String generic, boolean withDeleted) throws RemoteException, Exception;

	/**
	 * The same listing limited by start and end strings. It is the only call here that narrows its
	 * failure to DoesNotExistException.
	 */
	public Vector getFilesForDirectoryInTime(Vector dirs, String generic, boolean withDeleted, String start, String end)
		throws RemoteException, DoesNotExistException;

	public CurrentFile_d getSource(FileDescriptor_d fd, String dirPath) throws RemoteException, Exception;

	public CurrentFile_d getVersionSource(FileDescriptor_d fd, String version) throws RemoteException, Exception;

	public CurrentFile_d getVersionSourceInTimeRange(FileDescriptor_d fd, String start, String end) throws RemoteException, Exception;

	/**
	 * The returned File_int is itself remote, and its getVersions takes the generic name.
	 */
	public File_int getFile(FileDescriptor_d fd) throws RemoteException, Exception;

	/**
	 * Checks the file out to the user for edit, locked against other users' check-outs when asked,
	 * and gives its latest version.
	 */
	public CurrentFile_d checkOut(FileDescriptor_d fd, String userId, boolean lock) throws RemoteException, Exception;
}
