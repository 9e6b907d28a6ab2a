// Stand-in for the SCM server, which cannot be had: see stubs/README.md.
package scm.stub;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeSet;
import java.util.Vector;

import scm.exceptions.DoesNotExistException;
import scm.interfaces.File_int;
import scm.interfaces.Generic_int;
import scm.interfaces.Project_int;
import scm.transport.ChangeRequest_d;
import scm.transport.CRAssign_d;
import scm.transport.CRAttribVector_d;
import scm.transport.CurrentFile_d;
import scm.transport.Directory_d;
import scm.transport.DirectoryTree_d;
import scm.transport.FileDescriptor_d;
import scm.transport.Generic_d;
import scm.transport.InterimRelease_d;
import scm.transport.Release_d;
import scm.transport.ReleaseFileDescriptor_d;
import scm.transport.TreeFileHdr_d;
import scm.utilities.SCMFileMgmt;

/**
 * Stand-in for the SCM server: a project with its generics (Generic_int) and files (File_int),
 * answered from the seed rows the StandInServer read. A file is known by its current path
 * ("src/lib/Helper.java"); version rows are: project, generic, file, version, date, path at that
 * version, flags.
 */
public class StandInProject implements Project_int {

	private StandInServer server;

	// project, permissions, lifecycle phases
	private String[] row;

	private HashMap generics = new HashMap();

	StandInProject(StandInServer server, String[] row) {
		this.server = server;
		this.row = row;
	}

	public String getName() {
		return row[0];
	}

	public Vector getGenerics() {
		Vector names = new Vector();
		for (int i = 0; i < server.genericRows.size(); i++) {
			String[] g = (String[])server.genericRows.get(i);
			if (g[0].equals(getName()))
				names.add(g[1]);
		}
		return names;
	}

	public synchronized Generic_int getGeneric(String name) throws Exception {
		Generic g = (Generic)generics.get(name);
		if (g == null) {
			g = new Generic(genericRow(name));
			server.export(g);
			generics.put(name, g);
		}
		return g;
	}

	public Generic_d getGeneric_d(String name) throws Exception {
		String[] g = genericRow(name);
		return new Generic_d(g[2].equals("-") ? null : g[2], g[3]);
	}

	public String getPUserPerms() {
		return row[1];
	}

	public Vector getLifeCyclePhases() {
		return new Vector(Arrays.asList(row[2].split(",")));
	}

	public Vector getDirectoryTree(String generic, Vector path, boolean recursive) throws Exception {
		return getDirectoryTree(generic, path, recursive, true);
	}

	// One DirectoryTree_d for the directory (null: the generic's root ""); no subdirectories unless recursive
	public Vector getDirectoryTree(String generic, Vector path, boolean recursive, boolean withFiles) throws Exception {
		String dir = (path == null) ? "" : SCMFileMgmt.joinDirectoryElements(path, "/");
		genericRow(generic);
		TreeSet dirs = new TreeSet();
		dirs.add("");
		for (Iterator i = latest(generic).iterator(); i.hasNext(); )
			for (String d = parent(((String[])i.next())[2]); d.length() > 0; d = parent(d))
				dirs.add(d);
		if (!dirs.contains(dir))
			throw new DoesNotExistException("No directory \"" + dir + "\" in generic " + generic);
		Vector result = new Vector();
		result.add(tree(generic, dir, dirs, recursive, withFiles));
		return result;
	}

	public Vector getFilesForDirectory(Vector dirs, String generic, boolean withDeleted) throws Exception {
		String dir = SCMFileMgmt.joinDirectoryElements(dirs, "/");
		Vector result = new Vector();
		for (Iterator i = latest(generic).iterator(); i.hasNext(); ) {
			String[] v = (String[])i.next();
			if (parent(v[2]).equals(dir) && (withDeleted || !flag(v, "deleted")))
				result.add(descriptor(v, v[2]));
		}
		return result;
	}

