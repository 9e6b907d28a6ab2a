// Stand-in for the SCM server, which cannot be had: see stubs/README.md.
package scm.stub;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import scm.interfaces.Project_int;
import scm.interfaces.ScmCR_int;
import scm.interfaces.ScmPackage_int;
import scm.interfaces.User_int;
import scm.transport.Chit_d;

/**
 * Stand-in for the SCM server: a logged-in user's session, which also answers for the CR and
 * package services.
 */
public class StandInUser implements User_int, ScmCR_int, ScmPackage_int {

	private StandInServer server;

	// user, password, permissions, projects
	private String[] row;

	StandInUser(StandInServer server, String[] row) {
		this.server = server;
		this.row = row;
	}

	public String getUserId() {
		return row[0];
	}

	public Vector getProjects() {
		return new Vector(Arrays.asList(row[3].split(",")));
	}

	public String getPermissions() {
		return row[2];
	}

	public ScmCR_int getScmCRInterface() {
		return this;
	}

	public ScmPackage_int getScmPackage() {
		return this;
	}

	public Project_int getProject(String name, Chit_d chit) throws Exception {
		if (!getProjects().contains(name))
			throw new Exception("User " + getUserId() + " has no access to project " + name);
		return (Project_int)server.export((StandInProject)server.projects.get(name));
	}

	public void log(String message, Exception e) {
		System.out.println("Stand-in log from " + getUserId() + ": " + message + e);
	}

	public Vector getCRPredecessors(String project, int crNum, String generic) throws Exception {
		return ((StandInProject)server.projects.get(project)).predecessors(generic, crNum);
	}

	public boolean doesPackageExist() {
		return server.packageFile().exists();
	}

	public byte[] retrievePackageXML() throws java.rmi.RemoteException {
		try {
			return Files.readAllBytes(server.packageFile().toPath());
		}
		catch (java.io.IOException e) {
			throw new java.rmi.RemoteException("Cannot read the package definitions", e);
		}
	}

	public void logAction(String text) {
		server.packageLog.add(getUserId() + ": " + text);
		System.out.println("Stand-in package log: " + server.packageLog.lastElement());
	}
}