	// Soft-deleted files are listed too: their history stays (the time dialog marks them)
	public Vector getFilesForDirectoryInTime(Vector dirs, String generic, boolean withDeleted, String start, String end)
		throws DoesNotExistException {
		String dir = SCMFileMgmt.joinDirectoryElements(dirs, "/");
		Vector result = new Vector();
		for (Iterator i = latest(generic).iterator(); i.hasNext(); ) {
			String[] v = (String[])i.next();
			String[] then = parent(v[2]).equals(dir) ? inRange(generic, v[2], start, end) : null;
			if (then != null)
				result.add(descriptor(then, v[2]));
		}
		if (result.isEmpty())
			throw new DoesNotExistException("No file of \"" + dir + "\" changed between " + start + " and " + end);
		return result;
	}

	public CurrentFile_d getSource(FileDescriptor_d fd, String dirPath) throws Exception {
		String dir = dirPath.replace('\\', '/');
		Vector rows = versionsOf(fd.cGen, dir.length() == 0 ? fd.cFile : dir + "/" + fd.cFile);
		if (rows.isEmpty())
			throw new DoesNotExistException("No file " + fd.cFile + " in \"" + dir + "\"");
		return currentFile((String[])rows.lastElement());
	}

	public CurrentFile_d getVersionSource(FileDescriptor_d fd, String version) throws Exception {
		return currentFile(versionRow(fd.cGen, pathOf(fd), version));
	}

	// The latest version inside the range, named as the file was then; null when none
	public CurrentFile_d getVersionSourceInTimeRange(FileDescriptor_d fd, String start, String end) throws Exception {
		String[] v = inRange(fd.cGen, pathOf(fd), start, end);
		return (v == null) ? null : currentFile(v);
	}

	public File_int getFile(FileDescriptor_d fd) throws Exception {
		FileVersions f = new FileVersions(pathOf(fd));
		server.export(f);
		return f;
	}

	// Refused while another user holds the file locked
	public CurrentFile_d checkOut(FileDescriptor_d fd, String userId, boolean lock) throws Exception {
		String key = getName() + "/" + fd.cGen + "/" + pathOf(fd);
		synchronized (server.checkouts) {
			String holder = (String)server.locks.get(key);
			if (holder != null && !holder.equals(userId))
				throw new Exception(key + " is locked by " + holder);
			CurrentFile_d cf = getSource(fd, SCMFileMgmt.joinDirectoryElements(fd.cDirs, "/"));
			server.checkouts.put(key, userId);
			if (lock)
				server.locks.put(key, userId);
			return cf;
		}
	}

	// Predecessors of a CR as CR numbers ("CR-4")
	Vector predecessors(String generic, int crNum) throws Exception {
		String[] cr = crRow(generic, String.valueOf(crNum));
		Vector result = new Vector();
		if (!cr[4].equals("-"))
			for (String p : cr[4].split(","))
				result.add(crNo(p));
		return result;
	}

	private DirectoryTree_d tree(String generic, String dir, TreeSet dirs, boolean recursive, boolean withFiles) {
		DirectoryTree_d t = new DirectoryTree_d();
		t.cThisDir = new Directory_d(dir);
		t.cSubDirs = new Vector();
		t.cFiles = new Vector();
		t.isFilled = withFiles;
		for (Iterator i = dirs.iterator(); recursive && i.hasNext(); ) {
			String d = (String)i.next();
			if (d.length() > 0 && parent(d).equals(dir))
				t.cSubDirs.add(tree(generic, d, dirs, true, withFiles));
		}
		for (Iterator i = latest(generic).iterator(); withFiles && i.hasNext(); ) {
			String[] v = (String[])i.next();
			if (parent(v[2]).equals(dir) && !flag(v, "deleted"))
				t.cFiles.add(new TreeFileHdr_d(name(v[2])));
		}
		return t;
	}

	private CurrentFile_d currentFile(String[] v) throws IOException {
		CurrentFile_d cf = new CurrentFile_d();
		cf.cFileDesc = descriptor(v, v[5]);
		cf.cVersion = v[3];
		byte[] data = server.content(v);
		if (data.length > server.reservationSize())
			cf.cReservation = server.reserve(data, cf.cFileDesc.cCRC);
		else
			cf.cData = data;
		return cf;
	}

	// The version, named by the given path
	private FileDescriptor_d descriptor(String[] v, String path) {
		FileDescriptor_d fd = new FileDescriptor_d(name(path), SCMFileMgmt.getDirectoryElements(parent(path)),
			v[1], v[0], v[3], flag(v, "binary") ? 1 : 0);
		fd.cCRC = SCMFileMgmt.CRCValueASCII(server.contentFile(v));
		if (flag(v, "deleted"))
			fd.cSoftDeleted = " Yes";
		return fd;
	}

	private String[] genericRow(String name) throws DoesNotExistException {
		for (int i = 0; i < server.genericRows.size(); i++) {
			String[] g = (String[])server.genericRows.get(i);
			if (g[0].equals(getName()) && g[1].equals(name))
				return g;
		}
		throw new DoesNotExistException("No generic " + name + " in project " + getName());
	}

	// The last version row of each file of the generic
	private Collection latest(String generic) {
		LinkedHashMap last = new LinkedHashMap();
		Vector rows = server.select(server.versions, getName(), generic);
		for (int i = 0; i < rows.size(); i++)
			last.put(((String[])rows.get(i))[2], rows.get(i));
		return last.values();
	}

	private Vector versionsOf(String generic, String path) {
		Vector result = new Vector();
		Vector rows = server.select(server.versions, getName(), generic);
		for (int i = 0; i < rows.size(); i++)
			if (((String[])rows.get(i))[2].equals(path))
				result.add(rows.get(i));
		return result;
	}

	private String[] versionRow(String generic, String path, String version) throws DoesNotExistException {
		Vector rows = versionsOf(generic, path);
		for (int i = 0; i < rows.size(); i++)
			if (((String[])rows.get(i))[3].equals(version))
				return (String[])rows.get(i);
		throw new DoesNotExistException("No version " + version + " of " + path + " in generic " + generic);
	}

	// Dates are "yyyy/MM/dd HH:mm:ss", so they compare as text
	private String[] inRange(String generic, String path, String start, String end) {
		String[] found = null;
		Vector rows = versionsOf(generic, path);
		for (int i = 0; i < rows.size(); i++) {
			String[] v = (String[])rows.get(i);
			if (v[4].compareTo(start) >= 0 && v[4].compareTo(end) <= 0)
				found = v;
		}
		return found;
	}

	private String[] crRow(String generic, String number) throws DoesNotExistException {
		Vector rows = server.select(server.crs, getName(), generic);
		for (int i = 0; i < rows.size(); i++)
			if (((String[])rows.get(i))[2].equals(number))
				return (String[])rows.get(i);
		throw new DoesNotExistException("No CR " + number + " in generic " + generic);
	}

	private static boolean flag(String[] v, String flag) {
		return v.length > 6 && v[6].contains(flag);
	}

	private static String crNo(String number) {
		return "CR-" + number;
	}

	private static String pathOf(FileDescriptor_d fd) {
		String dir = SCMFileMgmt.joinDirectoryElements(fd.cDirs, "/");
		return dir.length() == 0 ? fd.cFile : dir + "/" + fd.cFile;
	}

	private static String parent(String path) {
		int i = path.lastIndexOf('/');
		return (i < 0) ? "" : path.substring(0, i);
	}

	private static String name(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	class Generic implements Generic_int {

		// project, generic, based on, created, check-out preference common
		private String[] row;

		Generic(String[] row) {
			this.row = row;
		}

		public Vector getReleases() {
			Vector result = new Vector();
			Vector rows = server.select(server.releases, getName(), row[1]);
			for (int i = 0; i < rows.size(); i++) {
				String[] r = (String[])rows.get(i);
				result.add(new Release_d(r[2]));
			}
			return result;
		}

		// With base: the base releases' files that the release does not override
		public Collection getReleaseFds(String release, boolean includeBase) throws Exception {
			Vector result = new Vector();
			HashSet seen = new HashSet();
			for (String name = release; name != null; ) {
				String[] r = null;
				Vector rows = server.select(server.releases, getName(), row[1]);
				for (int i = 0; i < rows.size(); i++)
					if (((String[])rows.get(i))[2].equals(name))
						r = (String[])rows.get(i);
				if (r == null)
					throw new DoesNotExistException("No release " + name + " in generic " + row[1]);
				addFiles(r[4], result, seen);
				name = (includeBase && !r[3].equals("-")) ? r[3] : null;
			}
			return result;
		}

		// The file versions the CRs made, the latest CR's where two made the same file
		public Collection getInterimReleaseFDs(Vector crNumbers, boolean includeBase) throws Exception {
			Vector result = new Vector();
			HashSet seen = new HashSet();
			Vector rows = server.select(server.crs, getName(), row[1]);
			for (int i = rows.size() - 1; i >= 0; i--) {
				String[] cr = (String[])rows.get(i);
				if (crNumbers.contains(crNo(cr[2])))
					addFiles(cr[6], result, seen);
			}
			return result;
		}

		// The CRs in the phase, and the predecessors of those that are not in it
		public InterimRelease_d retrieveCRsForInterimRelease(String phase) throws Exception {
			InterimRelease_d ir = new InterimRelease_d();
			LinkedHashSet outside = new LinkedHashSet();
			Vector rows = server.select(server.crs, getName(), row[1]);
			for (int i = 0; i < rows.size(); i++) {
				String[] cr = (String[])rows.get(i);
				if (!cr[3].equals(phase))
					continue;
				ir.cQueryQualified.add(changeRequest(cr));
				if (!cr[4].equals("-"))
					for (String p : cr[4].split(","))
						if (!crRow(row[1], p)[3].equals(phase))
							outside.add(p);
			}
			for (Iterator i = outside.iterator(); i.hasNext(); )
				ir.cQualifyWithDeps.add(changeRequest(crRow(row[1], (String)i.next())));
			return ir;
		}

		public boolean isCheckOutPreferenceCommon() {
			return row[4].equals("yes");
		}

		// "path=version ..." entries, each file once
		private void addFiles(String entries, Vector result, HashSet seen) throws DoesNotExistException {
			for (String entry : entries.split(" ")) {
				String path = entry.substring(0, entry.indexOf('='));
				String version = entry.substring(entry.indexOf('=') + 1);
				if (!seen.add(path))
					continue;
				String then = versionRow(row[1], path, version)[5];
				result.add(new ReleaseFileDescriptor_d(name(path), SCMFileMgmt.getDirectoryElements(parent(path)), row[1],
					name(then), SCMFileMgmt.getDirectoryElements(parent(then)), version));
			}
		}

		private ChangeRequest_d changeRequest(String[] cr) {
			CRAssign_d assign = new CRAssign_d();
			assign.m_CurrState = cr[3];
			assign.m_BelongsToGeneric = cr[1];
			ChangeRequest_d c = new ChangeRequest_d(Integer.parseInt(cr[2]), cr[5], cr[5], null, null, new Vector(),
				new CRAttribVector_d(null), null, assign, null, null, cr[1], new Vector(), new Vector());
			c.m_StringCRNo = crNo(cr[2]);
			return c;
		}
	}

	class FileVersions implements File_int {

		private String path;

		FileVersions(String path) {
			this.path = path;
		}

		public Vector getVersions(String generic) {
			Vector result = new Vector();
			Vector rows = versionsOf(generic, path);
			for (int i = 0; i < rows.size(); i++)
				result.add(((String[])rows.get(i))[3]);
			return result;
		}
	}
}
